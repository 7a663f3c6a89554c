/*
 * Robolectric tests for the model download, the photo index, smart search and the intent extras
 * read at launch. They run MainActivity against a local ModelServer that serves the files in
 * stubs/model. Tests that download first point the model URL preference at that server, then close
 * it through try-with-resources. Progress is checked through the ModelState preferences
 * (idx_total, idx_done, idx_skipped, dl_running), through EmbedStore and through the texts shown
 * on screen.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.Manifest;
import android.widget.EditText;

import net.fenmeno.gallery.host.ModelServer;
import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

/** Jobs 9, 10, 11 and 20: model download, indexing, smart search and the launch hooks. */
public class SmartTest extends GalleryRun {

    /**
     * Starts a model server and writes its URL into the model preferences, so the download reads
     * from it; the caller owns the server and must close it.
     */
    private ModelServer serve() throws Exception {
        ModelServer s = new ModelServer(new File("stubs/model"));
        ModelState.prefs(app).edit().putString(ModelState.URL, s.url()).commit();
        return s;
    }

    @Test
    public void downloadFromTheCardInstallsTheModelAndIndexesThePhotos() throws Exception {
        try (ModelServer server = serve()) {
            MainActivity a = launch();
            tap(root(a), "Download");
            waitWork("model-download");
            assertTrue(ModelState.isInstalled(app));
            assertFalse(shows(root(a), "Download"));
            // The download first sends a HEAD for image.onnx with no Range header, so it can learn
            // the expected size.
            assertTrue(server.requests.contains("HEAD /image.onnx null"));
            // Indexing is expected to start by itself once the model is installed.
            waitWork("smart-index-now"); // no tap on "Index now"
            SharedPreferences p = ModelState.prefs(app);
            // Every photo counted in the total ends up either done or skipped.
            assertEquals(p.getInt("idx_total", 0) - p.getInt("idx_skipped", 0), p.getInt("idx_done", 0));
            assertEquals(10, EmbedStore.get(app).count());
            search(a, "red");
            waitText(root(a), "Tag: red");
            assertTrue(shows(tile(a, "red.jpg"), "Tag: red"));
        }
    }

    @Test
    public void downloadShowsErrorsWaitsForWifiAndResumesACutFile() throws Exception {
        try (ModelServer server = serve()) {
            MainActivity a = launch();
            SharedPreferences p = ModelState.prefs(app);
            server.failCode = 500;
            tap(root(a), "Download");
            waitText(root(a), "Download failed: server error 500 for image.onnx");
            server.failCode = 0;
            // The HEAD reports 8 bytes fewer than the body holds, so the size check fails as 98608
            // received of 98600 expected.
            server.headDelta = -8;
            tap(root(a), "Download");
            waitText(root(a), "Download failed: image.onnx has the wrong size (98608 of 98600 bytes)");
            server.headDelta = 0;
            // The server stops the body after 40000 bytes; the partial file stays on disk for the
            // resume checked below.
            server.cutAfter = 40000;
            tap(root(a), "Download");
            waitText(root(a), "Download failed: image.onnx has the wrong size (40000 of 98608 bytes)");
            assertFalse(ModelState.isInstalled(app));

            // Choosing Wi-Fi only and then Not now dismisses the card, so the download is next
            // started from the panel.
            tap(root(a), "Wi-Fi only");
            tap(root(a), "Not now");
            assertFalse(shows(root(a), "Download"));
            SmartPanel.show(a);
            tap(dialogView(), "Download search model (~340 MB)");
            Phone.settle(3000);
            // While the network is metered, the job stays marked as running instead of failing.
            assertTrue("waits for an unmetered network", p.getBoolean("dl_running", false));
            assertTrue(shows(root(a), SmartPanel.downloadText(p)));
            Phone.network(true);
            assertTrue(Phone.until(() -> ModelState.isInstalled(app), 30000));
            // The resumed request asks for bytes from 40000, the length of the file cut earlier.
            assertTrue(server.requests.toString(), server.requests.contains("GET /image.onnx bytes=40000-"));
        }
    }

    @Test
    public void indexNowStoresExifVectorsAndColourTags() throws Exception {
        MainActivity a = launch();
        installModel();
        SmartPanel.show(a);
        tap(dialogView(), "Index now");
        waitWork("smart-index-now");
        SharedPreferences p = ModelState.prefs(app);
        // Ten of the eleven media items get indexed.
        assertEquals(10, p.getInt("idx_done", 0)); // every image; the video has no thumbnail
        EmbedStore store = EmbedStore.get(app);
        assertEquals(Arrays.asList("red"), store.aiTags(id("red.jpg")));
        assertEquals(Arrays.asList("green"), store.aiTags(id("green-copy.jpg")));
        // The capture time is read from EXIF as local time in the system zone, and it also
        // replaces the date of the cached grid item.
        long taken = LocalDateTime.of(2024, 7, 14, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(taken, (long) store.takenAll().get(id("red.jpg")));
        for (Item it : Shared.cache) if (it.id == id("red.jpg")) assertEquals(taken, it.dateMillis);
        SmartPanel.show(a);
        assertTrue(shows(dialogView(), "Indexed: 10 of 11 indexed, 1 skipped (could not be read)\nIndex now tries the skipped photos again."));
    }

    @Test
    public void aPhotoThatKilledTheAppTwiceIsSkippedOnResume() throws Exception {
        installModel();
        // The guard key is built from the media id and the file's modification time in seconds.
        String key = IndexGuard.key(4, new File(Phone.photos(), "Camera/red.jpg").lastModified() / 1000);
        // This mimics one earlier crash: photo 4 was in progress and already has one try recorded.
        ModelState.prefs(app).edit().putString("idx_cur", key).putString("idx_tries", key + "=1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // Granting access first lets the launch resume indexing at once, which counts the second
        // try and marks the photo bad.
        launch(); // a restart: access was allowed before
        SharedPreferences p = ModelState.prefs(app);
        assertTrue(p.getStringSet("idx_bad", null).contains(key));
        // The bad photo gets neither a fresh vector nor its red tag, so only nine vectors are
        // stored.
        assertFalse(EmbedStore.get(app).isFresh(4, 0) || EmbedStore.get(app).aiTags(4).contains("red"));
        assertEquals(9, EmbedStore.get(app).count());
    }

    @Test
    public void smartSearchFindsByTagAndChipsFillTheSearch() throws Exception {
        installModel();
        MainActivity a = launch();
        Phone.settle(1500);
        waitText(root(a), "green");
        // Tapping a tag chip copies its text into the search field and runs the search.
        tap(root(a), "green");
        assertEquals("green", first(root(a), EditText.class).getText().toString());
        Phone.settle(1500);
        waitText(root(a), "Top results");
        assertTrue(Phone.texts(root(a)).toString(), shows(root(a), "Tag: green"));
        waitText(root(a), "All results  2 items");
    }

    @Test
    public void launchHooksDownloadIndexAndSelfTest() throws Exception {
        try (ModelServer server = serve()) {
            ShadowLog.clear();
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("gallery_dl", true)).setup();
            // Two prompts raised by the first launch are answered yes.
            Phone.answer(c.get(), true);
            Phone.answer(c.get(), true);
            waitWork("model-download");
            // Until the app is marked debuggable, the gallery_dl extra is ignored and nothing gets
            // installed.
            assertFalse("a release build takes no hooks", ModelState.isInstalled(app));
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            c.newIntent(new Intent(app, MainActivity.class).putExtra("gallery_dl", true).putExtra("gallery_mem", true));
            assertTrue(Phone.until(() -> ModelState.isInstalled(app), 30000));
            c.newIntent(new Intent(app, MainActivity.class).putExtra("gallery_index", true));
            waitWork("smart-index-now");
            assertTrue(EmbedStore.get(app).count() > 0);
            c.newIntent(new Intent(app, MainActivity.class).putExtra("gallery_tagtest", true));
            // The tag self-test reports under GALLERY-TAGS, and gallery_mem reports memory under
            // GALLERY-MEM.
            assertTrue(Phone.until(() -> log("GALLERY-TAGS").startsWith("TAGTEST PASS"), 10000));
            assertTrue(log("GALLERY-MEM").startsWith("java="));
        }
    }

    /**
     * Joins every message logged under a tag in order, so a report split across several log calls
     * still matches startsWith.
     */
    private static String log(String tag) {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) b.append(i.msg);
        return b.toString();
    }
}
