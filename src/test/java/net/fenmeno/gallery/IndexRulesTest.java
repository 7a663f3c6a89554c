/*
 * Pins the pure helpers behind the model download and the indexer. These cover the resume range
 * header and when a server reply forces a restart, and the per-key death counts with their text
 * round trip. They also cover the progress wording and the completeness rule. The metadata parser
 * is tested on a sample JPEG, a 40-byte copy, null, a copy with a damaged byte-order marker and a
 * copy whose EXIF block is cut short.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The rules the download and the indexer rest on. */
public class IndexRulesTest {

    @Test
    public void resumePlan() {
        // Offset 0 needs no header, while 40000 bytes on disk asks for the rest starting at that
        // byte.
        assertNull(ResumePlan.rangeHeader(0));
        assertEquals("bytes=40000-", ResumePlan.rangeHeader(40000));
        // A 200 reply when 10 bytes are already saved means the range was ignored, so the download
        // starts over. A 206 reply, or nothing saved yet, does not force a restart.
        assertTrue(ResumePlan.mustRestart(200, 10));
        assertFalse(ResumePlan.mustRestart(206, 10));
        assertFalse(ResumePlan.mustRestart(200, 0));
        assertTrue(ResumePlan.sizeOk(5, 5));
        assertFalse(ResumePlan.sizeOk(4, 5));
    }

    @Test
    public void indexGuardCountsDeathsAndCompleteness() {
        // Entries that are unsplittable, non-numeric or have an empty key are dropped, leaving
        // only 4:17=1.
        Map<String, Integer> tries = IndexGuard.parseTries("4:17=1;bad;x=y;=3");
        assertEquals(Map.of("4:17", 1), tries);
        // An empty key records nothing and returns false. Only the key already holding one try
        // returns true, and a new key returns false.
        assertFalse(IndexGuard.recordDeath("", tries));
        assertTrue(IndexGuard.recordDeath("4:17", tries));
        assertFalse(IndexGuard.recordDeath("5:1", tries));
        assertEquals(tries, IndexGuard.parseTries(IndexGuard.formatTries(tries)));
        // Pruning keeps only the keys that are also present in the second set.
        Set<String> kept = IndexGuard.prune(new HashSet<>(Arrays.asList("4:17", "9:9")), Set.of("4:17"));
        assertEquals(Set.of("4:17"), kept);
        assertEquals("1,200 of 2,000 indexed, 3 skipped (could not be read)", IndexGuard.statusLine(1200, 3, 2000));
        // Complete once done plus skipped reaches the total: 7+3 of 10 is complete, 7+2 is not,
        // and an empty library of 0, 0, 0 counts as complete.
        assertTrue(IndexGuard.complete(7, 3, 10));
        assertFalse(IndexGuard.complete(7, 2, 10));
        assertTrue(IndexGuard.complete(0, 0, 0));
    }

    @Test
    public void exifParserReadsDatesCameraAndSouthWestGps() throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/photos/Camera/red.jpg"));
        ExifData e = ExifParser.parse(jpeg);
        assertEquals("Pixelcam", e.make);
        assertEquals("PX-7", e.model);
        assertEquals("PX wide 24mm", e.lens);
        assertEquals("2024:07:14 10:30:00", e.dateTaken);
        assertEquals(1720953000000L, e.takenMillis(ZoneOffset.UTC));
        assertEquals(-33.8568, e.lat, 1e-4);
        assertEquals(-70.6483, e.lon, 1e-4);
        assertEquals("morning", e.partOfDay());

        assertTrue(ExifParser.parse(Arrays.copyOf(jpeg, 40)).isEmpty());
        assertTrue(ExifParser.parse(null).isEmpty());
        byte[] corrupt = jpeg.clone();
        // Overwrites the first II or MM marker, which TIFF uses to state byte order, so the header
        // no longer parses and the result is empty.
        for (int i = 0; i < corrupt.length - 1; i++)
            if (corrupt[i] == 'M' && corrupt[i + 1] == 'M' || corrupt[i] == 'I' && corrupt[i + 1] == 'I') {
                corrupt[i] = 'X';
                break;
            }
        assertTrue(ExifParser.parse(corrupt).isEmpty());
        byte[] cut = Arrays.copyOf(jpeg, 300); // the EXIF block runs past the end
        ExifData partial = ExifParser.parse(cut);
        assertFalse(partial.hasGps());
    }
}
