package net.fenmeno.gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure (Android-free) hybrid ranking for the semantic search: combines image-vector similarity with
 * tag, OCR-text and filename matches.
 *
 * <p><b>Negation / rejection</b>: each photo keeps a list of rejected words. Such a photo must not surface
 * on the strength of its image vector when one of those rejected words is queried. The rejected words are
 * used only as negative signals:</p>
 * <ul>
 *   <li>a rejected query match is suppressed when there is no independent signal
 *       (no filename hit, no OCR hit, and no matching user tag);</li>
 *   <li>a match on a <b>user-tag</b> is the explicit owner verdict and is left untouched by the rejected words;</li>
 *   <li>otherwise (filename or OCR hit) the photo stays, but its vector similarity no longer counts toward the score.</li>
 * </ul>
 */
final class HybridRanker
{
    static final float SEMANTIC_MIN = 0.22f;
    static final float TEXT_BONUS = 0.20f;
    static final float TAG_BONUS = 0.05f;
    static final float USER_TAG_BONUS = 0.15f;
    static final float NAME_BONUS = 0.15f;

    /** One ranking candidate. {@code vec} may be null (photos without an embedding are only filename-/tag-rankable). */
    static final class Cand
    {
        final long id;
        final String name;
        /** Extra searchable text; empty if none. */
        final String extra;
        final long dateMs;
        final float[] vec;
        /** Keywords proposed for the photo. */
        final List<String> tags;
        /** Words the photo's text explicitly rejected (negation). If the query looks for one, drop it unless a positive signal saves it. */
        List<String> rejected = new ArrayList<>();
        /** Tags the owner verified/added by hand — the rejected-guard never drops these. */
        List<String> userTags = new ArrayList<>();
        /** Whether text read on the photo matched the query. */
        final boolean ocrHit;

        Cand(long id, String name, long dateMs, float[] vec, List<String> tags, boolean ocrHit)
        {
            this(id, name, dateMs, vec, tags, ocrHit, "");
        }

        Cand(long id, String name, long dateMs, float[] vec, List<String> tags, boolean ocrHit, String extra)
        {
            this.id = id;
            this.name = name == null ? "" : name;
            this.extra = extra == null ? "" : extra;
            this.dateMs = dateMs;
            this.vec = vec;
            this.tags = tags == null ? new ArrayList<String>() : tags;
            this.ocrHit = ocrHit;
        }
    }

    /** One ranked result plus which positive signals matched and the winning tag. */
    static final class Hit
    {
        final long id;
        final float score;
        /** The query terms were confirmed by OCR-read on-photo text. */
        final boolean byText;
        /** The query matched one of the photo's tags. */
        final boolean byTag;
        /** The query or all of its words matched the name, the date text or the extra text. */
        final boolean byName;
        /** The tag that matched — null when no tag matched. */
        final String tag;
        final long dateMs;

        Hit(long id, float score, boolean byText, boolean byTag, boolean byName, String tag, long dateMs)
        { this.id = id; this.score = score; this.byText = byText; this.byTag = byTag; this.byName = byName; this.tag = tag; this.dateMs = dateMs; }
    }

    private static boolean matchedTagIsUser(Cand c, String tag)
    {
        return tag != null && c.userTags.contains(tag);
    }

    private static boolean nameMatch(Cand c, String q, String[] words)
    {
        String name = c.name.toLowerCase(Locale.ROOT);
        String searchDate = SearchFilter.buildDateText(c.dateMs);
        String extra = c.extra.toLowerCase(Locale.ROOT);
        if (name.contains(q) || searchDate.contains(q) || extra.contains(q)) return true;
        for (String w : words) if (!w.isEmpty() && !name.contains(w) && !searchDate.contains(w) && !extra.contains(w)) return false;
        return true;
    }

    /** True iff the tag contains one of the query words, or one of the texts mapped to the tag contains a query word
     *  that is not a stop word. Used for both the bonus and the rejected-guard. */
    private static boolean tagMatches(String tag, Map<String, List<String>> tagWords, String[] words)
    {
        for (String w : words)
        {
            if (w.length() < 2) continue;
            if (tag.toLowerCase(Locale.ROOT).contains(w)) return true;
            if (tagWords != null)
            {
                List<String> texts = tagWords.get(tag);
                if (texts != null) for (String text : texts)
                {
                    for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                        if (token.equals(w) && !STOP.contains(token)) return true;
                }
            }
        }
        return false;
    }

    /** Words too common to be a positive caption signal on their own. */
    private static final Set<String> STOP =
            new HashSet<>(Arrays.asList("a", "an", "of", "the", "with", "photo"));

    /**
     * Rank the photos for {@code query}.
     *
     * @param tagWords optional map tag → the texts that carried it, so a query also ranks photos whose
     *                 text mentions the word.
     * @return hits sorted by score descending (tie → newest first).
     */
    static List<Hit> rank(String query, List<Cand> cands, float[] queryVec, Map<String, List<String>> tagWords)
    {
        List<Hit> hits = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty() || cands == null) return hits;
        String[] words = q.split("\\s+");
        for (Cand c : cands)
        {
            float clip = (c.vec != null && queryVec != null) ? Vec.dot(c.vec, queryVec) : 0f;
            boolean byName = nameMatch(c, q, words);
            float score = clip + (byName ? NAME_BONUS : 0f);
            String tag = null;
            for (String t : c.tags) if (tagMatches(t, tagWords, words)) { tag = t; break; }   // first matching tag
            boolean byTag = tag != null;
            if (byTag) score += TAG_BONUS;
            // A match on a user-verified tag earns an extra bonus and is exempt from the rejected guard.
            boolean matchedUserTags = byTag && c.userTags.contains(tag);
            if (matchedUserTags) score += USER_TAG_BONUS;

            // Rejected guard: a rejected word the query looks for -> don't surface, unless a positive
            // signal saves it (filename hit, OCR hit, or a user-verified tag).
            boolean rejHit = false;
            for (String rw : c.rejected)
            {
                if (tagMatches(rw, tagWords, words)) { rejHit = true; break; }
            }
            if (rejHit && !matchedTagIsUser(c, tag))
            {
                if (byName || c.ocrHit)
                {
                    // still rankable, but the vector similarity no longer counts
                    score -= clip;
                }
                else
                {
                    continue;   // suppressed: query wants something the photo's text rejected
                }
            }

            if (c.ocrHit) score += TEXT_BONUS;
            if (byName || byTag || c.ocrHit || clip >= SEMANTIC_MIN) hits.add(new Hit(c.id, score, c.ocrHit, byTag, byName, tag, c.dateMs));
        }
        Collections.sort(hits, (a, b) ->
        {
            int byScore = Float.compare(b.score, a.score);
            if (byScore != 0) return byScore;
            return Long.compare(b.dateMs, a.dateMs);
        });
        return hits;
    }

    /**
     * Adaptive "best matches" bucket size: the leading run of results within 0.06 of the best score, capped
     * at 6. Empty list → 0.
     */
    static int topCount(List<Hit> hits)
    {
        if (hits == null || hits.isEmpty()) return 0;
        float best = hits.get(0).score;
        int h = 0;
        for (Hit hit : hits) { if (hit.score >= best - 0.06f) h++; else break; }
        return Math.min(6, h);
    }

    private HybridRanker() {}
}
