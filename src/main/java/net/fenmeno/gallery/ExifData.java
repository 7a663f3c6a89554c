/*
 * Holds one photo's exif values, with NaN marking missing coordinates and zero marking missing
 * sizes, and turns them into search text and display lines. The capture date string is parsed from
 * fixed positions into a local time, which feeds both takenMillis and partOfDay.
 */
package net.fenmeno.gallery;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

/** Useful exif metadata for one photo. */
final class ExifData {
    /**
     * NaN, not 0, marks missing coordinates, since 0 is a real latitude and longitude.
     */
    double lat = Double.NaN, lon = Double.NaN;
    String make, model, lens, dateTaken; // date and time, fields at fixed positions
    int width, height, orientation;

    boolean isEmpty() {
        return make == null && model == null && lens == null && dateTaken == null
                && Double.isNaN(lat) && width == 0 && height == 0;
    }

    boolean hasGps() {
        return !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    /** Epoch milliseconds of the capture time, or 0 when unknown. */
    long takenMillis(ZoneId zone) {
        LocalDateTime time = localTime();
        // The parsed time carries no zone, so the caller's zone decides the instant.
        return time == null ? 0 : time.atZone(zone).toInstant().toEpochMilli();
    }

    private LocalDateTime localTime() {
        // Needs at least 19 characters; separators are not checked, so "2021:07:14 18:30:05" gives
        // 2021-07-14 18:30:05.
        if (dateTaken == null || dateTaken.length() < 19)
            return null;
        try {
            // years before 1990 are treated as unknown
            int year = Integer.parseInt(dateTaken.substring(0, 4));
            int month = Integer.parseInt(dateTaken.substring(5, 7));
            int day = Integer.parseInt(dateTaken.substring(8, 10));
            int hour = Integer.parseInt(dateTaken.substring(11, 13));
            int minute = Integer.parseInt(dateTaken.substring(14, 16));
            int second = Integer.parseInt(dateTaken.substring(17, 19));
            if (year < 1990 || month < 1 || month > 12)
                return null;
            return LocalDateTime.of(year, month, day, hour, minute, second);
        } catch (RuntimeException e) {
            return null;
        }
    }

    String coordinates() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return hasGps() ? String.format(Locale.US, "%.5f, %.5f", lat, lon) : "";
    }

    /** When the shot was taken: morning, afternoon, evening or night. */
    String partOfDay() {
        LocalDateTime time = localTime();
        if (time == null)
            return "";
        int hour = time.getHour();
        // Hours 21 to 4 are night, 5 to 11 morning, 12 to 16 afternoon and 17 to 20 evening, so
        // 18:30 gives evening.
        if (hour < 5 || hour >= 21)
            return "night";
        if (hour < 12)
            return "morning";
        if (hour < 17)
            return "afternoon";
        return "evening";
    }

    /** Everything worth finding by, as one lowercase blob. */
    String searchText() {
        StringBuilder out = new StringBuilder();
        add(out, make);
        add(out, model);
        add(out, lens);
        add(out, partOfDay());
        if (hasGps())
            add(out, "gps location " + coordinates());
        if (width > 0 && height > 0)
            add(out, width + "x" + height);
        // Make Canon, model EOS R6, no lens, 18:30, no GPS and 6000 by 4000 give "canon eos r6
        // evening 6000x4000"; trim drops the last space.
        return out.toString().toLowerCase(Locale.ROOT).trim();
    }

    /** Human-friendly rows for the info panel. */
    String infoLines() {
        StringBuilder out = new StringBuilder();
        // Make and model share one line; null parts become empty, so either one alone still prints
        // without stray spaces.
        String camera = ((make == null ? "" : make) + " "
                + (model == null ? "" : model)).trim();
        if (!camera.isEmpty())
            out.append("Camera: ").append(camera).append('\n');
        if (lens != null)
            out.append("Lens: ").append(lens).append('\n');
        if (hasGps())
            out.append("Location: ").append(coordinates()).append('\n');
        return out.toString();
    }

    private static void add(StringBuilder out, String part) {
        // Null or blank parts are skipped, and each kept part gets a trailing space as separator.
        if (part != null && !part.trim().isEmpty())
            out.append(part.trim()).append(' ');
    }
}
