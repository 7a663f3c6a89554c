/*
 * Assigns tags to an image vector by scoring it against one precomputed embedding per tag. load
 * reads the tag names, optional prompts and vector width from JSON, then fills one float row per
 * tag from a little-endian binary stream in tag order. topTags keeps at most three tags, each at
 * least 0.15 and no more than 0.02 below the image's best score.
 */
package net.fenmeno.gallery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Zero-shot tagging: an image gets the tags whose embeddings it matches best.
 *
 * Thresholds: an absolute score floor plus an adaptive window below the best
 * tag, capped at a few tags per image.
 */
final class TagEngine {

    /** Score floor for a tag's dot product with the image vector. */
    static final float MIN_SCORE = 0.15f;
    /** Adaptive window below the best tag for this image. */
    private static final float WINDOW = 0.02f;
    /** Never more than this many tags per image. */
    private static final int MAX_TAGS = 3;

    private final List<String> tags;
    private final float[][] embeds;
    private final Map<String, List<String>> prompts;

    TagEngine(List<String> tags, float[][] embeds) {
        this(tags, embeds, new LinkedHashMap<>());
    }

    TagEngine(List<String> tags, float[][] embeds, Map<String, List<String>> prompts) {
        this.tags = tags;
        this.embeds = embeds;
        this.prompts = prompts;
    }

    /** Tag -> the prompts embedded for it. */
    Map<String, List<String>> prompts() { return prompts; }

    /** Loads the tag list from JSON and the embeddings as little-endian floats. */
    @SuppressWarnings("unchecked")
    static TagEngine load(InputStream json, InputStream bin) throws IOException {
        Map<String, Object> root = MiniJson.obj(MiniJson.parse(readAll(json)));
        List<String> tags = new ArrayList<>();
        for (Object t : MiniJson.arr(root.get("tags"))) tags.add(MiniJson.str(t));
        Map<String, List<String>> prompts = new LinkedHashMap<>();
        Object pv = root.get("prompts");
        if (pv != null) for (Map.Entry<String, Object> e : MiniJson.obj(pv).entrySet()) {
            List<String> ps = new ArrayList<>();
            for (Object p : MiniJson.arr(e.getValue())) ps.add(MiniJson.str(p));
            prompts.put(e.getKey(), ps);
        }
        // Without a dim key each row is assumed to have 512 floats.
        int dim = root.containsKey("dim") ? (int) MiniJson.num(root.get("dim")) : 512;
        byte[] raw = readAll(bin);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Each float is four bytes, so 10 tags at 512 dims need at least 20480 bytes; any bytes
        // beyond that are ignored.
        if (raw.length < tags.size() * dim * 4) throw new IOException("tag embeddings file is too short");
        float[][] e = new float[tags.size()][dim];
        for (int i = 0; i < tags.size(); i++) for (int j = 0; j < dim; j++) e[i][j] = b.getFloat();
        return new TagEngine(tags, e, prompts);
    }

    List<String> tags() { return tags; }

    /**
     * The tags for one image vector, best first: at most MAX_TAGS, each within
     * WINDOW of the best score and at least MIN_SCORE.
     */
    List<String> topTags(float[] img) {
        // With no tags the loops do nothing and an empty list is returned.
        int n = tags.size();
        float[] s = new float[n];
        float best = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            s[i] = Vec.dot(img, embeds[i]);
            if (s[i] > best) best = s[i];
        }
        List<String> out = new ArrayList<>();
        boolean[] taken = new boolean[n];
        // Each pass scans every tag for the highest not yet taken that passes both limits; with
        // strict greater-than, a tie goes to the lower index.
        while (out.size() < MAX_TAGS) {
            int pick = -1;
            for (int i = 0; i < n; i++) {
                // Both limits apply: with a best of 0.30 the window allows down to 0.28, so scores
                // 0.30, 0.29, 0.285, 0.28 yield the first three; with a best of 0.16 the floor of
                // 0.15 is tighter, and if the best is below 0.15 the list is empty.
                if (taken[i] || s[i] < best - WINDOW || s[i] < MIN_SCORE) continue;
                if (pick < 0 || s[i] > s[pick]) pick = i;
            }
            if (pick < 0) break;
            taken[pick] = true;
            out.add(tags.get(pick));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The stream is read to its end and then closed here, so callers must not reuse it.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        in.close();
        return o.toByteArray();
    }
}
