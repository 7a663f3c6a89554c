package net.fenmeno.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads every image and video of the external volume from MediaStore, newest first. */
final class MediaLoader {
    private MediaLoader() {}

    private static final String[] PROJECTION = {FileColumns._ID, FileColumns.MEDIA_TYPE,
            FileColumns.MIME_TYPE, FileColumns.DISPLAY_NAME, FileColumns.BUCKET_DISPLAY_NAME,
            FileColumns.DATE_TAKEN, FileColumns.DATE_MODIFIED, FileColumns.SIZE,
            FileColumns.DURATION, FileColumns.WIDTH, FileColumns.HEIGHT};

    /**
     * @param taken EXIF capture times by id (may be null); they win over MediaStore's dates.
     * @throws RuntimeException when MediaStore can't be queried
     */
    static List<Item> load(ContentResolver cr, Map<Long, Long> taken) {
        List<Item> out = new ArrayList<>();
        String where = FileColumns.MEDIA_TYPE + "=? OR " + FileColumns.MEDIA_TYPE + "=?";
        String[] args = {String.valueOf(FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(FileColumns.MEDIA_TYPE_VIDEO)};
        try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"), PROJECTION,
                where, args, null)) {
            if (c == null) return out;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                boolean video = c.getInt(1) == FileColumns.MEDIA_TYPE_VIDEO;
                Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Long exif = taken == null ? null : taken.get(id);
                long date = exif != null ? exif : c.getLong(5) > 0 ? c.getLong(5) : c.getLong(6) * 1000;
                out.add(new Item(id, ContentUris.withAppendedId(base, id).toString(),
                        c.getString(2), c.getString(3), c.getString(4), date, c.getLong(7),
                        c.getLong(8), c.getInt(9), c.getInt(10)));
            }
        }
        // The grid groups consecutive months, so the list is newest first.
        out.sort((a, b) -> Long.compare(b.dateMillis, a.dateMillis));
        return out;
    }
}
