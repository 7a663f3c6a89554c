/*
 * Stand-in for the phone around the app under Robolectric: what Android and its MediaProvider
 * would do and Robolectric doesn't. It puts sample media into MediaStore the way a camera app would
 * (insert, write, then the columns a media scan fills), starts the app's content providers the way
 * the system does at process start, answers permission requests as the user would, and runs the
 * main looper while the app's background work finishes.
 */
package net.fenmeno.gallery.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {
    private static final Pattern EXIF_DATE = Pattern.compile("(\\d{4}):(\\d\\d):(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)");

    private Phone() {}

    /** The sample media: -Dphotos=DIR, else stubs/photos. */
    public static File photos() {
        return new File(System.getProperty("photos", "stubs/photos"));
    }

    /**
     * Process start: the process name WorkManager checks, and the manifest's providers. Robolectric
     * keeps one class loader for many runs, so the libraries' process-wide singletons of an earlier
     * run are dropped first, as a new process would not have them.
     */
    public static void boot() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        forget(AppInitializer.class, "sInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        Glide.tearDown();
        network(false);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        try {
            Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
        } catch (IllegalStateException alreadyInitialized) {
            // ML Kit keeps its context from an earlier run in this class loader
        }
    }

    /**
     * The phone is online: a validated mobile (metered) network, or with wifi an unmetered Wi-Fi
     * network; the system's network callbacks hear of the change.
     */
    public static void network(boolean wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        Network net = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(net, caps);
    }

    /** Clears a static field, as a new process starts without it. */
    public static void forget(Class<?> owner, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Every file in the folder's sub-folders (one album each), as a camera app would save them. */
    public static List<Uri> addMedia(File folder) throws IOException {
        List<Uri> out = new ArrayList<>();
        File[] albums = folder.listFiles(File::isDirectory);
        if (albums == null) throw new IOException("no folder " + folder);
        Arrays.sort(albums);
        for (File album : albums) {
            File[] files = album.listFiles(f -> f.isFile() && mime(f) != null);
            Arrays.sort(files);
            for (File f : files) out.add(add(f, album.getName()));
        }
        return out;
    }

    /** One file into MediaStore, in the given album. */
    public static Uri add(File f, String album) throws IOException {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String mime = mime(f);
        boolean video = mime.startsWith("video/");
        ContentValues v = new ContentValues();
        v.put(MediaColumns.DISPLAY_NAME, f.getName());
        v.put(MediaColumns.MIME_TYPE, mime);
        v.put(MediaColumns.RELATIVE_PATH, "DCIM/" + album + "/");
        Uri uri = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        byte[] bytes = Files.readAllBytes(f.toPath());
        try (OutputStream out = cr.openOutputStream(uri)) {
            out.write(bytes);
        }
        // What the media scan fills in.
        ContentValues scan = new ContentValues();
        scan.put(MediaStore.Files.FileColumns.MEDIA_TYPE, video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        scan.put(MediaColumns.BUCKET_DISPLAY_NAME, album);
        scan.put(MediaColumns.SIZE, bytes.length);
        scan.put(MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
        scan.put(MediaColumns.DATE_ADDED, f.lastModified() / 1000);
        int[] size = video ? mp4Size(bytes) : imageSize(f);
        scan.put(MediaColumns.WIDTH, size[0]);
        scan.put(MediaColumns.HEIGHT, size[1]);
        if (video) scan.put(MediaColumns.DURATION, size[2]);
        long taken = exifDate(bytes);
        if (taken > 0) scan.put(MediaColumns.DATE_TAKEN, taken);
        cr.update(uri, scan, null, null);
        cr.notifyChange(uri, null);
        return uri;
    }

    /** Deletes one item, telling MediaStore's observers as the media provider does. */
    public static void remove(Uri uri) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.delete(uri, null, null);
        cr.notifyChange(uri, null);
    }

    static String mime(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        return null;
    }

    private static int[] imageSize(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return new int[]{Math.max(0, o.outWidth), Math.max(0, o.outHeight)};
    }

    /** Width, height (tkhd) and length in ms (mvhd) of an MP4 file. */
    private static int[] mp4Size(byte[] b) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int[] out = new int[3];
        int mvhd = s.indexOf("mvhd");
        if (mvhd > 0 && b[mvhd + 4] == 0) {
            long scale = u32(b, mvhd + 16), length = u32(b, mvhd + 20);
            out[2] = scale > 0 ? (int) (length * 1000 / scale) : 0;
        }
        int tkhd = s.indexOf("tkhd");
        if (tkhd > 0) {
            int end = tkhd - 4 + (int) u32(b, tkhd - 4);
            out[0] = (int) (u32(b, end - 8) >> 16);
            out[1] = (int) (u32(b, end - 4) >> 16);
        }
        return out;
    }

    private static long u32(byte[] b, int i) {
        return ((b[i] & 0xffL) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    /** The capture time the scan reads from EXIF, in ms, or 0. */
    private static long exifDate(byte[] b) {
        Matcher m = EXIF_DATE.matcher(new String(b, 0, Math.min(b.length, 64 * 1024), StandardCharsets.ISO_8859_1));
        if (!m.find()) return 0;
        return LocalDateTime.parse(m.group().replaceFirst(":", "-").replaceFirst(":", "-"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Object answered;

    /** Answers the activity's last permission request, if not answered yet, as the user would. */
    public static void answer(Activity a, boolean allow) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null || req == answered) return;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        if (allow) shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    /** Runs the main looper (its clock included) until the condition holds; false on time-out. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Runs the main looper for a while of real time. */
    public static void settle(long ms) {
        until(() -> false, ms);
    }

    /** The texts on screen, in view order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view of the given type in the tree, or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The first shown view whose text is the given one, or null. */
    public static TextView find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, File png) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
