/*
 * Drives the main screen through media access and library browsing. It covers a denied permission
 * followed by a retry, and partial access with its request for more. It checks the month-grouped
 * grid with video and GIF badges, and that the grid empties when the media is removed. It also
 * covers opening an album and going back, and search by folder, month and camera, plus the Videos
 * chip turning a filter on and off.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Jobs 1 to 4: media access, the photos grid, albums, text search and type chips. */
public class LibraryTest extends GalleryRun {

    @Test
    public void deniedAccessIsAskedAgainThenTheLibraryShows() {
        // Built directly rather than through launch, so that the first permission answer can be a
        // refusal.
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.answer(a, false);
        Phone.settle(300);
        View root = root(a);
        waitText(root, "P-Gallery needs permission to see your photos and videos. They never leave this phone.");
        assertTrue(shows(root, "Open settings"));
        tap(root, "Try again");
        // Try again issues a new request, and this answer grants it, so the grid fills and the
        // retry button goes.
        Phone.answer(a, true);
        assertTrue(Phone.until(() -> grid(a).getAdapter().getItemCount() > 0, 20000));
        assertFalse(shows(root, "Try again"));
    }

    @Test
    public void selectedPhotosOnlyShowsTheLimitedBar() {
        // Only the user-selected permission is granted, which puts the app in partial access and
        // shows the limited bar.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitText(root(a), "Showing only the photos and videos you allowed.");
        tap(root(a), "Pick more");
        // Pick more asks again, requesting three permissions at once.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void gridShowsMonthsNewestFirstWithBadgesAndFollowsMediaChanges() {
        Activity a = launch();
        List<String> texts = Phone.texts(root(a));
        assertTrue(texts.toString(), texts.indexOf("July 2024") < texts.indexOf("June 2024"));
        assertTrue(texts.indexOf("July 2024") > 0);
        assertTrue(texts.contains("\u25B6 0:03"));
        assertTrue(texts.contains("GIF"));

        // Removes every item the setup added, and the grid then shows its empty text without a
        // relaunch.
        for (Uri u : media) Phone.remove(u);
        waitText(root(a), "No photos or videos found on this phone yet.");
    }

    @Test
    public void albumsOpenAndGoBack() {
        Activity a = launch();
        tap(root(a), "Albums");
        waitText(root(a), "Camera");
        assertTrue(shows(root(a), "4 items"));
        assertTrue(shows(root(a), "7 items"));
        ((View) Phone.find(root(a), "Camera").getParent()).performClick();
        waitText(root(a), "\u2190 Back");
        Phone.settle(500);
        // Camera holds 4 items spread over two months, so the count is 4 tiles plus 2 headers.
        assertEquals(4 + 2, grid(a).getAdapter().getItemCount()); // two month headers
        tap(root(a), "\u2190 Back");
        waitText(root(a), "Trips");
        assertFalse(shows(root(a), "\u2190 Back"));
    }

    @Test
    public void searchMatchesFolderMonthAndCameraAndChipsFilter() {
        Activity a = launch();
        search(a, "trips");
        waitText(root(a), "All results  7 items");
        search(a, "july 2024");
        waitText(root(a), "All results  4 items");
        search(a, "canon");
        waitText(root(a), "All results  3 items");
        search(a, "zzz");
        waitText(root(a), "No matches");

        // Clears the query first, so the chip filters the whole library rather than a result list.
        search(a, "");
        tap(root(a), "Videos");
        Phone.settle(500);
        assertEquals(2, grid(a).getAdapter().getItemCount()); // header + the video
        // Tapping the same chip again clears the filter and brings back every tile.
        tap(root(a), "Videos");
        Phone.settle(500);
        assertTrue(grid(a).getAdapter().getItemCount() > 10);
    }
}
