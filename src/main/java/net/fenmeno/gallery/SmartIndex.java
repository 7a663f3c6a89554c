package net.fenmeno.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Scheduling and prefs glue for the smart index.
 */
final class SmartIndex {
    private SmartIndex() {}

    static boolean enabled(Context c) {
        return ModelState.prefs(c).getBoolean("enabled", true);
    }

    static boolean ocrEnabled(Context c) {
        return ModelState.prefs(c).getBoolean("ocr", false);
    }

    /**
     * Schedules the periodic index pass. Idempotent (unique work, KEEP).
     */
    static void schedule(Context c) {
        if (!enabled(c)) return;
        Constraints cons = new Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        PeriodicWorkRequest job =
                new PeriodicWorkRequest.Builder(IndexWorker.class, 12, TimeUnit.HOURS)
                        .setConstraints(cons)
                        .build();
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniquePeriodicWork("smart-index", ExistingPeriodicWorkPolicy.KEEP, job);
    }

    /** Runs the index now, replacing any queued immediate run. */
    static void runNow(Context c) {
        // clear the poison guard so a fresh "run" retries files that failed before
        ModelState.prefs(c).edit().remove("idx_bad").remove("idx_tries")
                .remove("idx_cur").putInt("idx_skipped", 0).apply();
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork("smart-index-now", ExistingWorkPolicy.REPLACE, nowRequest());
    }

    private static OneTimeWorkRequest nowRequest() {
        return new OneTimeWorkRequest.Builder(IndexWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * If a run never finished, or no run has counted any items yet, queue one.
     * KEEP makes this a no-op while a run is alive.
     */
    static void resume(Context c) {
        if (!enabled(c) || !ModelState.isInstalled(c)) return;
        SharedPreferences p = ModelState.prefs(c);
        // nothing to do only when a run with items has finished
        if (IndexGuard.complete(
                p.getInt("idx_done", 0), p.getInt("idx_skipped", 0), p.getInt("idx_total", 0))
                && p.getInt("idx_total", 0) > 0) {
            return;
        }
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork("smart-index-now", ExistingWorkPolicy.KEEP, nowRequest());
    }

    /**
     * Media changed: debounce and index whatever arrived, gated by the user's
     * charging setting.
     */
    static void onMediaChanged(Context c) {
        if (!enabled(c)) return;
        boolean chargingOnly = ModelState.prefs(c).getBoolean("delta_charging", false);
        Constraints cons = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(chargingOnly)
                .build();
        OneTimeWorkRequest delta = new OneTimeWorkRequest.Builder(IndexWorker.class)
                .setInitialDelay(2, TimeUnit.MINUTES)           // debounce
                .setConstraints(cons)
                .build();
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork("smart-index-delta",
                        ExistingWorkPolicy.REPLACE, delta);     // multiple changes collapse into one
    }

    /** Kick off the model download (respects the wifi-only setting). */
    static void downloadModel(Context c) {
        boolean wifiOnly = ModelState.prefs(c).getBoolean("wifi_only", false);
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED
                        : NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest dl = new OneTimeWorkRequest.Builder(ModelDownloader.class)
                .setConstraints(cons)
                .build();
        ModelState.prefs(c).edit().remove("dl_error").putBoolean("dl_running", true).apply();
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork("model-download", ExistingWorkPolicy.KEEP, dl);
    }
}
