package net.fenmeno.gallery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Background indexer. It lists every photo through MediaStore, stores its
 * EXIF data, and, when the search model is installed or text recognition is
 * enabled, feeds thumbnails to CLIP and to on-device OCR.
 *
 * Crash isolation:
 *
 *  1. Each photo is read on a worker thread with a hard deadline. A photo
 *     that does not finish in time is skipped and the thread is replaced.
 *  2. Every photo being read holds a pending marker in SharedPreferences.
 *     If the app dies while the marker is set, the next run counts a failure
 *     for that photo; two strikes mean the photo is never read again.
 */
public class IndexWorker extends Worker {
    private static final String CHANNEL = "index";
    private static final int NOTE_ID = 4201;
    /** How many bytes of each file's head are read for EXIF parsing. */
    private static final int EXIF_BYTES = 128 * 1024;
    /** Pause the indexing work once the battery falls below this percentage. */
    private static final int LOW_BATTERY_PERCENT = 20;

    /**
     * Cross-worker lock. Without it, a second run could start while an earlier
     * run was still decoding photos.
     */
    private static final Object LOCK = new Object();

    public IndexWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public Result doWork() {
        synchronized (LOCK) {
            try {
                return index();
            } catch (RuntimeException | OutOfMemoryError oom) {
                // A failure outside the per-photo guard: try again later.
                Log.w("GALLERY-INDEX", "run stopped: " + oom);
                return Result.retry();
            } finally {
                ModelState.prefs(getApplicationContext()).edit().putBoolean("idx_running", false).apply();
            }
        }
    }

    /** True when not charging and below {@link #LOW_BATTERY_PERCENT}. */
    private boolean batteryLow() {
        Intent battery = getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return false;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return !charging && level >= 0 && scale > 0 && (level * 100 / scale) < LOW_BATTERY_PERCENT;
    }

    private Result index() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ModelState.prefs(ctx);
        if (!SmartIndex.enabled(ctx)) return Result.success();

        if (ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return Result.success(); // no media access: nothing to index
        }

        EmbedStore store = EmbedStore.get(ctx);
        ContentResolver cr = ctx.getContentResolver();
        List<Row> rows = new ArrayList<>();
        boolean queried = false;
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c != null) {
                queried = true;
                while (c.moveToNext()) rows.add(new Row(c.getLong(0), c.getLong(1)));
            }
        } catch (RuntimeException ignored) {
        }
        if (!queried || rows.isEmpty()) return Result.success();

        // Photo locations are coarsened unless the permission is held. Date and
        // text are still useful. The setting is read once so every photo in the
        // run is treated the same way.
        p.edit().putBoolean("idx_running", true).putInt("idx_total", rows.size()).apply();
        boolean locOk = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        ZoneId zone = ZoneId.systemDefault();
        boolean exifChanged = false;
        for (Row r : rows) {
            if (isStopped()) return Result.retry();
            if (store.exifFresh(r.id, r.dateMod)) continue;
            try {
                Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, r.id);
                ExifData e = readExif(cr, item, locOk);
                // EXIF is stored for every photo, even without a model, so
                // date queries work without reading any pixels.
                store.putExif(r.id, r.dateMod, e, e.takenMillis(zone));
                exifChanged = true;
            } catch (RuntimeException ignored) {
                // Corrupt metadata or media storage failure: skip file.
            }
        }
        if (exifChanged) bumpGeneration(p);

        boolean clipReady = ModelState.isInstalled(ctx);
        boolean ocrReady = SmartIndex.ocrEnabled(ctx);
        if (!clipReady && !ocrReady) {
            Log.i("GALLERY-INDEX", "run finished without the search model (not installed) total=" + rows.size());
            finish(p, store, queried, rows);
            return Result.success();
        }

        ClipEngine engine = ClipEngine.get(ctx);
        TagEngine tags = null;
        if (clipReady) {
            try { tags = engine.tags(); } catch (IOException ioe) { clipReady = false; }
        }
        TextRecognizer ocr = ocrReady
                ? TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                : null;

        // Crash isolation state. Keys identify photos by MediaStore id plus
        // modification time, so a deleted photo ages out of the bad set once
        // it leaves the media listing.
        Set<String> live = new HashSet<>();
        for (Row r : rows) live.add(IndexGuard.key(r.id, r.dateMod));
        Set<String> bad = IndexGuard.prune(new HashSet<>(p.getStringSet("idx_bad", new HashSet<>())), live);
        Map<String, Integer> tries = IndexGuard.parseTries(p.getString("idx_tries", ""));
        String marker = p.getString("idx_cur", "");
        if (!marker.isEmpty()) {
            if (IndexGuard.recordDeath(marker, tries) && live.contains(marker)) {
                bad.add(marker);
                logSkip(ctx, cr, marker, "the app stopped twice while reading this photo");
            }
            p.edit().remove("idx_cur")
                    .putString("idx_tries", IndexGuard.formatTries(tries))
                    .putStringSet("idx_bad", new HashSet<>(bad))
                    .commit();
        }

        // Photos are read on a single worker thread so each one can be given
        // a deadline.
        java.util.concurrent.ExecutorService exec =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        int done = 0;
        try {
            // Total work = photos still needing a pass (not fresh, not skipped).
            int todo = 0;
            for (Row r : rows) {
                boolean scored = !clipReady || store.isFresh(r.id, r.dateMod);
                if (scored) done++;
                else if (!bad.contains(IndexGuard.key(r.id, r.dateMod))) todo++; // skipped ones will not be decoded
            }
            p.edit().putInt("idx_done", done).putInt("idx_skipped", bad.size()).apply();
            Log.i("GALLERY-INDEX", "run start total=" + rows.size() + " done=" + done
                    + " skipped=" + bad.size() + " todo=" + todo);
            if (todo > 20) goForeground(done, bad.size(), rows.size());
            int ticks = 0;
            int saveTicks = 0;
            for (Row r : rows) {
                if (isStopped()) return Result.retry();
                boolean needEmbed = clipReady && !store.isFresh(r.id, r.dateMod);
                boolean needOcr = ocrReady && !store.ocrDone(r.id);
                if (!needEmbed && !needOcr) continue;
                String key = IndexGuard.key(r.id, r.dateMod);
                if (bad.contains(key)) continue;
                if (batteryLow()) {
                    p.edit().putString("idx_note", "Paused: battery is low").apply();
                    return Result.retry();
                }
                Uri u = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, r.id);
                p.edit().putString("idx_cur", key).remove("idx_note").commit();
                TagEngine tagRef = tags;
                java.util.concurrent.Callable<Boolean> job = () -> {
                    boolean embedded = false;
                    if (needEmbed) {
                        Bitmap b = cr.loadThumbnail(u, new android.util.Size(256, 256), null);
                        float[] vec = engine.embedImage(b);
                        store.put(r.id, r.dateMod, vec, tagRef.topTags(vec));
                        b.recycle();
                        embedded = true;
                    }
                    if (needOcr) {
                        Bitmap b = cr.loadThumbnail(u, new android.util.Size(1024, 1024), null);
                        Text text = Tasks.await(ocr.process(InputImage.fromBitmap(b, 0)));
                        store.putOcr(r.id, text.getText());
                        b.recycle();
                    }
                    return embedded;
                };
                String failure = null;
                try {
                    Future<Boolean> fut = exec.submit(job);
                    try {
                        // Give up on a photo that takes longer than 45 s.
                        if (fut.get(IndexGuard.FILE_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) done++;
                    } catch (java.util.concurrent.TimeoutException te) {
                        failure = "reading it took longer than 45 s";
                        fut.cancel(true);
                        // The stuck thread may never return, so carry on with
                        // a fresh executor.
                        exec.shutdownNow();
                        exec = java.util.concurrent.Executors.newSingleThreadExecutor();
                    } catch (java.util.concurrent.ExecutionException ee) {
                        // One bad photo must fail one photo, not the whole run.
                        Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
                        // Free heap from the failed job before anything else allocates.
                        if (cause instanceof OutOfMemoryError) System.gc();
                        failure = cause.getClass().getSimpleName()
                                + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
                    }
                } catch (InterruptedException ie) {
                    p.edit().remove("idx_cur").commit();
                    return Result.retry();
                }
                if (failure != null) {
                    bad.add(key);
                    logSkip(ctx, cr, key, failure);
                    p.edit().remove("idx_cur").putStringSet("idx_bad", new HashSet<>(bad))
                            .putInt("idx_skipped", bad.size()).commit();
                } else {
                    p.edit().remove("idx_cur").putInt("idx_done", done).apply();
                }
                setProgressAsync(new Data.Builder().putInt("done", done)
                        .putInt("skipped", bad.size()).putInt("total", rows.size()).build());
                // Log progress and refresh the notification every 25 photos.
                if (++ticks >= 25) {
                    Log.i("GALLERY-INDEX", "progress done=" + done + " skipped=" + bad.size()
                            + " total=" + rows.size());
                    if (todo > 20) goForeground(done, bad.size(), rows.size());
                    ticks = 0;
                }
                // Publish a new generation every 200 photos.
                if (++saveTicks >= 200) { bumpGeneration(p); saveTicks = 0; }
            }
        } finally {
            // Do not wait for an abandoned timeout thread.
            exec.shutdownNow();
            if (ocr != null) ocr.close();
        }

        p.edit().remove("idx_tries").putInt("idx_skipped", bad.size()).apply();
        finish(p, store, queried, rows);
        Log.i("GALLERY-INDEX", "run finished done=" + p.getInt("idx_done", 0)
                + " skipped=" + bad.size() + " total=" + rows.size());
        return Result.success();
    }

    /**
     * Raise this worker to foreground status while a large backlog is
     * indexed, showing progress in a notification.
     */
    private void goForeground(int done, int skipped, int total) {
        try {
            Context ctx = getApplicationContext();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "Smart search indexing", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            PendingIntent po = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_search)
                    .setContentTitle("Indexing photos for smart search")
                    .setContentText(IndexGuard.statusLine(done, skipped, total))
                    .setProgress(total, Math.min(total, done + skipped), false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(po);
            if (Build.VERSION.SDK_INT >= 31) {
                b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            Notification n = b.build();
            com.google.common.util.concurrent.ListenableFuture<Void> f =
                    setForegroundAsync(new ForegroundInfo(NOTE_ID, n,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            // Never let a denied foreground-service start fail the run.
            f.addListener(() -> {
                try { f.get(); } catch (Throwable t) {
                    Log.w("GALLERY-INDEX", "foreground refused, carrying on as a normal job: " + t);
                }
            }, Runnable::run);
        } catch (Throwable ignored) {
        }
    }

    /** Record one skipped photo in the system log and in index-skipped.log. */
    private static void logSkip(Context ctx, ContentResolver cr, String key, String why) {
        String name = "";
        try {
            long id = Long.parseLong(key.substring(0, key.indexOf(':')));
            try (Cursor c = cr.query(ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                    new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        Log.w("GALLERY-INDEX", "skipped photo " + key + ": " + why);
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "index-skipped.log");
            if (f.length() > 200 * 1024) f.delete(); // bound it
            try (java.io.FileWriter w = new java.io.FileWriter(f, true)) {
                w.write(new java.util.Date() + "\t" + key + "\t" + name + "\t" + why + "\n");
            }
        } catch (IOException ignored) {
        }
    }

    private void finish(SharedPreferences p, EmbedStore store, boolean queried, List<Row> rows) {
        // Orphan removal only on a genuine listing result; an empty result
        // would wipe every embedding otherwise.
        if (queried && !rows.isEmpty()) {
            Set<Long> ids = new HashSet<>();
            for (Row r : rows) ids.add(r.id);
            store.deleteMissing(ids);
        }
        p.edit().putInt("idx_done", store.count()).putBoolean("idx_running", false).apply();
        bumpGeneration(p);
    }

    private static void bumpGeneration(SharedPreferences p) {
        p.edit().putLong("idx_gen", p.getLong("idx_gen", 0) + 1).apply();
    }

    /** Read EXIF for one item, exact location included when permitted. */
    private static ExifData readExif(ContentResolver cr, Uri item, boolean locOk) {
        Uri target = item;
        if (locOk) {
            try { target = MediaStore.setRequireOriginal(item); } catch (RuntimeException ignored) {}
        }
        byte[] head = readHead(cr, target);
        if (head == null && target != item) head = readHead(cr, item);
        return ExifParser.parse(head);
    }

    private static byte[] readHead(ContentResolver cr, Uri target) {
        try (InputStream in = cr.openInputStream(target)) {
            if (in == null) return null;
            byte[] buf = new byte[EXIF_BYTES];
            int got = 0;
            while (got < buf.length) {
                int n = in.read(buf, got, buf.length - got);
                if (n <= 0) break;
                got += n;
            }
            return got == buf.length ? buf : Arrays.copyOf(buf, got);
        } catch (Exception e) {
            return null; // unreadable: no EXIF
        }
    }

    private static final class Row {
        final long id, dateMod;
        Row(long id, long dateMod) { this.id = id; this.dateMod = dateMod; }
    }
}
