/*
 * Turns text queries into embeddings and holds a per-generation snapshot of stored vectors and
 * effective tags for searching. Query embeddings are kept in a 64-entry LRU keyed by the trimmed,
 * lower-cased query, so repeated searches skip the text model. snapshot rebuilds only when the
 * idx_gen preference differs from the generation it last loaded, which SmartPanel bumps after
 * clearing the index. Both the LRU and the snapshot are guarded by this object's lock.
 */
package net.fenmeno.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The query side of smart search: keeps an LRU of recent query embeddings and
 * builds snapshots of the stored vectors, tags and prompts.
 */
final class SmartSearch {

    private final Context ctx;
    private Snapshot snap; // reloaded when idx_gen changes
    private long snapGen = -1;
    /**
     * The third constructor argument true orders entries by access, so a get refreshes a query and
     * the entry removed once the map exceeds 64 is always the least recently used one.
     */
    private final LinkedHashMap<String, float[]> lru = new LinkedHashMap<String, float[]>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, float[]> e) { return size() > 64; }
    };

    SmartSearch(Context c) { ctx = c.getApplicationContext(); }

    /** A cached query embedding, or null if this query was never embedded. */
    synchronized float[] cachedEmbed(String query) { return lru.get(query.trim().toLowerCase(Locale.ROOT)); }

    /** Embeds a query; runs the text tower on a miss, so off the UI thread. */
    float[] embed(String query) {
        // Normalising first means "  Cats " and "cats" share one cache entry; cachedEmbed
        // normalises again, which leaves q unchanged.
        String q = query.trim().toLowerCase(Locale.ROOT);
        float[] hit = cachedEmbed(q);
        if (hit != null) return hit;
        try {
            // The model runs outside the lock, so other threads can read the cache meanwhile; two
            // threads missing on the same query may both embed it, and the later put wins.
            float[] v = ClipEngine.get(ctx).embedText(q);
            synchronized (this) { lru.put(q, v); }
            return v;
        } catch (Exception | LinkageError e) {
            // Any Exception or LinkageError turns into null, so callers must treat null as no
            // embedding rather than expect a throw.
            return null;
        }
    }

    /** Current vectors, tags, prompts and common tags; cheap when not stale. */
    synchronized Snapshot snapshot() {
        SharedPreferences p = ModelState.prefs(ctx);
        long gen = p.getLong("idx_gen", 0);
        // Staleness is decided by idx_gen alone; a store change that does not bump it keeps
        // returning the old snapshot.
        if (snap != null && gen == snapGen) return snap;

        EmbedStore store = EmbedStore.get(ctx);
        Map<Long, float[]> vecs = store.loadAll();
        Map<Long, List<String>> tags = new HashMap<>();
        Map<String, Integer> freq = new HashMap<>();
        // Overlay the user's tag corrections on the stored tags.
        Map<Long, Map<String, String>> fixes = store.fixesAll();
        Map<Long, List<String>> userByImage = new HashMap<>();
        Map<Long, List<String>> rejectedByImage = new HashMap<>();
        Set<Long> ids = new HashSet<>(fixes.keySet());
        Map<Long, String> raw = store.tagsAll();
        // The union covers images with stored tags, with corrections, or with both, so a photo
        // tagged only by the user still appears.
        ids.addAll(raw.keySet());
        for (Long id : ids) {
            List<String> orig = new ArrayList<>();
            String r = raw.get(id);
            if (r != null)
                for (String s : r.split(","))
                    if (!s.isEmpty()) orig.add(s);
            Map<String, String> fx = fixes.get(id);
            List<String> t = TagFix.effective(orig, fx);
            for (String s : t) freq.put(s, freq.containsKey(s) ? freq.get(s) + 1 : 1);
            if (!t.isEmpty()) tags.put(id, t);
            List<String> rej = TagFix.rejected(fx);
            if (!rej.isEmpty()) rejectedByImage.put(id, rej);
            List<String> u = TagFix.user(fx);
            if (!u.isEmpty()) userByImage.put(id, u);
        }
        List<Map.Entry<String, Integer>> fl = new ArrayList<>(freq.entrySet());
        // Sorted by descending count and cut to eight; ties fall in HashMap iteration order, so
        // which of two equal tags makes the list is not fixed.
        Collections.sort(fl, (x, y) -> y.getValue() - x.getValue());
        List<String> common = new ArrayList<>();
        for (int i = 0; i < fl.size() && i < 8; i++) common.add(fl.get(i).getKey());
        Map<String, List<String>> prompts = new HashMap<>();
        try {
            TagEngine te = ClipEngine.get(ctx).tags();
            if (te != null) prompts = te.prompts();
        } catch (IOException | RuntimeException ignored) { }
        snap = new Snapshot(vecs, tags, prompts, common, rejectedByImage);
        snap.userTags.putAll(userByImage);
        // The generation is recorded only after everything loaded; if a load throws, snapGen keeps
        // its old value and the next call tries again.
        snapGen = gen;
        return snap;
    }

    /** Vectors, tags and prompts cached together for one index generation. */
    static final class Snapshot {
        final Map<Long, float[]> vecs;
        final Map<Long, List<String>> tags;
        /** Tags the user added. */
        final Map<Long, List<String>> userTags = new HashMap<>();
        /** Tags the user removed. */
        final Map<Long, List<String>> rejected;
        final Map<String, List<String>> prompts;
        final List<String> commonTags;
        Snapshot(Map<Long, float[]> v, Map<Long, List<String>> t,
                 Map<String, List<String>> pr, List<String> ct) {
            // This form starts with an empty rejected map, so callers without corrections never
            // meet a null there.
            this(v, t, pr, ct, new HashMap<>());
        }
        Snapshot(Map<Long, float[]> v, Map<Long, List<String>> t,
                 Map<String, List<String>> pr, List<String> ct,
                 Map<Long, List<String>> rej) {
            vecs = v; tags = t; prompts = pr; commonTags = ct; rejected = rej;
        }
    }
}
