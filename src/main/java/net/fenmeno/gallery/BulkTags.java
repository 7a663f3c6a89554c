/*
 * Turns a bulk tag add/remove request over many photos into per-photo tag changes without touching
 * any photo. tags() parses the user's raw list. plan() compares that list with each photo's
 * effective tags from TagFix.effective and records only the tags that move. It counts adds,
 * removes and photos left alone, then builds the confirm-dialog preview text from those counts.
 */
package net.fenmeno.gallery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plan a bulk tag add/remove across many photos, as pure data.
 *
 * Each planned change maps a tag to "user" (added by the user), "reject" (ruled out),
 * or null (drop the user's override).
 */
final class BulkTags {

    private BulkTags() {}

    /** Parse a comma/semicolon separated list into clean, de-duplicated tags. */
    static List<String> tags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String t : raw.split("[,;]")) {
            String label = TagFix.clean(t);
            // Empty pieces from doubled separators or cleaning are dropped, and a tag repeated
            // after cleaning is kept once in first-seen order; null input gives an empty list.
            if (!label.isEmpty() && !out.contains(label)) out.add(label);
        }
        return out;
    }

    /** One photo's planned change. Only the tags that actually move. */
    static final class Change {
        final long id;
        final Map<String, String> set = new LinkedHashMap<>(); // tag -> "user" | "reject" | null
        Change(long id) { this.id = id; }
    }

    /** The whole plan plus a human summary for the confirm dialog. */
    static final class Plan {
        final List<Change> changes = new ArrayList<>();
        int adds;
        int removes;
        int untouched;
        String preview = "";
    }

    /**
     * @param tagsById each photo's tag list
     * @param setsById each photo's current user overrides: tag -> state
     */
    static Plan plan(List<Long> ids, Map<Long, List<String>> tagsById,
            Map<Long, Map<String, String>> setsById, List<String> adds, List<String> removes) {
        Plan plan = new Plan();
        for (long id : ids) {
            Map<String, String> sets = setsById.get(id);
            // A photo with no override map is planned against an empty one, so every tag removed
            // from it gets "reject".
            if (sets == null) sets = new LinkedHashMap<>();
            List<String> have = TagFix.effective(tagsById.get(id), sets);
            Change c = new Change(id);

            for (String tag : removes) {
                if (!have.contains(tag)) continue;
                // A tag the user added just loses its override; any other tag is rejected.
                c.set.put(tag, "user".equals(sets.get(tag)) ? null : "reject");
                plan.removes++;
            }
            // Runs after the remove pass, so a tag the photo has that is in both lists ends as
            // "user" and counts once in adds and once in removes.
            for (String tag : adds) {
                // Skip tags the photo already has, unless the remove pass just touched them.
                if (have.contains(tag) && !c.set.containsKey(tag)) continue;
                c.set.put(tag, "user");
                plan.adds++;
            }
            // A photo counts as untouched only when neither pass recorded any tag for it.
            if (c.set.isEmpty()) plan.untouched++;
            else plan.changes.add(c);
        }

        StringBuilder p = new StringBuilder();
        if (!adds.isEmpty()) {
            p.append("Adds ").append(quote(adds))
                    .append(" (").append(plan.adds).append(plan.adds == 1 ? " time" : " times")
                    .append(")\n");
        }
        if (!removes.isEmpty()) {
            p.append("Removes ").append(quote(removes))
                    .append(" (").append(plan.removes).append(plan.removes == 1 ? " time" : " times")
                    .append(")\n");
        }
        // E.g. 10 ids with 3 untouched gives "7 of 10 photos change; 3 already match.".
        p.append(plan.changes.size()).append(" of ").append(ids.size()).append(" photos change")
                .append(plan.untouched > 0 ? "; " + plan.untouched + " already match" : "")
                .append(".\nUndo puts every photo's tags back.");
        plan.preview = p.toString();
        return plan;
    }

    /**
     * Joins tags as quoted, comma-separated text, e.g. [a, b] becomes "a", "b"; an empty list
     * gives an empty string.
     */
    private static String quote(List<String> tags) {
        StringBuilder out = new StringBuilder();
        for (String t : tags) {
            if (out.length() > 0) out.append(", ");
            out.append('"').append(t).append('"');
        }
        return out.toString();
    }
}
