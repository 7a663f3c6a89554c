package net.fenmeno.gallery;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small JSON sidecar for face tags that carries only the human decisions
 * (source "user" or "reject") per photo, each keyed by a content fingerprint
 * so the file can be matched to the right photo.
 *
 * Apply semantics are last-decision-wins:
 *   • add a decision you don't already have,
 *   • where you have the same tag with the same decision, nothing changes,
 *   • where you decided differently, the incoming one only wins when it is
 *     strictly newer; otherwise yours stays.
 */
final class TagSidecar {

    static final String KIND = "pgallery-tags";
    // First bytes + last bytes + exact size.
    static final int CHUNK = 64 * 1024;

    private TagSidecar() {} // static utility

    /**
     * Content fingerprint of a photo: {@code s<size>-<first 12 bytes of SHA-256 as hex>},
     * hashed over the size, the first 64KB from {@code head} and, for larger files,
     * the tail of {@code tailAt0} after skipping to {@code max(64KB, size - 64KB)}.
     */
    static String fingerprint(InputStream head, InputStream tailAt0, long size) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(Long.toString(size).getBytes("UTF-8"));
        byte[] buf = new byte[8192];
        int got; long read = 0;
        while (read < CHUNK && (got = head.read(buf, 0, (int) Math.min(buf.length, CHUNK - read))) > 0) {
            sha.update(buf, 0, got); read += got;
        }
        if (tailAt0 != null && size > CHUNK) {
            long tailStart = Math.max(CHUNK, size - CHUNK);
            long skipped = 0;
            while (skipped < tailStart) {
                long s = tailAt0.skip(tailStart - skipped);
                if (s <= 0) break; skipped += s;
            }
            while ((got = tailAt0.read(buf)) > 0) sha.update(buf, 0, got);
        }
        StringBuilder sb = new StringBuilder("s").append(size).append('-');
        byte[] digest = sha.digest();
        for (int i = 0; i < 12; i++) sb.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        return sb.toString();
    }

    // ── export ───────────────────────────────────────────────────────────
    /** One human tag decision to carry. */
    static final class Fix {
        final String tag, kind; final long at;
        Fix(String t, String k, long a) { tag = t; kind = k; at = a; }
    }

    /** One photo's worth of decisions + the facts needed to name & order it. */
    static final class Entry {
        final String key, name; final long size, taken; final List<Fix> fixes = new ArrayList<>();
        Entry(String key, String name, long size, long taken) {
            this.key = key; this.name = name; this.size = size; this.taken = taken;
        }
    }

    static String toJson(List<Entry> entries, long exported) {
        StringBuilder o = new StringBuilder(1024 + entries.size() * 256);
        o.append("{\"kind\":\"").append(KIND).append("\",\"v\":1,\"exported\":").append(exported)
         .append(",\"photos\":[");
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i); if (i > 0) o.append(',');
            o.append("{\"key\":").append(jstr(e.key))
             .append(",\"name\":").append(jstr(e.name))
             .append(",\"size\":").append(e.size)
             .append(",\"taken\":").append(e.taken)
             .append(",\"tags\":[");
            for (int j = 0; j < e.fixes.size(); j++) {
                Fix f = e.fixes.get(j); if (j > 0) o.append(',');
                o.append("{\"tag\":").append(jstr(f.tag))
                 .append(",\"kind\":").append(jstr(f.kind))
                 .append(",\"at\":").append(f.at).append('}');
            }
            o.append("]}");
        }
        return o.append("]}").toString();
    }

    // ── import / preview ──
    /** What a merge would do — filled by {@link #plan}, also used for the preview. */
    static final class Result {
        int added;     // new corrections to apply
        int newerWon;  // you had the tag, the incoming one is newer
        int olderKept; // you had the tag, but not older than the incoming — yours wins
        int same;      // you had the identical decision — nothing to do
        int notFound;  // not among your photos
        final List<String> missing = new ArrayList<>(); // names, for the report
        final List<Object[]> apply = new ArrayList<>(); // {photo_id, tag, kind}
        String summary = "";
    }

    /**
     * @param photos   key → photo id
     * @param existing id → (tag → [kind, at]) — the corrections you already have
     */
    static Result plan(List<Entry> entries, Map<String, Long> photos,
                       Map<Long, Map<String, Object[]>> existing) {
        Result r = new Result();
        for (Entry e : entries) {
            Long id = photos.get(e.key);
            if (id == null) {
                r.notFound++;
                if (r.missing.size() < 20) r.missing.add(e.name != null && !e.name.isEmpty() ? e.name : e.key);
                continue;
            }
            Map<String, Object[]> have = existing.get(id);
            if (have == null) have = new HashMap<>();
            for (Fix f : e.fixes) {
                Object[] cur = have.get(f.tag);
                if (cur == null) {                       // you don't have it → apply
                    r.added++; r.apply.add(new Object[]{ id, f.tag, f.kind });
                } else if (f.kind.equals(cur[0])) {      // same decision → nothing to do
                    r.same++;
                } else if (f.at > ((Number) cur[1]).longValue()) { // incoming is newer → it wins
                    r.newerWon++; r.apply.add(new Object[]{ id, f.tag, f.kind });
                } else {                                 // yours is newer → you keep it
                    r.olderKept++;
                }
            }
        }
        StringBuilder s = new StringBuilder();
        s.append(r.added).append(r.added == 1 ? " correction" : " corrections").append(" to add");
        if (r.newerWon > 0) s.append(", ").append(r.newerWon).append(" newer than yours (they win)");
        if (r.olderKept > 0) s.append(", ").append(r.olderKept).append(" older than yours (yours stay)");
        if (r.same > 0) s.append(", ").append(r.same).append(" already the same");
        if (r.notFound > 0) {
            s.append(".\n").append(r.notFound).append(r.notFound == 1 ? " photo isn't" : " photos aren't")
             .append(" on this phone");
            if (!r.missing.isEmpty()) {
                s.append(": ").append(String.join(", ", r.missing.subList(0, Math.min(5, r.missing.size()))));
                if (r.notFound > 5) s.append("…");
            }
        }
        s.append('.');
        r.summary = s.toString();
        return r;
    }

    private static String jstr(String v) {
        if (v == null) return "\"\"";
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    private static String asStr(Object o) { return o instanceof String ? (String) o : ""; }
    private static long asLong(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0L; }

    /** Parse the sidecar back into entries, skipping anything malformed. */
    static List<Entry> parse(String json) {
        Map<String, Object> root = null;
        try { root = asMap(MiniJson.parse(json)); } catch (RuntimeException ignored) {}
        if (root == null || !KIND.equals(asStr(root.get("kind")))) {
            throw new IllegalArgumentException("This isn't a P-Gallery tags file.");
        }
        List<Entry> out = new ArrayList<>();
        for (Object po : asList(root.get("photos"))) {
            Map<String, Object> p = asMap(po); if (p == null) continue;
            Entry e = new Entry(asStr(p.get("key")), asStr(p.get("name")), asLong(p.get("size")), asLong(p.get("taken")));
            for (Object to : asList(p.get("tags"))) {
                Map<String, Object> t = asMap(to); if (t == null) continue;
                String tag = TagFix.clean(asStr(t.get("tag")));
                String kind = asStr(t.get("kind"));
                if (!tag.isEmpty() && ("user".equals(kind) || "reject".equals(kind)))
                    e.fixes.add(new Fix(tag, kind, asLong(t.get("at"))));
            }
            if (!e.key.isEmpty() && !e.fixes.isEmpty()) out.add(e);
        }
        return out;
    }

    /** Group an existing-tag snapshot (rows: photo_id, tag, source, at) → id → (tag → [source, at]). */
    static Map<Long, Map<String, Object[]>> group(List<Object[]> rows) {
        Map<Long, Map<String, Object[]>> g = new HashMap<>();
        for (Object[] r : rows) {
            long id = (Long) r[0];
            Map<String, Object[]> m = g.get(id);
            if (m == null) { m = new LinkedHashMap<>(); g.put(id, m); }
            m.put((String) r[1], new Object[]{ r[2], r[3] });
        }
        return g;
    }
}
