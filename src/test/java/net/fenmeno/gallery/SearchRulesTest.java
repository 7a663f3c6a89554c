/*
 * Unit tests for the pure search rules, with no Android or UI involved. They check that the
 * tokenizer pads, truncates and brackets ids; that the tagger caps and filters scored tags; and
 * that the hybrid ranker hides rejected tags and sizes its top group. They also check vector
 * normalisation and blob checks, and image cropping and channel normalisation.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules smart search rests on: tokenizer, tagger, ranker, vectors and preprocessing. */
public class SearchRulesTest {

    @Test
    public void tokenizerOnTheStandInVocabulary() throws Exception {
        ClipTokenizer t = ClipTokenizer.load(new FileInputStream("stubs/model/vocab.json"),
                new FileInputStream("stubs/model/merges.txt"));
        // Mixed case and runs of spaces are expected to collapse, so this encodes like "red a".
        long[] ids = t.encode("  RED   a");
        assertEquals(ClipTokenizer.LENGTH, ids.length);
        assertEquals(ClipTokenizer.START, ids[0]);
        java.util.Map<String, Object> vocab = MiniJson.obj(MiniJson.parse(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/model/vocab.json"))));
        // "red" merges into one word-final token; "a" is the word-final byte symbol
        assertEquals((long) MiniJson.num(vocab.get("red</w>")), ids[1]);
        assertEquals((long) MiniJson.num(vocab.get("a</w>")), ids[2]);
        assertEquals(ClipTokenizer.END, ids[3]);
        long[] mask = t.mask(ids);
        // The mask marks four real slots (START, red, a, END), and every padding slot counts as
        // zero.
        assertEquals(4, Arrays.stream(mask).sum());
        // A hundred words overflow the fixed length, so the text is cut and END still lands at
        // slot 76, right after a red token.
        long[] many = t.encode("red ".repeat(100));
        assertEquals(ClipTokenizer.END, many[76]);
        assertEquals(many[1], many[75]);
        assertEquals(ids[1], t.encode("red")[1]);
        // Null text encodes like empty text, giving START followed directly by END.
        assertArrayEquals(new long[]{ClipTokenizer.START, ClipTokenizer.END}, Arrays.copyOf(t.encode(null), 2));
    }

    @Test
    public void topTagsKeepsAtMostThreeWithinTheWindowAboveTheFloor() {
        // Each tag vector has one entry and the image vector is {1}, so each score is just that
        // entry; 0.28 is dropped here because at most three tags are kept.
        TagEngine e = new TagEngine(Arrays.asList("a", "b", "c", "d", "e"), new float[][]{
                {0.30f}, {0.29f}, {0.285f}, {0.28f}, {0.20f}});
        assertEquals(Arrays.asList("a", "b", "c"), e.topTags(new float[]{1}));
        // 0.16 survives and 0.149 does not, and a lone 0.1 gives no tags at all.
        TagEngine low = new TagEngine(Arrays.asList("a", "b"), new float[][]{{0.16f}, {0.149f}});
        assertEquals(Collections.singletonList("a"), low.topTags(new float[]{1}));
        assertTrue(new TagEngine(Arrays.asList("a"), new float[][]{{0.1f}}).topTags(new float[]{1}).isEmpty());
    }

    @Test
    public void rankerHidesRejectedUnlessAnotherSignalSavesIt() {
        // All three candidates share the query vector, and all have "cat" rejected; they differ
        // only in which other signal still points at cat.
        float[] v = {1, 0};
        HybridRanker.Cand byVector = new HybridRanker.Cand(1, "x.jpg", 1, v, Arrays.asList("cat"), false);
        byVector.rejected = Arrays.asList("cat");
        HybridRanker.Cand byName = new HybridRanker.Cand(2, "cat.jpg", 2, v, Arrays.asList("cat"), false);
        byName.rejected = Arrays.asList("cat");
        HybridRanker.Cand own = new HybridRanker.Cand(3, "y.jpg", 3, v, Arrays.asList("cat"), false);
        own.rejected = Arrays.asList("cat");
        own.userTags = Arrays.asList("cat");
        // The expected order is: the photo with its own "cat" tag first, then the one whose file
        // name holds "cat". The vector-only match is hidden.
        List<HybridRanker.Hit> hits = HybridRanker.rank("cat", Arrays.asList(byVector, byName, own), v, null);
        List<Long> ids = new ArrayList<>();
        for (HybridRanker.Hit h : hits) ids.add(h.id);
        assertEquals(Arrays.asList(3L, 2L), ids);
        // With the tag rejected, the name match scores only the two bonuses, with no similarity
        // part.
        assertEquals(HybridRanker.NAME_BONUS + HybridRanker.TAG_BONUS, hits.get(1).score, 1e-6); // vector no longer counts
        assertTrue(hits.get(0).byTag);
        // A blank query yields no hits.
        assertTrue(HybridRanker.rank(" ", Arrays.asList(own), v, null).isEmpty());
    }

    @Test
    public void topCountIsTheRunNearTheBestCappedAtSix() {
        List<HybridRanker.Hit> hits = new ArrayList<>();
        // Scores 1, 0.97, 0.95 and 0.93 give a top run of three, so 0.93 falls outside the window
        // below the best score and 0.95 inside it.
        for (float s : new float[]{1f, 0.97f, 0.95f, 0.93f}) hits.add(new HybridRanker.Hit(0, s, false, false, false, null, 0));
        assertEquals(3, HybridRanker.topCount(hits));
        // Ten more hits at the best score make a run of thirteen, and the count is capped at six.
        for (int i = 0; i < 10; i++) hits.add(0, new HybridRanker.Hit(0, 1f, false, false, false, null, 0));
        assertEquals(6, HybridRanker.topCount(hits));
        assertEquals(0, HybridRanker.topCount(Collections.emptyList()));
    }

    @Test
    public void vectorsNormaliseAndRoundTripAndBadBlobsAreRefused() {
        // {3, 4} has length 5, so it normalises to {0.6, 0.8}, whose dot with itself is 1.
        float[] n = Vec.normalize(new float[]{3, 4});
        assertEquals(0.6f, n[0], 1e-6);
        assertEquals(1f, Vec.dot(n, n), 1e-6);
        // A zero vector comes back as zeros rather than as NaN from a divide by zero.
        assertArrayEquals(new float[]{0, 0}, Vec.normalize(new float[]{0, 0}), 0);
        byte[] blob = Vec.toBlob(n);
        assertArrayEquals(n, Vec.fromBlob(blob), 0);
        // Two floats take 8 bytes, so the blob passes for 8 and fails for 12.
        assertTrue(Vec.valid(blob, 8));
        assertFalse(Vec.valid(blob, 12));
        // With 0 as the length argument, blobs are still refused if they are all zeros, hold NaN,
        // or are three bytes long, which cannot hold a whole float.
        assertFalse(Vec.valid(Vec.toBlob(new float[]{0, 0}), 0));
        assertFalse(Vec.valid(Vec.toBlob(new float[]{Float.NaN}), 0));
        assertFalse(Vec.valid(new byte[]{1, 2, 3}, 0));
    }

    @Test
    public void preprocessCropsCentreAndNormalisesChannels() {
        // A 120 by 80 image crops to an 80-pixel square starting at x = (120 - 80) / 2 = 20, y =
        // 0.
        assertArrayEquals(new int[]{20, 0, 80}, Preprocess.centerCropSquare(120, 80));
        int[] px = new int[224 * 224];
        // Opaque pure red in ARGB, so red is 1 and green and blue are 0 after scaling.
        Arrays.fill(px, 0xFFFF0000);
        float[] chw = Preprocess.toChw(px);
        assertEquals((1 - 0.48145467f) / 0.26862955f, chw[0], 1e-5);
        // The output is channel-planar, so the green plane starts at offset 224 * 224.
        assertEquals((0 - 0.4578275f) / 0.2613026f, chw[224 * 224], 1e-5);
        try {
            // Ten pixels are not a full 224 by 224 image, so an IllegalArgumentException is
            // expected.
            Preprocess.toChw(new int[10]);
            throw new AssertionError("short input accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
