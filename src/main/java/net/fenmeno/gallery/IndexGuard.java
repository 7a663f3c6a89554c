package net.fenmeno.gallery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Crash-recovery helpers for the photo indexer: a photo whose processing has killed the process
 * {@link #MAX_DEATHS} times is reported as lethal so it can be skipped, and an unfinished batch can be told
 * apart from a complete one. Pure (Android-free); storage strings are built/parsed here so they're unit-testable.
 */
final class IndexGuard
{
    static final int MAX_DEATHS = 2;
    static final long FILE_TIMEOUT_MS = 45_000L;

    private IndexGuard() {}

    static String key(long id, long addedSeconds) { return id + ":" + addedSeconds; }

    /** Parse "key1=count1;key2=count2" (storage format; tolerant of malformed entries). */
    static Map<String, Integer> parseTries(String s)
    {
        Map<String, Integer> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String entry : s.split(";"))
        {
            int eq = entry.lastIndexOf('=');
            if (eq <= 0) continue;
            try { m.put(entry.substring(0, eq), Integer.parseInt(entry.substring(eq + 1))); }
            catch (NumberFormatException ignored) {}
        }
        return m;
    }

    static String formatTries(Map<String, Integer> m)
    {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet())
        {
            if (b.length() > 0) b.append(';');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    /** Count one death of {@code key}. Returns true iff this death reaches {@link #MAX_DEATHS}. Null or empty
     *  keys are ignored. */
    static boolean recordDeath(String key, Map<String, Integer> deathsByKey)
    {
        if (key == null || key.isEmpty()) return false;
        Integer existing = deathsByKey.get(key);
        int deaths = (existing == null ? 0 : existing) + 1;
        deathsByKey.put(key, deaths);
        return deaths >= MAX_DEATHS;
    }

    /** Keeps only the keys that belong to the current batch. */
    static Set<String> prune(Set<String> keys, Set<String> batchIds)
    {
        Set<String> kept = new HashSet<>();
        for (String k : keys) if (batchIds.contains(k)) kept.add(k);
        return kept;
    }

    /** Status line: indexed of total, plus the skipped count when there is one. */
    static String statusLine(int indexed, int skipped, int total)
    {
        String s = String.format(Locale.US, "%,d of %,d indexed", indexed, total);
        if (skipped > 0) s += String.format(Locale.US, ", %,d skipped (could not be read)", skipped);
        return s;
    }

    /** A batch is complete iff indexed and skipped photos account for every photo in the batch. */
    static boolean complete(int indexedCount, int skippedCount, int total)
    {
        return total <= 0 || indexedCount + skippedCount >= total;
    }
}
