package net.fenmeno.gallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The user's tag corrections over the model's tags, as pure data. A fix is
 * "user" (the owner added the tag) or "reject" (the owner ruled it out).
 */
final class TagFix {
    static final String USER = "user";
    static final String REJECT = "reject";

    private TagFix() {}

    /** The one normal form of a tag: trimmed, lower case, inner white space collapsed. */
    static String clean(String tag) {
        if (tag == null) return "";
        return tag.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** The model's tags less the rejected ones, then the user's own tags, in order. */
    static List<String> effective(List<String> ai, Map<String, ?> fixes) {
        List<String> out = new ArrayList<>();
        List<String> rejected = rejected(fixes);
        if (ai != null)
            for (String tag : ai)
                if (!rejected.contains(tag)) out.add(tag);
        for (String tag : user(fixes))
            if (!out.contains(tag)) out.add(tag);
        return out;
    }

    /** The tags fixed "reject", in the map's order. */
    static List<String> rejected(Map<String, ?> fixes) {
        return ofKind(fixes, REJECT);
    }

    /** The tags fixed "user", in the map's order. */
    static List<String> user(Map<String, ?> fixes) {
        return ofKind(fixes, USER);
    }

    private static List<String> ofKind(Map<String, ?> fixes, String kind) {
        List<String> out = new ArrayList<>();
        if (fixes == null) return out;
        for (Map.Entry<String, ?> fix : fixes.entrySet())
            if (kind.equals(fix.getValue())) out.add(fix.getKey());
        return out;
    }
}
