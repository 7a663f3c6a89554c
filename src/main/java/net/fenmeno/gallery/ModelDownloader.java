package net.fenmeno.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the search model's files into ModelState.dir from the address in
 * the model_url setting. Each file is written to a .part file first, resumed
 * with a range request after an interruption, and put in place only once its
 * size matches what the server advertised. Progress goes to dl_total, dl_done
 * and dl_running; a failure to dl_error. A finished download queues the
 * index run as SmartIndex.resume does.
 */
public class ModelDownloader extends Worker {
    private static final int TIMEOUT_MS = 30_000;

    public ModelDownloader(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ModelState.prefs(ctx);
        try {
            String base = ModelState.url(ctx);
            if (base == null || base.isEmpty())
                throw new IOException("no download address is set");
            if (!base.endsWith("/")) base += "/";
            File dir = ModelState.dir(ctx);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't create " + dir);

            long[] sizes = new long[ModelState.FILES.length];
            long total = 0;
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = advertisedSize(new URL(base + ModelState.FILES[i]));
                total += sizes[i];
            }
            long done = 0;
            p.edit().putLong("dl_total", total).putLong("dl_done", 0).apply();
            for (int i = 0; i < sizes.length; i++) {
                if (isStopped()) return Result.retry();
                File target = new File(dir, ModelState.FILES[i]);
                if (!target.isFile() || target.length() != sizes[i])
                    fetch(new URL(base + ModelState.FILES[i]), target, sizes[i], done, p);
                done += sizes[i];
                p.edit().putLong("dl_done", done).apply();
            }
            p.edit().putBoolean("dl_running", false).remove("dl_error").apply();
            Log.i("GALLERY-INDEX", "model download finished: " + total + " bytes");
            SmartIndex.resume(ctx);
            return Result.success();
        } catch (IOException | RuntimeException e) {
            Log.w("GALLERY-INDEX", "model download failed: " + e);
            p.edit().putBoolean("dl_running", false)
                    .putString("dl_error", "Download failed: " + e.getMessage()).apply();
            return Result.failure();
        }
    }

    /** The size the server gives for a file. */
    private static long advertisedSize(URL url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            long size = c.getContentLengthLong();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("server error " + code + " for " + name(url));
            if (size < 0) throw new IOException("no size for " + name(url));
            return size;
        } finally {
            c.disconnect();
        }
    }

    /** Downloads one file, resuming its .part file, and moves it into place. */
    private void fetch(URL url, File target, long expected, long before, SharedPreferences p) throws IOException {
        File part = new File(target.getPath() + ".part");
        long existing = part.length();
        HttpURLConnection c = open(url);
        try {
            String range = ResumePlan.rangeHeader(existing);
            if (range != null) c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            // the part no longer fits the file on the server: start it again next time
            if (code == 416) part.delete();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("server error " + code + " for " + name(url));
            boolean append = true;
            if (ResumePlan.mustRestart(code, existing)) {
                existing = 0;
                append = false;
            }
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buf = new byte[64 * 1024];
                long sinceSave = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (isStopped()) throw new IOException("stopped");
                    out.write(buf, 0, n);
                    existing += n;
                    if ((sinceSave += n) >= 512 * 1024) {
                        p.edit().putLong("dl_done", before + existing).apply();
                        sinceSave = 0;
                    }
                }
            }
        } finally {
            c.disconnect();
        }
        if (!ResumePlan.sizeOk(part.length(), expected)) {
            // a short part was cut off and resumes next time; a longer one can't be trusted
            long got = part.length();
            if (got > expected) part.delete();
            throw new IOException(name(url) + " has the wrong size (" + got + " of " + expected + " bytes)");
        }
        if (!part.renameTo(target)) throw new IOException("can't move " + part + " into place");
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }

    private static String name(URL url) {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
