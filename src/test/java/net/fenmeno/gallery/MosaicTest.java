/*
 * Checks the mosaic screen and the colour helpers behind it. The UI test opens the mosaic from the
 * main screen and reads tile background colours while switching styles and swatches. It finds the
 * red photo and the logo by their positions in the loaded library. The hook test marks the app
 * debuggable and launches with an extra that opens the mosaic directly and logs its tiles. The
 * last test pins averaging, transparency coverage, mixing and fill choice on small pixel arrays.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;

import androidx.recyclerview.widget.RecyclerView;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Job 19: the mosaic, and the mosaic_test hook. */
public class MosaicTest extends GalleryRun {

    private static int color(RecyclerView grid, int pos) {
        // Waits for the tile to exist, because a position without a laid-out view has no view
        // holder.
        Phone.until(() -> grid.findViewHolderForAdapterPosition(pos) != null, 3000);
        return ((ColorDrawable) grid.findViewHolderForAdapterPosition(pos).itemView.getBackground()).getColor();
    }

    /**
     * A loose test for red: red channel above 180, green and blue below 60, so any style that
     * keeps the photo's own colour passes.
     */
    private static boolean reddish(int c) {
        return ((c >> 16) & 0xff) > 180 && ((c >> 8) & 0xff) < 60 && (c & 0xff) < 60;
    }

    @Test
    public void mosaicFillsOneTilePerItemInEachStyle() {
        MainActivity a = launch();
        tap(root(a), "Mosaic");
        MosaicActivity m = next(a, MosaicActivity.class);
        waitText(root(m), "11 items");
        RecyclerView grid = first(root(m), RecyclerView.class);
        assertEquals(11, grid.getAdapter().getItemCount());
        // Loads the library in the same way the app does, so the item indices found here are used
        // as adapter positions.
        List<Item> items = MediaLoader.load(app.getContentResolver(), EmbedStore.get(app).takenAll());
        int red = -1, logo = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals("red.jpg")) red = i;
            if (items.get(i).name.equals("logo.png")) logo = i;
        }
        assertTrue(reddish(color(grid, red)));
        tap(root(m), "Auto");
        assertTrue(reddish(color(grid, red)));
        int autoLogo = color(grid, logo);
        tap(root(m), "Pick");
        assertTrue(reddish(color(grid, red)));
        int white = color(grid, logo);
        // Pick fills the logo tile with a colour different from Auto's, and the chosen swatch
        // carries a check mark.
        assertNotEquals(autoLogo, white);
        assertTrue("the picked swatch is marked", shows(root(m), "\u2713"));
        tapSwatch(m, "#000000");
        // Choosing the black swatch changes the logo tile away from the previous pick.
        assertNotEquals(white, color(grid, logo));
    }

    private static void tapSwatch(MosaicActivity m, String desc) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root(m).findViewsWithText(found, desc, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Phone.settle(300);
    }

    @Test
    public void mosaicHookLogsItsTiles() {
        ShadowLog.clear();
        // The hook only acts when the app is flagged debuggable.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity a = launch(new Intent().putExtra("mosaic_test", "pick"));
        next(a, MosaicActivity.class);
        assertTrue(Phone.until(() -> !ShadowLog.getLogsForTag("GALLERY-MOSAIC").isEmpty(), 10000));
        String line = ShadowLog.getLogsForTag("GALLERY-MOSAIC").get(0).msg;
        // The log line carries the style, the tile count of 11 and four colours in upper-case hex
        // after first=.
        assertTrue(line, line.matches("style=pick tiles=11 first=#[0-9A-F]{6} #[0-9A-F]{6} #[0-9A-F]{6} #[0-9A-F]{6}"));
    }

    @Test
    public void tileFillRules() {
        int[] opaque = {0xFFFF0000, 0xFFFF0000, 0xFF0000FF};
        int[] s = TileFill.stats(opaque);
        // The average of two reds and one blue is red 2·255/3 = 170 (0xAA) and blue 255/3 = 85
        // (0x55).
        assertEquals(0xFFAA0055, s[0]);
        assertEquals(0, s[1]);
        assertEquals(0xFFF80808, s[2]);
        int[] half = TileFill.stats(new int[]{0xFF00FF00, 0x0000FF00});
        assertEquals(0xFF00FF00, half[0]); // coverage weighted: the gap does not darken it
        // Coverage is counted per mille, so one transparent pixel out of two gives 500.
        assertEquals(500, half[1]);
        int[] faint = new int[200];
        java.util.Arrays.fill(faint, 0xFF000000);
        faint[0] = 0x00000000; // 5 permille: under the floor
        assertEquals(0, TileFill.stats(faint)[1]);
        // With nothing opaque there is no colour to average, so the result falls back to mid grey.
        assertEquals(0xFF808080, TileFill.stats(new int[]{0, 0})[0]);
        // Mixing 500 per mille of white over black gives 0x80 on each channel, while 0 leaves
        // black unchanged.
        assertEquals(0xFF808080, TileFill.mix(0xFF000000, 500, 0xFFFFFFFF));
        assertEquals(0xFF000000, TileFill.mix(0xFF000000, 0, 0xFFFFFFFF));
        assertEquals(0xFF123456, TileFill.bestFill(0xFFFFFFFF, 0, 0xFF123456));
        assertEquals(0xFFFF0000, TileFill.bestFill(0xFF000000, 500, 0xFF800000));
        assertEquals(0xFF000000, TileFill.bestFill(0xFFFFFFFF, 100, 0xFF000000)); // clamped at 0
    }
}
