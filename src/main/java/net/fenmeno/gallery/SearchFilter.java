package net.fenmeno.gallery;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Filter logic for search and media types.
 */
public final class SearchFilter {

    public static final int TYPE_ALL = 0;
    public static final int TYPE_PHOTOS = 1;
    public static final int TYPE_VIDEOS = 2;
    public static final int TYPE_GIFS = 3;

    private SearchFilter() {
    }

    /**
     * Returns true when the item matches the query. Matches on filename, bucket name,
     * date text, and the item's exif text.
     *
     * @param item         the grid item to test
     * @param query        raw user input; unless it matches whole, its whitespace separated terms all need to hit
     */
    public static boolean matches(Item item, String query) {
        if (item == null) return false;
        if (query == null) return true;

        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;

        String name = lowerName(item);
        String bucket = lowerBucket(item);
        String when = dateText(item);
        String text = item.exifText == null ? "" : item.exifText;

        if (name.contains(q) || bucket.contains(q)
                || when.contains(q) || text.contains(q)) {
            return true;
        }
        for (String term : q.split("\\s+")) {
            if (term.isEmpty()) continue;
            if (!name.contains(term) && !bucket.contains(term)
                    && !when.contains(term) && !text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the item matches the given media type preset.
     *
     * @param item  the grid item
     * @param type  TYPE_ALL, TYPE_PHOTOS, TYPE_VIDEOS or TYPE_GIFS
     */
    public static boolean matchesType(Item item, int type) {
        if (item == null) return false;
        switch (type) {
            case TYPE_PHOTOS:          return item.isPhoto();
            case TYPE_VIDEOS:          return item.isVideo();
            case TYPE_GIFS:            return item.isGif();
            case TYPE_ALL:
            default:                   return true;
        }
    }

    private static String lowerName(Item item) {
        String name = item.searchName;
        if (name == null) {
            name = item.name.toLowerCase(Locale.ROOT);
            item.searchName = name;
        }
        return name;
    }

    private static String lowerBucket(Item item) {
        String bucket = item.searchBucket;
        if (bucket == null) {
            bucket = item.bucket.toLowerCase(Locale.ROOT);
            item.searchBucket = bucket;
        }
        return bucket;
    }

    private static String dateText(Item item) {
        String date = item.searchDate;
        if (date == null) {
            date = buildDateText(item.dateMillis);
            item.searchDate = date;
        }
        return date;
    }

    /** Lowercase haystack: 2024-07-15, 2024/07, july 2024, jul 2024, july jul 2024. */
    static String buildDateText(long dateMillis) {
        if (dateMillis <= 0) return "";

        LocalDate date = Instant.ofEpochMilli(dateMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();

        String monthName = Month.of(month)
                .getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                .toLowerCase(Locale.ROOT);
        String monthShort = monthName.substring(0, Math.min(3, monthName.length()));
        String monthNum = (month < 10 ? "0" : "") + month;
        String dayNum = (day < 10 ? "0" : "") + day;
        StringBuilder sb = new StringBuilder();
        // ISO: 2024-07-15
        sb.append(year).append('-').append(monthNum).append('-').append(dayNum).append(' ');
        // year/month: 2024/07
        sb.append(year).append('/').append(monthNum).append(' ');
        // spaced long form: july 2024
        sb.append(monthName).append(' ').append(year).append(' ');
        // spaced short form: jul 2024
        sb.append(monthShort).append(' ').append(year).append(' ');
        // both names: july jul 2024
        sb.append(monthName).append(' ').append(monthShort).append(' ').append(year);
        return sb.toString();
    }
}
