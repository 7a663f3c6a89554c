/*
 * Checks duplicate and stack grouping both end to end and as pure functions. The first test drives
 * the app from the smart panel. With nothing indexed, the duplicates screen says so. After
 * installing the model and running an index, it lists one group, whose row opens Compare laid out
 * vertically in portrait. The second test builds Compare directly in a landscape configuration
 * with labels for both panes but only one photo address. The third feeds hand-made vectors and
 * times to the grouping functions to pin the similarity threshold, the time gap and the handling
 * of items that have no vector.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 17 and 18: duplicates, suggested stacks and Compare. */
public class DupsTest extends GalleryRun {

    @Test
    public void duplicatesAndStacksOfTheIndexedPhotosOpenCompare() throws Exception {
        MainActivity a = launch();
        SmartPanel.show(a);
        tap(dialogView(), "Duplicates\u2026");
        // This first visit comes before any model install or index run, so the screen can only
        // show its empty-index message.
        DupsActivity before = next(a, DupsActivity.class);
        waitText(root(before), "No photos are indexed yet. Download the search model and run Smart search \u2192 Index now first.");

        // Copies the model files into place and runs indexing, then waits on the unique work, so
        // that vectors exist for the duplicate search.
        installModel();
        SmartIndex.runNow(app);
        waitWork("smart-index-now");
        tap(dialogView(), "Duplicates\u2026");
        DupsActivity dups = next(a, DupsActivity.class);
        waitText(root(dups), "1 group");
        // The group row is the parent of its summary text, and clicking it opens Compare for that
        // group.
        View row = (View) Phone.find(root(dups), "2 photos \u00b7 20 Jun 2024, 09:00").getParent();
        row.performClick();
        CompareActivity compare = next(dups, CompareActivity.class);
        assertTrue(shows(root(compare), "green-copy.jpg"));
        assertTrue(shows(root(compare), "green.jpg"));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) content(compare)).getOrientation());
        // Pictures load asynchronously, so the test polls for up to five seconds before asserting.
        Phone.until(() -> first(root(compare), ZoomImageView.class).getDrawable() != null, 5000);
        assertNotNull("the first pane shows its photo", first(root(compare), ZoomImageView.class).getDrawable());

        // The smart panel is still the latest dialog, so the same dialog gives access to the
        // stacks list.
        tap(dialogView(), "Suggested stacks\u2026");
        DupsActivity stacks = next(a, DupsActivity.class);
        waitText(root(stacks), "3 photos \u00b7 20 Jul 2024, 12:00");
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void compareSitsSideBySideInLandscapeAndKeepsALabelWithoutAPhoto() {
        // Only la, b and lb are passed, so one pane has a label but no picture. The assertion
        // shows that both labels still appear.
        CompareActivity c = org.robolectric.Robolectric.buildActivity(CompareActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), CompareActivity.class)
                        .putExtra("la", "left").putExtra("b", "content://media/external/images/media/1").putExtra("lb", "right"))
                .setup().get();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content(c)).getOrientation());
        assertTrue(shows(root(c), "left") && shows(root(c), "right"));
    }

    private static Item item(long id, long ms) {
        // Only the id and the time vary between items, so grouping can differ only through the
        // vectors and times.
        return new Item(id, "u" + id, "image/jpeg", "n" + id, "b", ms, 1, 0, 1, 1);
    }

    @Test
    public void groupingThresholdsTimeGapAndPhotosWithoutVectors() {
        float lo = DupsActivity.DUP_MIN;
        Map<Long, float[]> v = new HashMap<>();
        v.put(1L, new float[]{1, 0});
        // Both vectors have unit length, so their cosine with item 1 is lo for item 2 and lo −
        // 0.001 for item 3. Item 4 has no vector at all.
        v.put(2L, new float[]{lo, (float) Math.sqrt(1 - lo * lo)}); // exactly at the threshold
        v.put(3L, new float[]{lo - 0.001f, (float) Math.sqrt(1 - (lo - 0.001f) * (lo - 0.001f))});
        List<Item> items = Arrays.asList(item(1, 0), item(2, 0), item(3, 0), item(4, 0));
        List<List<Item>> dups = DupsActivity.dups(items, v);
        // Only 1 and 2 group together: the threshold is inclusive, 3 falls just short, and 4
        // without a vector is left out.
        assertEquals(1, dups.size());
        assertEquals(Arrays.asList(1L, 2L), ids(dups.get(0)));

        long gap = DupsActivity.STACK_GAP_MS;
        v.put(5L, new float[]{1, 0});
        v.put(6L, new float[]{0, 1});
        // The steps between neighbours are gap, gap, 1, 2·gap+1 and 1, so the pair 1→2 sits
        // exactly at the gap and still counts as within it.
        List<Item> shots = Arrays.asList(item(1, 0), item(2, gap), item(4, 2 * gap), item(5, 2 * gap + 1),
                item(3, 4 * gap + 2), item(6, 4 * gap + 3));
        List<List<Item>> stacks = DupsActivity.stacks(shots, v);
        // 1 and 2 within the gap; 4 has no vector and ends the run; 5 and 3 too far apart; 6 not similar
        assertEquals(1, stacks.size());
        assertEquals(Arrays.asList(1L, 2L), ids(stacks.get(0)));
    }

    private static List<Long> ids(List<Item> group) {
        List<Long> out = new ArrayList<>();
        for (Item it : group) out.add(it.id);
        return out;
    }
}
