/*
 * Robolectric tests for the viewer. Grid taps only record the viewer intent, so one test builds
 * ViewerActivity from it directly; the other lets the helpers fetch the next activity. The tests
 * check the page counter and Info dialog, paging, sharing, zoom taps and surviving recreation, and
 * they check that video pages hand off to an external player while a GIF loads as an animated
 * drawable.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the viewer, opened from a grid tile. */
public class ViewerTest extends GalleryRun {

    @Test
    public void tileOpensViewerThatSwipesZoomsSharesAndShowsInfo() {
        MainActivity a = launch();
        tile(a, "red.jpg").performClick();
        // The tile tap is only recorded as a started intent, so the viewer is built from that
        // intent by hand.
        Intent open = shadowOf(a).getNextStartedActivity();
        ActivityController<ViewerActivity> c = Robolectric.buildActivity(ViewerActivity.class, open).setup();
        ViewerActivity v = c.get();
        int at = open.getIntExtra("index", -1);
        // The counter is 1-based, out of the 11 media items.
        waitText(root(v), (at + 1) + " / 11");

        tap(root(v), "Info");
        String info = shadowOf(dialog()).getMessage().toString();
        assertTrue(info, info.contains("Name: red.jpg"));
        assertTrue(info, info.contains("Camera: Pixelcam PX-7\nLens: PX wide 24mm\nLocation: -33.85680, -70.64830"));
        assertTrue(info, info.contains("Resolution: 120 x 90"));
        assertTrue(info, info.contains("Date: 14 Jul 2024, 10:30"));
        assertTrue(info, info.contains("Album: Camera"));
        dialog().dismiss();

        RecyclerView pager = first(root(v), RecyclerView.class);
        // Scrolling the pager one page moves the counter on by one.
        pager.smoothScrollToPosition(at + 1);
        waitText(root(v), (at + 2) + " / 11");

        tap(root(v), "Share");
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps a send intent in a chooser, with a media content URI and a read grant for
        // the receiver.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().startsWith("content://media/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ZoomImageView image = first(pager.getLayoutManager().findViewByPosition(at + 1), ZoomImageView.class);
        assertNotNull(image);
        tapAt(image, 0);
        // Two taps 80 ms apart register as a double tap and zoom the image.
        tapAt(image, 80);
        assertTrue("double tap zooms", image.isZoomed());
        tapAt(image, 0);
        Phone.settle(600);
        // A single tap hides the bars after a short wait, so the Share button goes away.
        assertTrue("single tap hides the bars", Phone.find(root(v), "Share") == null);

        // After recreation, the viewer stays on the page it had reached.
        c.recreate();
        waitText(root(c.get()), (at + 2) + " / 11");
    }

    @Test
    public void videoPageHasAPlayButtonAndAGifPlays() {
        MainActivity a = launch();
        tile(a, "clip.mp4").performClick();
        ViewerActivity v = next(a, ViewerActivity.class);
        tap(root(v), "\u25B6");
        // The play button opens the video in another app through a chooser.
        Intent view = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());

        tile(a, "dance.gif").performClick();
        ViewerActivity g = next(a, ViewerActivity.class);
        ZoomImageView image = first(root(g), ZoomImageView.class);
        assertTrue(Phone.until(() -> image.getDrawable() != null, 5000));
        // The GIF loads as an animated drawable rather than a still frame.
        assertTrue(image.getDrawable().getClass().getName(), image.getDrawable() instanceof android.graphics.drawable.Animatable);
    }

    /**
     * Sends a 30 ms press at (100, 100), starting gapMs after now, so calls can be spaced into
     * double or single taps.
     */
    private static void tapAt(View v, long gapMs) {
        long t = SystemClock.uptimeMillis() + gapMs;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
