/*
 * Robolectric tests for tag fixes in the viewer, and for adding or removing tags on a selection
 * with an undo. They also test the pure rules behind BulkTags.plan and the fix storage in
 * EmbedStore. In the viewer, the Tags list labels each entry as auto, yours or marked not this.
 * Picking an entry opens a second list of actions, whose result is read back through
 * EmbedStore.fixesFor.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Jobs 6 and 7: tag fixes in the viewer, and bulk tags for a selection, with their rules. */
public class TagsTest extends GalleryRun {

    /**
     * Returns the labels of a list dialog as strings, in display order.
     */
    private static List<String> items(AlertDialog d) {
        List<String> out = new java.util.ArrayList<>();
        for (CharSequence s : shadowOf(d).getItems()) out.add(s.toString());
        return out;
    }

    /**
     * Types into the first text field of the current dialog and confirms with the positive button.
     */
    private static void save(String text) {
        AlertDialog d = dialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }


    @Test
    public void viewerTagFixesChangeWhatSearchFinds() throws Exception {
        installModel();
        MainActivity a = launch();
        EmbedStore store = EmbedStore.get(app);
        long gif = id("dance.gif");
        assertEquals(Collections.singletonList("yellow"), store.aiTags(gif));
        search(a, "yellow");
        assertTrue(shows(root(a), "Tag: yellow"));

        tile(a, "dance.gif").performClick();
        ViewerActivity v = next(a, ViewerActivity.class);
        tap(root(v), "Tags");
        assertEquals(Collections.singletonList("yellow   (auto)"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Not this", "Replace with...", "Keep"), items(dialog()));
        // "Not this" stores the auto tag as rejected for this photo.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("reject", store.fixesFor(gif).get("yellow"));

        search(a, "yellow");
        assertFalse("a rejected tag no longer finds the photo", shows(root(a), "Tag: yellow"));

        tap(root(v), "Tags");
        press(AlertDialog.BUTTON_NEUTRAL);
        // A blank tag is discarded, so the single fix stays the only one.
        save("   ");
        assertEquals(1, store.fixCount());
        tap(root(v), "Tags");
        press(AlertDialog.BUTTON_NEUTRAL);
        // The typed tag is cleaned to "party time" before it is stored.
        save(" Party  Time ");
        assertEquals("user", store.fixesFor(gif).get("party time"));
        search(a, "party");
        waitText(root(a), "Tag: party time");

        tap(root(v), "Tags");
        // Own tags are listed before rejected ones.
        assertEquals(Arrays.asList("party time   (yours)", "yellow   (marked \"not this\")"), items(dialog()));
        // Picking a rejected tag clears its fix, so yellow shows as auto again.
        shadowOf(dialog()).clickOnItem(1); // allowed again
        tap(root(v), "Tags");
        assertEquals(Arrays.asList("yellow   (auto)", "party time   (yours)"), items(dialog()));
        shadowOf(dialog()).clickOnItem(1);
        // An own tag offers only removal.
        assertEquals(Collections.singletonList("Remove my tag"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        tap(root(v), "Tags");
        shadowOf(dialog()).clickOnItem(0);
        // Replace rejects the auto tag and stores the new text as the user's own tag.
        shadowOf(dialog()).clickOnItem(1); // Replace with...
        save("sun");
        assertEquals(Map.of("yellow", "reject", "sun", "user"), store.fixesFor(gif));
    }

    @Test
    public void selectionGetsBulkTagsAndUndoPutsThemBack() {
        MainActivity a = launch();
        EmbedStore store = EmbedStore.get(app);
        long blue = id("blue.jpg"), green = id("green.jpg");
        // Blue gets the auto tag sky, and green gets grass as its own tag, so the removal below
        // hits one of each kind.
        store.put(blue, 0, new float[]{1, 0}, Arrays.asList("sky"));
        store.setFix(green, "grass", "user");

        tile(a, "blue.jpg").performLongClick();
        // A long press starts selection mode, and later taps add or drop tiles.
        tile(a, "green.jpg").performClick(); // a tap while selecting toggles
        Phone.settle(300);
        waitText(root(a), "2 selected");
        tap(root(a), "Tags\u2026");
        // Confirming with both fields empty only shows a hint.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Type a tag to add or remove.", ShadowToast.getTextOfLatestToast());

        tap(root(a), "Tags\u2026");
        EditText add = first(dialogView(), EditText.class);
        // The remove field is the second child of the layout that holds the add field.
        EditText del = (EditText) ((LinearLayout) add.getParent()).getChildAt(1);
        add.setText("holiday");
        del.setText("sky, grass");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.until(() -> "Change tags?".contentEquals(shadowOf(dialog()).getTitle()), 5000));
        String preview = shadowOf(dialog()).getMessage().toString();
        assertTrue(preview, preview.startsWith("Adds \"holiday\" (2 times)\nRemoves \"sky\", \"grass\" (2 times)\n2 of 2 photos change."));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitText(root(a), "2 photos retagged   UNDO");
        // Removing an auto tag stores a reject, while removing an own tag deletes that fix.
        assertEquals(Map.of("sky", "reject", "holiday", "user"), store.fixesFor(blue));
        assertEquals(Map.of("holiday", "user"), store.fixesFor(green));

        // Undo restores the previous fixes and also ends the selection.
        tap(root(a), "2 photos retagged   UNDO");
        assertTrue(Phone.until(() -> store.fixesFor(blue).isEmpty(), 5000));
        assertEquals(Map.of("grass", "user"), store.fixesFor(green));
        assertFalse(shows(root(a), "2 selected"));
    }

    @Test
    public void bulkPlanBranches() {
        Map<Long, List<String>> ai = new HashMap<>();
        ai.put(1L, Arrays.asList("cat", "dog"));
        ai.put(2L, null);
        Map<Long, Map<String, String>> fixes = new HashMap<>();
        fixes.put(2L, new LinkedHashMap<>(Map.of("dog", "user")));
        BulkTags.Plan p = BulkTags.plan(Arrays.asList(1L, 2L, 3L), ai, fixes,
                Arrays.asList("cat", "fox"), Arrays.asList("dog"));
        // photo 1: dog rejected, fox added, cat already there; photo 2: its own dog dropped, both added
        assertEquals(3, p.changes.size() + p.untouched);
        Map<String, String> one = p.changes.get(0).set;
        assertEquals(Arrays.asList("dog", "fox"), Arrays.asList(one.keySet().toArray()));
        assertEquals("reject", one.get("dog"));
        Map<String, String> two = p.changes.get(1).set;
        // A key mapped to null means delete that fix rather than set it.
        assertTrue(two.containsKey("dog") && two.get("dog") == null);
        assertEquals("user", two.get("cat"));
        // Five adds: fox on photo 1, plus cat and fox on each of photos 2 and 3, which have no
        // tags at all.
        assertEquals(5, p.adds);
        // One dog removed from each of photos 1 and 2; photo 3 has no dog to remove.
        assertEquals(2, p.removes);
        // Parts split on semicolons and commas are cleaned, and empty parts and repeats are
        // dropped.
        assertEquals(Arrays.asList("a b", "c"), BulkTags.tags(" A  B ;c,, a b"));
        // Photo 1 already has cat, so nothing changes and it counts as matching.
        BulkTags.Plan none = BulkTags.plan(Arrays.asList(1L), ai, fixes, Arrays.asList("cat"), Collections.emptyList());
        assertTrue(none.changes.isEmpty());
        assertTrue(none.preview, none.preview.contains("0 of 1 photos change; 1 already match."));
    }

    @Test
    public void fixRulesReplaceClearRestoreAndBulkClear() {
        EmbedStore store = EmbedStore.get(app);
        store.setFix(1, " Cat ", "user");
        // A later fix for the same cleaned tag replaces the earlier one.
        store.setFix(1, "cat", "reject");
        store.setFix(1, "  ", "user");
        assertEquals(Map.of("cat", "reject"), store.fixesFor(1));
        // The tag is cleaned before lookup, so "CAT" clears "cat".
        store.clearFix(1, "CAT");
        assertEquals(0, store.fixCount());

        store.setFix(1, "a", "user");
        store.setFix(2, "b", "reject");
        Map<Long, Map<String, String>> backup = store.fixesAll();
        BulkTags.Change c = new BulkTags.Change(1);
        c.set.put("a", null);
        c.set.put("z", "user");
        store.applyBulk(Collections.singletonList(c));
        assertEquals(Map.of("z", "user"), store.fixesFor(1));
        store.setFix(2, "y", "user");
        // Restoring replaces every fix with the backup, so the y fix added after the snapshot is
        // gone too.
        store.restoreFixes(backup);
        assertEquals(Map.of("a", "user"), store.fixesFor(1));
        assertEquals(Map.of("b", "reject"), store.fixesFor(2));
    }
}
