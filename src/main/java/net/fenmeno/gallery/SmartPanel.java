/*
 * Builds the smart-search dialog, the storage-map dialog and the status strings they show, all
 * from a shared preferences store plus counts and actions on the embedding store. statusText and
 * downloadText only read preference keys and return text; show lays out a vertical column of views
 * and wires each control to a preference write, an indexing call or another screen. showStorage
 * gathers sizes on a worker thread and only then builds its dialog on the UI thread. The
 * clear-index action bumps idx_gen, which is how SmartSearch learns that its cached snapshot is
 * stale.
 */
package net.fenmeno.gallery;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The smart-search panel, the storage map and the text helpers around them:
 * index status lines, download progress, and the modal dialogs.
 */
final class SmartPanel {

    private SmartPanel() { }

    /** The "Indexed: x / y" status line plus its note, shared with the modal. */
    static String statusText(Activity a) {
        // The stored total can lag behind the real count, so the larger of idx_total and the
        // stored vector count is shown; with idx_total 100 and 120 vectors the line reads against
        // 120. The note and the retry hint are appended only when a note is set or at least one
        // photo was skipped.
        SharedPreferences p = ModelState.prefs(a);
        int done = EmbedStore.get(a).count();
        int total = Math.max(p.getInt("idx_total", 0), done);
        int skip = p.getInt("idx_skipped", 0);
        String note = p.getString("idx_note", null);
        return "Indexed: " + IndexGuard.statusLine(done, skip, total)
                + (note != null ? "\n" + note : "")
                + (skip > 0 ? "\nIndex now tries the skipped photos again." : "");
    }

    /** The "Downloading the search model" line from the transfer pref keys. */
    static String downloadText(SharedPreferences p) {
        long done = p.getLong("dl_done", 0);
        long total = p.getLong("dl_total", 0);
        String err = p.getString("dl_error", null);
        // Integer division by 1048576 truncates to whole mebibytes, so 5,000,000 bytes shows as 4
        // MB and anything under 1 MiB as 0. When dl_error is set it replaces the progress line
        // entirely.
        String s = "Downloading the search model: " + (done / 1048576) + " of " + (total / 1048576) + " MB";
        return err != null ? err : s;
    }

    /** Where the space is, with buttons to clear the rebuildable caches. */
    static void showStorage(Activity a) {
        // StorageMap.read queries MediaStore and walks directories, so it runs off the UI thread
        // and the dialog is built afterwards on the UI thread.
        new Thread(() -> {
            StorageMap m = StorageMap.read(a);
            a.runOnUiThread(() -> {
                // The walk can finish after the user has left; building a dialog on a finishing
                // activity is skipped rather than attached to a dying window.
                if (a.isFinishing()) return;
                new AlertDialog.Builder(a).setTitle("Storage map")
                        .setMessage(m.text())
                        .setNeutralButton("Clear thumbnails", (d, w) -> {
                            // Glide clears memory on the main thread and the disk cache off it.
                            Glide.get(a).clearMemory();
                            // Clearing the disk cache runs on its own thread; the toast is posted
                            // back to the UI thread because a Toast must be shown from there.
                            new Thread(() -> {
                                Glide.get(a).clearDiskCache();
                                a.runOnUiThread(() -> Toast.makeText(a, "Thumbnail cache cleared", Toast.LENGTH_SHORT).show());
                            }).start();
                        })
                        .setNegativeButton("Clear search index", (d, w) -> {
                            // A second confirmation dialog guards this action because the rebuild
                            // is slow, while clearing thumbnails needs none.
                            new AlertDialog.Builder(a).setTitle("Clear the search index?")
                                    .setMessage("Tags, found text and EXIF facts are deleted and rebuilt by the next indexing run (that takes a while). Your photos and your own tag corrections are not touched.")
                                    .setPositiveButton("Clear", (d2, w2) -> {
                                        // Deleting the index and the preference writes after it
                                        // both run on the UI thread inside the click handler.
                                        EmbedStore.get(a).clearIndex();
                                        SharedPreferences sp = ModelState.prefs(a);
                                        // Reset progress and bump the generation so cached
                                        // search snapshots reload.
                                        sp.edit().putInt("idx_done", 0)
                                                .putInt("idx_skipped", 0)
                                                .putLong("idx_gen",
                                                        sp.getLong("idx_gen", 0) + 1).apply();
                                        // The toast shows at once even though the preference
                                        // writes use apply and may still be pending.
                                        Toast.makeText(a, "Search index cleared. \"Index now\" rebuilds it.", Toast.LENGTH_LONG).show();
                                    })
                                    .setNegativeButton("Cancel", null).show();
                        })
                        .setPositiveButton("Close", null).show();
            });
        }).start();
    }

    /** The smart-search modal: status, model download, OCR, tag export and tools. */
    static void show(Activity a) {
        SharedPreferences p = ModelState.prefs(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 20);
        // The column has no bottom padding, so the dialog's own button bar supplies the space
        // below the last row.
        col.setPadding(pad, Ui.dp(a, 8), pad, 0);

        boolean installed = ModelState.isInstalled(a);
        TextView status = new TextView(a);
        // The not-installed hint is added here and not in statusText, so statusText stays usable
        // on its own.
        status.setText(statusText(a) + (installed ? "" : "\nSearch model: not installed"));
        status.setTextSize(15);
        col.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The Wi-Fi preference and the download button appear only while the model is missing; the
        // status line is built once, so it stays unchanged while this dialog is open even after a
        // download finishes.
        if (!installed) {
            CheckBox wifi = new CheckBox(a);
            wifi.setText("Wi-Fi only");
            wifi.setChecked(p.getBoolean("wifi_only", false));
            wifi.setOnCheckedChangeListener((b, c) -> p.edit().putBoolean("wifi_only", c).apply());
            col.addView(wifi);
            TextView dl = Ui.pill(a, "Download search model (~340 MB)", true);
            dl.setOnClickListener(v -> {
                SmartIndex.downloadModel(a);
                Toast.makeText(a, "Downloading the search model...", Toast.LENGTH_SHORT).show();
            });
            col.addView(dl);
        }

        TextView idx = Ui.pill(a, "Index now", false);
        idx.setOnClickListener(v -> {
            // API 33+ needs this permission to show notifications; the job runs either way.
            if (Build.VERSION.SDK_INT >= 33 && a.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Any RuntimeException from the request is swallowed, so a failed permission
                // prompt never keeps indexing from starting on the next line.
                try { a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7701); }
                catch (RuntimeException ignored) { }
            }
            SmartIndex.runNow(a);
            Toast.makeText(a, "Indexing started. It keeps going in the background.", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ilp.topMargin = Ui.dp(a, 12);
        col.addView(idx, ilp);

        CheckBox ocr = new CheckBox(a);
        ocr.setText("Find text in images (OCR)");
        ocr.setChecked(p.getBoolean("ocr", false));
        ocr.setOnCheckedChangeListener((b, c) -> {
            // The preference is written before runNow, so an indexing run started here sees OCR
            // already on; turning it off starts nothing.
            p.edit().putBoolean("ocr", c).apply();
            if (c) SmartIndex.runNow(a); // index existing images for text now
        });
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        olp.topMargin = Ui.dp(a, 12);
        col.addView(ocr, olp);
        TextView ocrNote = new TextView(a);
        ocrNote.setText("Text found in screenshots is stored only on this phone");
        ocrNote.setTextSize(13);
        col.addView(ocrNote);
        TextView clearOcr = Ui.pill(a, "Delete extracted text", false);
        clearOcr.setOnClickListener(v -> {
            EmbedStore.get(a).clearOcr();
            Toast.makeText(a, "Extracted text deleted", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        clp.topMargin = Ui.dp(a, 8);
        col.addView(clearOcr, clp);

        CheckBox charging = new CheckBox(a);
        charging.setText("Tag new photos only while charging");
        charging.setChecked(p.getBoolean("delta_charging", false));
        charging.setOnCheckedChangeListener((b, c) ->
                p.edit().putBoolean("delta_charging", c).apply());
        LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        chp.topMargin = Ui.dp(a, 12);
        col.addView(charging, chp);

        TextView fixNote = new TextView(a);
        try {
            // A failure reading the correction count leaves this line blank instead of stopping
            // the whole dialog from opening.
            int fixes = EmbedStore.get(a).fixCount();
            fixNote.setText(fixes > 0 ? "Your tag corrections: " + fixes + " (kept when the index is rebuilt)"
                    : "Fix a wrong tag: open a photo → Tags");
        } catch (RuntimeException e) {
            fixNote.setText("");
        }
        fixNote.setTextSize(13);
        col.addView(fixNote);

        // Tag export and import, offered only from the main screen.
        if (a instanceof MainActivity) {
            // The cast is valid only inside this instanceof branch, which is why the export and
            // import row is built here and not for other activities.
            LinearLayout syncRow = new LinearLayout(a);
            syncRow.setOrientation(LinearLayout.HORIZONTAL);
            TextView ex = Ui.pill(a, "Export my tags…", false);
            ex.setOnClickListener(v -> ((MainActivity) a).exportTags());
            TextView im = Ui.pill(a, "Import tags…", false);
            im.setOnClickListener(v -> ((MainActivity) a).importTags());
            syncRow.addView(ex);
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            elp.leftMargin = Ui.dp(a, 8);
            syncRow.addView(im, elp);
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            sp2.topMargin = Ui.dp(a, 8);
            col.addView(syncRow, sp2);
        }

        // Duplicates, suggested stacks and the places map.
        LinearLayout toolRow = new LinearLayout(a);
        toolRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView groups = Ui.pill(a, "Duplicates…", false);
        // Both buttons open the same activity and differ only in the mode extra, dups or stacks.
        groups.setOnClickListener(v -> a.startActivity(new Intent(a, DupsActivity.class)
                .putExtra("mode", "dups")));
        TextView stacks = Ui.pill(a, "Suggested stacks…", false);
        stacks.setOnClickListener(v -> a.startActivity(new Intent(a, DupsActivity.class)
                .putExtra("mode", "stacks")));
        TextView map = Ui.pill(a, "Places map…", false);
        map.setOnClickListener(v -> a.startActivity(new Intent(a, PlacesActivity.class)));
        toolRow.addView(groups);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp.leftMargin = Ui.dp(a, 8);
        toolRow.addView(stacks, rlp);
        LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp2.leftMargin = Ui.dp(a, 8);
        toolRow.addView(map, rlp2);
        LinearLayout.LayoutParams rlp3 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp3.topMargin = Ui.dp(a, 12);
        col.addView(toolRow, rlp3);

        // Where the space goes, and the caches that can be cleared.
        TextView storage = Ui.pill(a, "Storage map…", false);
        storage.setOnClickListener(v -> showStorage(a));
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stlp.topMargin = Ui.dp(a, 12);
        col.addView(storage, stlp);

        // Every control writes its preference or starts its action at once, so Close only
        // dismisses the dialog and has nothing to save.
        new AlertDialog.Builder(a).setTitle("Smart search").setView(col)
                .setPositiveButton("Close", null).show();
    }
}
