/*
 * Totals where storage goes: user media sizes from one MediaStore query, and the app's rebuildable
 * data by summing files on disk. read fills every field once and text formats them into the
 * message shown by the storage-map dialog.
 */
package net.fenmeno.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Where the space goes, from cheap sources only.
 *
 * MediaStore sums for the user's own files (never clearable from here),
 * directory walks of the app's cache, database and model files for the
 * things the app can rebuild on its own.
 */
final class StorageMap {
    long photos, videos, gifs;            // bytes, media the user owns
    long photoCount, videoCount, gifCount;
    long thumbs, index, model;            // bytes, rebuildable app data

    private StorageMap() { }

    static StorageMap read(Context ctx) {
        StorageMap m = new StorageMap();
        ContentResolver cr = ctx.getContentResolver();
        String[] proj = {MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE};
        // One query over the external files table returns only images and videos; the projection
        // order fixes the column indexes used below as 0 media type, 1 MIME type, 2 size.
        try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"), proj,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null, null)) {
            while (c != null && c.moveToNext()) {
                // Negative sizes are clamped to zero so one bad row cannot shrink the total.
                long size = Math.max(0, c.getLong(2));
                String mime = c.getString(1);
                // Videos are checked first; among images, image/gif is split out and every other
                // image MIME type counts as a photo.
                if (c.getInt(0) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    m.videos += size; m.videoCount++;
                } else if ("image/gif".equals(mime)) {
                    m.gifs += size; m.gifCount++;
                } else {
                    m.photos += size; m.photoCount++;
                }
            }
        } catch (RuntimeException ignored) {
        }
        m.thumbs = size(new File(ctx.getCacheDir(), "image_manager_disk_cache"));
        // The database's -wal file is added because SQLite write-ahead logging keeps recent
        // changes there until checkpoint.
        m.index = size(ctx.getDatabasePath("smart.db")) + size(new File(ctx.getDatabasePath("smart.db").getPath() + "-wal"));
        m.model = size(ModelState.dir(ctx));
        return m;
    }

    /**
     * Missing paths and null count as zero; directories are summed recursively, and a directory
     * whose listing returns null adds nothing.
     */
    static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += size(k);
        return s;
    }

    String text() {
        return "Your photos and videos (never touched here):"
                + "\n  Photos: " + photoCount + " · " + Fmt.size(photos)
                + "\n  Videos: " + videoCount + " · " + Fmt.size(videos)
                + "\n  GIFs: " + gifCount + " · " + Fmt.size(gifs)
                + "\n\nP-Gallery's own data (can be rebuilt):"
                + "\n  Thumbnail cache: " + Fmt.size(thumbs)
                + "\n  Search index (tags, found text, EXIF): " + Fmt.size(index)
                + "\n  Search model: " + Fmt.size(model)
                + "\n\nClearing the search index keeps your own tag corrections.";
    }
}
