/*
 * Keeps one SQLite database that holds, per media id, a stored embedding with its model tags, OCR
 * text in a full-text table, parsed exif values, and user tag fixes in a table of their own.
 * isFresh and exifFresh compare a stored date_modified with the caller's, so a caller can skip
 * files already processed at that version, and put, putOcr and putExif write the results. The emb
 * row is shared by the embedding and the OCR flag, so writers update it in place rather than
 * replacing it. Readers pull whole tables into maps. All instance methods lock the one shared
 * instance, and loadAll does so one page at a time.
 */
package net.fenmeno.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class EmbedStore extends SQLiteOpenHelper {
    /**
     * Stored on every embedded row and required by isFresh, so changing this value makes isFresh
     * false for every existing row.
     */
    static final String MODEL = "tinyclip-40m-32";
    private static EmbedStore instance;

    /**
     * Lazily creates the one helper from the application context, so holding it does not keep an
     * activity alive; synchronized so two threads cannot create two helpers on the same file.
     */
    static synchronized EmbedStore get(Context context) {
        if (instance == null)
            instance = new EmbedStore(context.getApplicationContext());
        return instance;
    }

    private EmbedStore(Context context) {
        // Schema version 2; onUpgrade brings version-1 files up by adding only the tagfix table.
        super(context, "smart.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // ocr_done lives in emb, so putOcr may create an emb row with no vector, and every reader
        // of vectors filters on vec IS NOT NULL.
        database.execSQL("CREATE TABLE emb(media_id INTEGER PRIMARY KEY,"
                + " date_modified INTEGER, model TEXT, vec BLOB, tags TEXT,"
                + " ocr_done INTEGER DEFAULT 0)");
        // OCR text, full-text searchable.
        database.execSQL("CREATE VIRTUAL TABLE ocr USING fts4(media_id, text)");
        // date_modified lets exifFresh skip unchanged files; text holds the lowercase blob from
        // ExifData.searchText.
        database.execSQL("CREATE TABLE exif(media_id INTEGER PRIMARY KEY,"
                + " date_modified INTEGER, taken INTEGER, lat REAL, lon REAL,"
                + " make TEXT, model TEXT, lens TEXT, width INTEGER,"
                + " height INTEGER, text TEXT)");
        // IF NOT EXISTS lets the same statement run from both onCreate and onUpgrade without
        // failing on an existing table.
        createFix(database);
    }

    // Tag fixes live apart from emb, so a full index rebuild never touches them.
    private static void createFix(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS tagfix(media_id INTEGER,"
                + " tag TEXT, kind TEXT, at INTEGER, PRIMARY KEY(media_id, tag))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version-1 file already has emb, ocr and exif, so only tagfix is added and existing
        // rows are kept.
        if (oldVersion < 2)
            createFix(database);
    }

    /** Stores an embedding plus its tags. */
    synchronized void put(long id, long dateModified, float[] vec, List<String> tags) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("media_id", id);
        row.put("date_modified", dateModified);
        row.put("model", MODEL);
        row.put("vec", Vec.toBlob(Vec.normalize(vec)));
        // An empty tag list is stored as an empty string, which tagsAll skips and aiTags turns
        // into an empty list.
        row.put("tags", join(tags));
        // Update first and insert only when no row matched: this keeps ocr_done of an existing
        // row, which an insert-or-replace would reset to 0, and fills the placeholder row putOcr
        // may have made.
        if (db.update("emb", row, "media_id=?",
                new String[]{String.valueOf(id)}) == 0)
            db.insert("emb", null, row);
    }

    /** True when a current embedding exists for this exact file version. */
    synchronized boolean isFresh(long id, long dateModified) {
        // All four conditions must hold, so a putOcr placeholder (empty model), a row cleared by
        // markForReindex (vec NULL), a row from another MODEL or one with a different
        // date_modified all count as stale.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM emb WHERE media_id=? AND date_modified=?"
                        + " AND model=? AND vec IS NOT NULL",
                new String[]{String.valueOf(id), String.valueOf(dateModified), MODEL})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Loads the whole index into memory, streamed in pages with a guard on
     * blob size. A row whose blob has the wrong size is skipped here and
     * marked so the background job re-indexes it.
     */
    Map<Long, float[]> loadAll() {
        Map<Long, float[]> out = new HashMap<>();
        List<Long> bad = new ArrayList<>();
        // Computed once before paging, so every page is checked against the same length.
        int expectedBlob = vecBytes();
        // Keyset paging: each page starts after the last id seen, so rows changing between pages
        // do not shift later pages by position.
        long cursorLast = Long.MIN_VALUE;
        int fetched;
        // A page shorter than PAGE ends the loop; with exactly 1000 vector rows the pages hold
        // 500, 500, then 0.
        do {
            // The lock is held per page rather than for the whole load, so writers can run between
            // pages.
            synchronized (this) {
                fetched = 0;
                try (Cursor cursor = getReadableDatabase().rawQuery(
                        "SELECT media_id, vec FROM emb WHERE vec IS NOT NULL"
                                + " AND media_id>? ORDER BY media_id LIMIT "
                                + PAGE, new String[]{String.valueOf(cursorLast)})) {
                    while (cursor.moveToNext()) {
                        fetched++;
                        // cursorLast advances for bad rows too, so a bad row never stalls the
                        // paging.
                        long id = cursorLast = cursor.getLong(0);
                        byte[] blob = cursor.getBlob(1);
                        if (Vec.valid(blob, expectedBlob))
                            out.put(id, Vec.fromBlob(blob));
                        else
                            bad.add(id);
                    }
                }
            }
        } while (fetched >= PAGE);
        // Bad ids are repaired after all pages are read, in one transaction of their own.
        if (!bad.isEmpty())
            markForReindex(bad);
        return out;
    }

    /**
     * Rows per page in loadAll, and also the count that decides whether another page is fetched.
     */
    private static final int PAGE = 500;

    /** Most common blob length; anything else is suspect. */
    synchronized int vecBytes() {
        // Groups non-null vectors by byte length and picks the largest group: with 900 rows of
        // 2048 bytes and 3 rows of 1024 it returns 2048. Ties go to whichever group SQLite returns
        // first, and no vectors at all gives 0.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT length(vec), COUNT(*) FROM emb WHERE vec IS NOT NULL"
                        + " GROUP BY 1 ORDER BY 2 DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Drops bad vectors so the background indexer re-embeds them. */
    synchronized void markForReindex(List<Long> ids) {
        // Clearing only vec keeps the row, its tags and ocr_done; the row then fails isFresh and
        // is skipped by loadAll and count.
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole batch gives one commit instead of one per id.
        db.beginTransaction();
        try {
            for (long id : ids)
                db.execSQL("UPDATE emb SET vec=NULL WHERE media_id=?", new Object[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.w("GALLERY-INDEX", "repaired " + ids.size()
                + " bad index entries; they will be re-indexed");
    }

    /** id to csv tags. */
    synchronized Map<Long, String> tagsAll() {
        Map<Long, String> out = new HashMap<>();
        // tags<>'' also drops rows whose tags are NULL, since a comparison with NULL is never
        // true, and putOcr placeholders drop out through their empty tags.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, tags FROM emb WHERE tags<>''", null)) {
            while (cursor.moveToNext())
                out.put(cursor.getLong(0), cursor.getString(1));
        }
        return out;
    }

    // ---- user tag fixes ----------------------------------------------------

    /** Stores a tag fix of the given kind, replacing any earlier one for the tag. */
    synchronized void setFix(long id, String tag, String kind) {
        // The cleaned tag is the key, so clearFix cleans the same way to hit it; a tag that cleans
        // to empty is dropped without a write.
        String clean = TagFix.clean(tag);
        if (clean.isEmpty())
            return;
        ContentValues row = new ContentValues();
        row.put("media_id", id);
        row.put("tag", clean);
        row.put("kind", kind);
        row.put("at", System.currentTimeMillis());
        // REPLACE on the (media_id, tag) key swaps the kind and resets at, so a fix that is set
        // again moves to the end of fixesFor's order.
        getWritableDatabase().insertWithOnConflict("tagfix", null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops the fix, returning the tag to the model's opinion. */
    synchronized void clearFix(long id, String tag) {
        // Deleting a fix that does not exist changes nothing.
        getWritableDatabase().delete("tagfix", "media_id=? AND tag=?",
                new String[]{String.valueOf(id), TagFix.clean(tag)});
    }

    /** Applies many tag changes in one transaction; a null kind clears the fix. */
    synchronized void applyBulk(List<BulkTags.Change> changes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // setFix and clearFix fetch the same writable database and re-enter this object's
            // lock, so they run inside this transaction and one exception rolls back the whole
            // batch.
            for (BulkTags.Change change : changes)
                for (Map.Entry<String, String> one : change.set.entrySet()) {
                    // A null kind means clear; any other value is stored as given.
                    if (one.getValue() == null)
                        clearFix(change.id, one.getKey());
                    else
                        setFix(change.id, one.getKey(), one.getValue());
                }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces each photo's fix set wholesale: the photo's fixes are cleared
     * first and then written back exactly as given.
     */
    synchronized void restoreFixes(Map<Long, Map<String, String>> backup) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Long, Map<String, String>> photo : backup.entrySet()) {
                // Deleting first means a photo mapped to an empty map ends with no fixes; photos
                // missing from the backup are left as they are.
                db.delete("tagfix", "media_id=?", new String[]{String.valueOf(photo.getKey())});
                // setFix stamps each restored fix with the current time, so the original
                // timestamps are not kept and the new order follows the backup map's iteration.
                for (Map.Entry<String, String> fix : photo.getValue().entrySet())
                    setFix(photo.getKey(), fix.getKey(), fix.getValue());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The fix set of one photo, tag to kind, oldest first. */
    synchronized Map<String, String> fixesFor(long id) {
        // LinkedHashMap keeps the query's at order; each tag appears once because (media_id, tag)
        // is the key.
        Map<String, String> out = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT tag, kind FROM tagfix WHERE media_id=? ORDER BY at",
                new String[]{String.valueOf(id)})) {
            while (cursor.moveToNext())
                out.put(cursor.getString(0), cursor.getString(1));
        }
        return out;
    }

    /** media id to (tag, kind). */
    synchronized Map<Long, Map<String, String>> fixesAll() {
        // Rows arrive in global at order, so each photo's inner map is oldest first; the outer
        // HashMap has no order.
        Map<Long, Map<String, String>> out = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, tag, kind FROM tagfix ORDER BY at", null)) {
            while (cursor.moveToNext()) {
                Map<String, String> photo = out.get(cursor.getLong(0));
                if (photo == null) {
                    photo = new LinkedHashMap<>();
                    out.put(cursor.getLong(0), photo);
                }
                photo.put(cursor.getString(1), cursor.getString(2));
            }
        }
        return out;
    }

    /** One row per fix, with its timestamp. */
    synchronized List<Object[]> fixRows() {
        // Each array is {Long media_id, String tag, String kind, Long at}, sorted by photo, then
        // time.
        List<Object[]> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, tag, kind, at FROM tagfix ORDER BY media_id, at",
                null)) {
            while (cursor.moveToNext())
                out.add(new Object[]{cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3)});
        }
        return out;
    }

    /** How many fixes exist. */
    synchronized int fixCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM tagfix", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** What the model itself decided, before any fix. */
    synchronized List<String> aiTags(long id) {
        // Reads emb only, so tag fixes never show here.
        List<String> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT tags FROM emb WHERE media_id=?", new String[]{String.valueOf(id)})) {
            // A missing row or NULL tags gives an empty list, and empty pieces of the split are
            // skipped, so the "" stored for no tags also yields nothing.
            if (!cursor.moveToFirst() || cursor.getString(0) == null)
                return out;
            for (String tag : cursor.getString(0).split(","))
                if (!tag.isEmpty())
                    out.add(tag);
        }
        return out;
    }

    synchronized int count() {
        // Counts only rows with a vector, leaving out putOcr placeholders and rows awaiting
        // re-index.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM emb WHERE vec IS NOT NULL", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Removes embeddings for files that no longer exist. */
    synchronized void deleteMissing(Set<Long> present) {
        SQLiteDatabase db = getWritableDatabase();
        // Ids are gathered from both emb and exif, since either can hold a photo the other lacks;
        // an empty present set marks every row as gone.
        Set<Long> gone = new HashSet<>();
        for (String table : new String[]{"emb", "exif"})
            try (Cursor cursor = db.rawQuery("SELECT media_id FROM " + table, null)) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    if (!present.contains(id))
                        gone.add(id);
                }
            }
        // Nothing gone means no transaction is opened.
        if (gone.isEmpty())
            return;
        db.beginTransaction();
        try {
            // Each gone id leaves emb, exif and ocr in the same transaction; tagfix is not touched
            // here.
            for (long id : gone) {
                String[] where = new String[]{String.valueOf(id)};
                db.delete("emb", "media_id=?", where);
                db.delete("exif", "media_id=?", where);
                db.delete("ocr", "media_id=?", where);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores OCR text, replacing any earlier text for the photo. */
    synchronized void putOcr(long id, String text) {
        SQLiteDatabase db = getWritableDatabase();
        String[] key = new String[]{String.valueOf(id)};
        db.beginTransaction();
        try {
            // Delete then insert is how the text is replaced, since the ocr table has no unique
            // key on media_id.
            db.delete("ocr", "media_id=?", key);
            // Null or blank text leaves no ocr row, yet the photo is still flagged below.
            if (text != null && !text.trim().isEmpty()) {
                ContentValues row = new ContentValues();
                row.put("media_id", id);
                row.put("text", text);
                db.insert("ocr", null, row);
            }
            // marked either way, text found or not
            ContentValues flag = new ContentValues();
            flag.put("ocr_done", 1);
            // With no emb row yet, a placeholder gets date_modified 0, an empty model and no vec,
            // so isFresh stays false and a later put fills it by update while keeping ocr_done.
            if (db.update("emb", flag, "media_id=?", key) == 0) {
                ContentValues row = new ContentValues();
                row.put("media_id", id);
                row.put("date_modified", 0);
                row.put("model", "");
                row.put("tags", "");
                row.put("ocr_done", 1);
                db.insert("emb", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** True once a photo has gone through OCR, found text or not. */
    synchronized boolean ocrDone(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT ocr_done FROM emb WHERE media_id=?",
                new String[]{String.valueOf(id)})) {
            // A missing row counts as not done.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /** Empties the index, leaving the database file itself in place. */
    synchronized void clearIndex() {
        // Either all three tables are emptied or none is.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("emb", null, null);
            db.delete("ocr", null, null);
            db.delete("exif", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Forgets which photos were scanned, so the next run sweeps them again. */
    synchronized void clearOcr() {
        // Resetting the flag on every emb row, rather than deleting rows, keeps embeddings and
        // tags.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("ocr", null, null);
            ContentValues flag = new ContentValues();
            flag.put("ocr_done", 0);
            db.update("emb", flag, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Photos whose caption matches, by full-text search. */
    synchronized Set<Long> ocrMatch(String query) {
        Set<Long> out = new HashSet<>();
        String match = ftsQuery(query);
        // A query with no letters or digits gives an empty term string and returns no matches
        // without touching the database.
        if (match.isEmpty())
            return out;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id FROM ocr WHERE ocr MATCH ?", new String[]{match})) {
            while (cursor.moveToNext())
                out.add(cursor.getLong(0));
        } catch (RuntimeException ignored) {
            // a malformed query searches nothing rather than crashing the screen
        }
        return out;
    }

    /** Lowercase words joined by spaces, the last one as a prefix term. */
    static String ftsQuery(String query) {
        if (query == null)
            return "";
        StringBuilder out = new StringBuilder();
        int words = 0;
        // Any run of characters other than letters and digits splits words, so punctuation never
        // reaches MATCH: "Café-menu, 2023!" becomes café menu 2023*.
        for (String part : query.trim().split("[^\\p{L}\\p{N}]+"))
            if (!part.isEmpty()) {
                // words++ > 0 puts a space before every word but the first; a leading separator
                // yields an empty first piece, which the isEmpty check skips.
                if (words++ > 0)
                    out.append(' ');
                out.append(part.toLowerCase(Locale.ROOT));
            }
        // The star makes the last word a prefix term, so a partly typed last word still matches
        // longer words.
        if (words > 0)
            out.append('*');
        return out.toString();
    }

    // ---- exif --------------------------------------------------------------

    /** True when this file's exif has already been read at this version. */
    synchronized boolean exifFresh(long id, long dateModified) {
        // Unlike isFresh there is no model check; only the file version matters.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM exif WHERE media_id=? AND date_modified=?",
                new String[]{String.valueOf(id), String.valueOf(dateModified)})) {
            return cursor.moveToFirst();
        }
    }

    /** Stores exif with its capture time. */
    synchronized void putExif(long id, long dateModified, ExifData exif, long taken) {
        ContentValues row = new ContentValues();
        row.put("media_id", id);
        row.put("date_modified", dateModified);
        row.put("taken", taken);
        // Without GPS, lat and lon are left out and stored as NULL; because the row is replaced
        // whole, old coordinates vanish when a new version has none.
        if (exif.hasGps()) {
            row.put("lat", exif.lat);
            row.put("lon", exif.lon);
        }
        row.put("make", exif.make);
        row.put("model", exif.model);
        row.put("lens", exif.lens);
        row.put("width", exif.width);
        row.put("height", exif.height);
        row.put("text", exif.searchText());
        getWritableDatabase().insertWithOnConflict("exif", null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Loads every geotagged photo. */
    synchronized Map<Long, double[]> placesAll() {
        Map<Long, double[]> out = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, lat, lon FROM exif"
                        + " WHERE lat IS NOT NULL AND lon IS NOT NULL", null)) {
            while (cursor.moveToNext()) {
                double lat = cursor.getDouble(1), lon = cursor.getDouble(2);
                // (0,0) means no fix, which is not a place in the gulf of guinea
                if (Math.abs(lat) > 1d / 10000 || Math.abs(lon) > 1d / 10000)
                    out.put(cursor.getLong(0), new double[]{lat, lon});
            }
        }
        return out;
    }

    /** Capture times as stored. */
    synchronized Map<Long, Long> takenAll() {
        Map<Long, Long> out = new HashMap<>();
        // taken>0 leaves out 0, which takenMillis returns for an unknown time.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, taken FROM exif WHERE taken>0", null)) {
            while (cursor.moveToNext())
                out.put(cursor.getLong(0), cursor.getLong(1));
        }
        return out;
    }

    /** id to exif search text. */
    synchronized Map<Long, String> exifTextAll() {
        Map<Long, String> out = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, text FROM exif WHERE text<>''", null)) {
            while (cursor.moveToNext())
                out.put(cursor.getLong(0), cursor.getString(1));
        }
        return out;
    }

    /** Exif details as text lines. */
    synchronized String exifInfo(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT make, model, lens, lat, lon FROM exif WHERE media_id=?",
                new String[]{String.valueOf(id)})) {
            if (!cursor.moveToFirst())
                return "";
            // Only the columns infoLines prints are loaded; lat and lon stay NaN when either is
            // NULL, so no Location line appears.
            ExifData exif = new ExifData();
            exif.make = cursor.getString(0);
            exif.model = cursor.getString(1);
            exif.lens = cursor.getString(2);
            if (!cursor.isNull(3) && !cursor.isNull(4)) {
                exif.lat = cursor.getDouble(3);
                exif.lon = cursor.getDouble(4);
            }
            return exif.infoLines();
        }
    }

    /**
     * Joins with commas, so aiTags can split the value back; an empty list gives "".
     */
    private static String join(List<String> tags) {
        StringBuilder out = new StringBuilder();
        for (String tag : tags) {
            if (out.length() > 0)
                out.append(',');
            out.append(tag);
        }
        return out.toString();
    }
}
