/*
 * Checks text recognition through the smart panel and search, and the store's query builder and
 * matching. The first test turns OCR on and lets an index run mark every photo as read. It then
 * finds the sign by a word prefix, both in the store and in app search, deletes the extracted
 * text, and expects search to find nothing. The second test writes text into the store directly.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;

import java.util.Set;

/** Job 12: text in images, read by the OCR stand-in during an index run and found by search. */
public class OcrTest extends GalleryRun {

    @Test
    public void ocrReadsPrintedWordsThatSearchThenFindsUntilDeleted() {
        MainActivity a = launch();
        SmartPanel.show(a);
        tap(dialogView(), "Find text in images (OCR)");
        // The tap saves the setting, and the index run that follows reads with OCR.
        assertTrue(((CheckBox) Phone.find(dialogView(), "Find text in images (OCR)")).isChecked());
        waitWork("smart-index-now");
        EmbedStore store = EmbedStore.get(app);
        long sign = id("sign.png");
        assertTrue(store.ocrDone(sign));
        assertTrue("done without text too", store.ocrDone(id("red.jpg")));
        // A prefix of a word printed on the sign is enough to match it.
        assertEquals(Set.of(sign), store.ocrMatch("librar"));

        search(a, "library");
        waitText(root(a), "Top results");
        assertTrue(Phone.texts(root(a)).toString(), shows(root(a), "Text"));
        assertTrue("T badge", shows(root(a), "T"));

        dialog().dismiss();
        SmartPanel.show(a);
        tap(dialogView(), "Delete extracted text");
        assertFalse(store.ocrDone(sign));
        search(a, "");
        search(a, "library");
        waitText(root(a), "No matches");
    }

    @Test
    public void ftsQueryPrefixesTheLastWordAndMalformedFindsNothing() {
        // Lower-cases the input, drops punctuation and adds * to the last word only, so that word
        // works as a prefix.
        assertEquals("hello wor*", EmbedStore.ftsQuery("  Hello, WOR "));
        assertEquals("", EmbedStore.ftsQuery("  -- "));
        assertEquals("", EmbedStore.ftsQuery(null));
        EmbedStore store = EmbedStore.get(app);
        store.putOcr(7, "Opening hours: Monday");
        // Text that is only whitespace still marks the item as done, but gives it no searchable
        // words.
        store.putOcr(8, "   ");
        assertEquals(Set.of(7L), store.ocrMatch("mon"));
        assertEquals(Set.of(7L), store.ocrMatch("opening HOURS"));
        assertTrue(store.ocrMatch("hours tuesday").isEmpty());
        // A lone quote gives an empty result rather than throwing.
        assertTrue(store.ocrMatch("\"").isEmpty());
        assertTrue(store.ocrDone(8));
    }
}
