/*
 * Exercises the smart search panel and the tools it opens. One test checks the status text, the
 * charging preference, and that an index run asks for the notification permission. It also checks
 * that periodic work and new-photo work get queued. Another exports a tag correction and recreates
 * the activity while the save picker is open. It then writes the file, imports it twice, and
 * expects a file of the wrong shape to be refused. A third opens the places map and calls its pin
 * callback, then reads the storage summary and clears the index. The last two test the sidecar
 * fingerprint, parsing and merge plan, and folder size sums.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.fenmeno.gallery.host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Jobs 8, 13, 14, 15 and 16: the smart search panel and its tools. */
public class PanelTest extends GalleryRun {

    @Test
    public void panelShowsStatusAndItsControlsAct() throws Exception {
        MainActivity a = launch();
        search(a, "zzz");
        // A query with no matches and no model installed shows the download prompt, and tapping it
        // opens the panel.
        tap(root(a), "Search model not installed. Tap to download it to also find photos by what is in them.");
        assertTrue(shows(dialogView(), "Indexed: 0 of 11 indexed\nSearch model: not installed"));
        assertTrue(shows(dialogView(), "Fix a wrong tag: open a photo \u2192 Tags"));
        // The checkbox writes straight into the model preferences.
        tap(dialogView(), "Tag new photos only while charging");
        assertTrue(ModelState.prefs(app).getBoolean("delta_charging", false));
        tap(dialogView(), "Index now");
        // Starting an index run requests notification permission before the toast confirms the
        // start.
        assertTrue(List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals("Indexing started. It keeps going in the background.", ShadowToast.getTextOfLatestToast());
        waitWork("smart-index-now");

        WorkManager wm = WorkManager.getInstance(app);
        // After the first run, the periodic unique work stays queued.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("smart-index").get().get(0).getState());
        // Adding a photo to the phone queues a separate delta run.
        Phone.add(new File(Phone.photos(), "Camera/red.jpg"), "Camera");
        Phone.settle(1500);
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("smart-index-delta").get().get(0).getState());
    }

    @Test
    public void exportThenImportOnAPhoneWithoutTheFixes() throws Exception {
        installModel();
        MainActivity a = launch();
        SmartPanel.show(a);
        tap(dialogView(), "Export my tags\u2026");
        // With no corrections stored, export only shows a toast and opens no picker.
        assertTrue(Phone.until(() -> "No tag corrections to export yet.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        EmbedStore store = EmbedStore.get(app);
        long red = id("red.jpg");
        store.setFix(red, "tomato", "user");
        tap(dialogView(), "Export my tags\u2026");
        assertTrue(Phone.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // Clearing the fix here means the later import has a correction to add.
        store.clearFix(red, "tomato"); // the export is made; the other phone has none
        // Recreating while the picker is open checks that the pending export survives. The result
        // is delivered to the new instance b.
        launched.recreate(); // turned while the save picker is open
        MainActivity b = launched.get();
        File out = new File(app.getCacheDir(), "pgallery-tags.json");
        shadowOf(b).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertTrue(Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Tags saved."), 5000));
        String json = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The file names the photo and carries each tag together with its kind.
        assertTrue(json, json.contains("\"name\":\"red.jpg\"") && json.contains("\"tag\":\"tomato\",\"kind\":\"user\""));

        search(b, "tomato");
        waitText(root(b), "No matches");
        importFile(b, out);
        // The plan is shown for confirmation before anything is written.
        assertEquals("1 correction to add.", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Phone.until(() -> "1 tag corrections imported.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("user", store.fixesFor(red).get("tomato"));
        search(b, "tomato"); // found at once, without another index run
        waitText(root(b), "Tag: tomato");
        importFile(b, out);
        // A second import of the same file finds every correction already equal.
        assertEquals("Nothing to change: 0 corrections to add, 1 already the same.", shadowOf(dialog()).getMessage().toString());

        File foreign = new File(app.getCacheDir(), "other.json");
        // An object without the expected content is refused with a message.
        Files.write(foreign.toPath(), "{\"photos\":[]}".getBytes(StandardCharsets.UTF_8));
        SmartPanel.show(b);
        tap(dialogView(), "Import tags\u2026");
        Intent pick = shadowOf(b).getNextStartedActivityForResult().intent;
        shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foreign)));
        assertTrue(Phone.until(() -> "Import failed: This isn't a P-Gallery tags file.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private void importFile(MainActivity a, File f) {
        SmartPanel.show(a);
        tap(dialogView(), "Import tags\u2026");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        AlertDialog before = dialog();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The picker result replaces the panel with the confirmation dialog, so the test waits for
        // a different latest dialog.
        assertTrue(Phone.until(() -> dialog() != before, 5000));
    }

    @Test
    public void storageMapClearsTheIndexAndPlacesMapOpensItsPins() throws Exception {
        MainActivity a = launch();
        // A user correction is set here so the later clear can be seen to keep it.
        EmbedStore.get(app).setFix(id("blue.jpg"), "sea", "user");
        SmartPanel.show(a);
        tap(dialogView(), "Places map\u2026");
        PlacesActivity places = next(a, PlacesActivity.class);
        // The toast counts the photos with a location, and only one photo has coordinates.
        assertTrue(Phone.until(() -> "1 photos with a location".equals(ShadowToast.getTextOfLatestToast()), 5000));
        WebView map = first(root(places), WebView.class);
        String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
        // The page embeds each pin as a latitude, longitude and id triple.
        assertTrue(page, page.contains("var P=[[-33.8568,-70.6483," + id("red.jpg") + "]];"));
        Object gallery = shadowOf(map).getJavascriptInterface("Gallery");
        // Calls the page bridge as a pin tap would, passing the red photo's id and an id of 999
        // that the library lacks. The viewer opens showing only one photo.
        gallery.getClass().getMethod("open", String.class).invoke(gallery, id("red.jpg") + ",999");
        Phone.settle(300);
        ViewerActivity v = next(places, ViewerActivity.class);
        waitText(root(v), "1 / 1");

        SmartPanel.show(a);
        tap(dialogView(), "Storage map\u2026");
        assertTrue(Phone.until(() -> "Storage map".contentEquals(shadowOf(dialog()).getTitle()), 5000));
        String text = shadowOf(dialog()).getMessage().toString();
        // The counts and sizes are per media type. Only the video size is fixed by the sample
        // files.
        assertTrue(text, text.contains("Photos: 9 \u00b7 ") && text.contains("Videos: 1 \u00b7 5.7 KB") && text.contains("GIFs: 1 \u00b7 "));
        // With no model installed the model takes 0 B, while the index line is not 0 B because the
        // first run stored data.
        assertTrue(text, text.contains("Search model: 0 B") && !text.contains("(tags, found text, EXIF): 0 B"));
        // The storage dialog's negative button leads to the confirmation for clearing the index.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Clear the search index?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        EmbedStore store = EmbedStore.get(app);
        assertTrue(store.takenAll().isEmpty());
        assertTrue(store.placesAll().isEmpty());
        // Clearing drops dates and places but keeps the one user correction, and it resets the
        // done counter to 0.
        assertEquals(1, store.fixCount());
        assertEquals(0, ModelState.prefs(app).getInt("idx_done", -1));

        SmartPanel.show(a);
        tap(dialogView(), "Places map\u2026");
        next(a, PlacesActivity.class);
        // After clearing, the map shows its empty message.
        assertTrue(Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No photos with a location yet"), 5000));
    }

    @Test
    public void sidecarFingerprintsPlansAndParses() throws Exception {
        byte[] big = new byte[200 * 1024];
        // Bytes follow i mod 256, so flipping any single bit changes the content.
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        String fp = TagSidecar.fingerprint(new java.io.ByteArrayInputStream(big), new java.io.ByteArrayInputStream(big), big.length);
        byte[] middle = big.clone();
        middle[100 * 1024] ^= 1;
        byte[] tail = big.clone();
        tail[big.length - 1] ^= 1;
        // A changed bit in the middle leaves the fingerprint equal, while a change in the last
        // byte alters it, so only part of the file is read.
        assertEquals(fp, TagSidecar.fingerprint(new java.io.ByteArrayInputStream(middle), new java.io.ByteArrayInputStream(middle), big.length));
        assertFalse(fp.equals(TagSidecar.fingerprint(new java.io.ByteArrayInputStream(tail), new java.io.ByteArrayInputStream(tail), big.length)));
        // The fingerprint is s, then the byte count of 204800, then 24 hex digits.
        assertTrue(fp, fp.matches("s204800-[0-9a-f]{24}"));

        // Four imported fixes for one photo, timed 10, 30, 10 and 10, plus a second entry for a
        // photo that is not on the phone.
        TagSidecar.Entry e = new TagSidecar.Entry("k1", "a.jpg", 5, 0);
        e.fixes.add(new TagSidecar.Fix("new", "user", 10));
        e.fixes.add(new TagSidecar.Fix("newer", "user", 30));
        e.fixes.add(new TagSidecar.Fix("older", "user", 10));
        e.fixes.add(new TagSidecar.Fix("same", "reject", 10));
        TagSidecar.Entry gone = new TagSidecar.Entry("k2", "b.jpg", 6, 0);
        gone.fixes.add(new TagSidecar.Fix("x", "user", 1));
        List<TagSidecar.Entry> parsed = TagSidecar.parse(TagSidecar.toJson(List.of(e, gone), 99)
                .replace("\"photos\":[", "\"photos\":[7,{\"key\":\"\",\"tags\":[{\"tag\":\"y\",\"kind\":\"user\"}]},{\"key\":\"k3\",\"tags\":[{\"tag\":\"z\",\"kind\":\"maybe\"}]},"));
        assertEquals(2, parsed.size());
        // Local fixes for photo 1. Against them, "new" is absent and will be added, "newer" at 30
        // beats 20, "older" at 10 loses to 20, and "same" matches by kind.
        Map<Long, Map<String, Object[]>> have = TagSidecar.group(List.of(
                new Object[]{1L, "newer", "reject", 20L}, new Object[]{1L, "older", "reject", 20L},
                new Object[]{1L, "same", "reject", 5L}));
        TagSidecar.Result r = TagSidecar.plan(parsed, Map.of("k1", 1L), have);
        // Only the added correction and the newer one that wins are applied, which is 2 of the 4.
        assertEquals(2, r.apply.size());
        assertEquals("1 correction to add, 1 newer than yours (they win), 1 older than yours (yours stay),"
                + " 1 already the same.\n1 photo isn't on this phone: b.jpg.", r.summary);
    }

    @Test
    public void storageSizeSumsFoldersAndCountsMissingAsZero() throws Exception {
        File d = new File(app.getCacheDir(), "sizes/inner");
        d.mkdirs();
        Files.write(new File(d, "a").toPath(), new byte[10]);
        Files.write(new File(d.getParentFile(), "b").toPath(), new byte[5]);
        // 10 bytes in the inner folder plus 5 beside it give 15. A missing file or null counts as
        // 0.
        assertEquals(15, StorageMap.size(d.getParentFile()));
        assertEquals(0, StorageMap.size(new File(d, "none")));
        assertEquals(0, StorageMap.size(null));
    }
}
