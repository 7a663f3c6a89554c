package net.fenmeno.gallery;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Human-friendly formatting helpers shared by the UI screens. */
final class Fmt
{
    private Fmt() {}

    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.ENGLISH);

    /** Video length as m:ss or h:mm:ss. */
    static String duration(long ms)
    {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** File size in the largest sensible unit. */
    static String size(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    /** Local date-time (or "unknown" when the photo lacked a date). */
    static String dateTime(long ms)
    {
        if (ms <= 0) return "unknown";
        return FULL.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** (year, month) bucket key for grouping; -1 when there is no date. */
    static int monthKey(long ms, ZoneId zone)
    {
        if (ms <= 0) return -1;
        LocalDate d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
        return d.getYear() * 12 + (d.getMonthValue() - 1);
    }

    /** Month-year title for section headers. */
    static String monthTitle(long ms, ZoneId zone)
    {
        if (ms <= 0) return "Unknown date";
        return MONTH.format(Instant.ofEpochMilli(ms).atZone(zone));
    }
}
