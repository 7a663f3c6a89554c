/*
 * Turns a query string into CLIP token ids by byte-level BPE. load() reads the vocabulary JSON and
 * the merge rules, and the constructor ranks each rule by its line order and builds the
 * byte-to-character table. encode() normalizes the text, splits it with PAT, maps each piece's
 * UTF-8 bytes through the table, merges them with bpe() and looks up ids, then frames them in a
 * fixed-length array. mask() derives the attention mask from that array, and bpe results are
 * cached across calls.
 */
package net.fenmeno.gallery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CLIP's byte-level BPE, loaded from vocab.json and merges.txt.
 *
 * Output is always LENGTH ids: START, the body, then END padding.
 */
final class ClipTokenizer {

    static final long START = 49406;
    static final long END = 49407;
    static final int LENGTH = 77;

    /** merges.txt has a header line; only the first MERGE_COUNT rules after it are used. */
    private static final int MERGE_COUNT = 48894;

    /** CLIP's pre-tokenizer split; the specials and contractions come first in the alternation. */
    private static final Pattern PAT = Pattern.compile(
            "<\\|startoftext\\|>|<\\|endoftext\\|>|'s|'t|'re|'ve|'m|'ll|'d|[\\p{L}]+|[\\p{N}]|[^\\s\\p{L}\\p{N}]+",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    private final Map<String, Integer> vocab;
    private final Map<String, Integer> ranks = new HashMap<>();
    private final Map<String, List<String>> cache = new HashMap<>();
    private final String[] byteToChar = new String[256];

    ClipTokenizer(Map<String, Integer> vocab, List<String> merges) {
        this.vocab = vocab;
        // A lower index means higher priority, since bpe() merges the pair with the smallest rank
        // first; a repeated rule line keeps its last index.
        for (int i = 0; i < merges.size(); i++) ranks.put(merges.get(i), i);
        buildByteTable();
    }

    /** Load from the two files in the model bundle. */
    static ClipTokenizer load(InputStream vocabJson, InputStream mergesTxt) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = vocabJson.read(buf)) > 0) bos.write(buf, 0, n);
        vocabJson.close();
        Map<String, Object> raw = MiniJson.obj(MiniJson.parse(bos.toByteArray()));
        Map<String, Integer> vocab = new HashMap<>(raw.size() * 2);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            vocab.put(e.getKey(), (int) MiniJson.num(e.getValue()));
        }

        List<String> merges = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(mergesTxt, StandardCharsets.UTF_8))) {
            // A file with fewer than MERGE_COUNT rules after this line simply yields fewer merges.
            String line = r.readLine(); // the header line
            while (merges.size() < MERGE_COUNT && (line = r.readLine()) != null) merges.add(line);
        }
        return new ClipTokenizer(vocab, merges);
    }

    /**
     * GPT-2's byte-to-unicode table. Printable bytes map to themselves; the rest are shifted to
     * U+0100 and up so that no byte is ever whitespace or a control character.
     */
    private void buildByteTable() {
        List<Integer> direct = new ArrayList<>();
        for (int i = '!'; i <= '~'; i++) direct.add(i);
        for (int i = 0xA1; i <= 0xAC; i++) direct.add(i);
        for (int i = 0xAE; i <= 0xFF; i++) direct.add(i);
        boolean[] isDirect = new boolean[256];
        for (int b : direct) {
            isDirect[b] = true;
            byteToChar[b] = String.valueOf((char) b);
        }
        // Non-printable bytes get consecutive code points from 256 in byte order, so all 256 byte
        // values map one-to-one.
        int next = 256;
        for (int b = 0; b < 256; b++) {
            if (!isDirect[b]) byteToChar[b] = String.valueOf((char) (next++));
        }
    }

    long[] encode(String text) {
        // Collapse whitespace and lower-case in Locale.ROOT so the result doesn't depend on
        // the device locale.
        String norm = (text == null ? "" : text).replaceAll("\\s+", " ").trim()
                .toLowerCase(Locale.ROOT);

        List<Long> ids = new ArrayList<>();
        Matcher m = PAT.matcher(norm);
        while (m.find()) {
            String tok = m.group();
            // The two specials are matched as atoms; pushing them through BPE would split them.
            if (tok.equals("<|startoftext|>")) { ids.add(START); continue; }
            if (tok.equals("<|endoftext|>")) { ids.add(END); continue; }

            StringBuilder mapped = new StringBuilder();
            // b & 0xFF turns Java's signed byte into an index from 0 to 255; a two-byte UTF-8
            // letter becomes two table characters.
            for (byte b : tok.getBytes(StandardCharsets.UTF_8)) {
                mapped.append(byteToChar[b & 0xFF]);
            }
            for (String part : bpe(mapped.toString())) {
                // Pieces missing from the vocabulary are dropped rather than mapped to any id.
                Integer id = vocab.get(part);
                if (id != null) ids.add((long) id);
            }
        }

        // Pad out with END (the mask hides the padding), and truncate the body to
        // LENGTH - 2 tokens so a long query still ends with END.
        long[] out = new long[LENGTH];
        Arrays.fill(out, END);
        out[0] = START;
        // E.g. 100 body ids keep the first 75 at positions 1 to 75, with END at 76; an empty query
        // gives START followed only by END.
        int body = Math.min(ids.size(), LENGTH - 2);
        for (int i = 0; i < body; i++) out[1 + i] = ids.get(i);
        out[1 + body] = END;
        return out;
    }

    /** 1 up to and including the first END, 0 after it. */
    long[] mask(long[] ids) {
        // Index 0 never ends the mask; e.g. START, three body ids and END give five 1s, then 0s to
        // the end.
        long[] mask = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mask[i] = 1;
            if (i > 0 && ids[i] == END) break;
        }
        return mask;
    }

    private List<String> bpe(String token) {
        List<String> cached = cache.get(token);
        if (cached != null) return cached;

        // Splits the token into single characters and appends </w> to the last, so merges can tell
        // word-final pieces apart.
        List<String> word = new ArrayList<>();
        for (int i = 0; i < token.length(); i++) {
            String ch = String.valueOf(token.charAt(i));
            if (i == token.length() - 1) ch += "</w>";
            word.add(ch);
        }

        while (word.size() > 1) {
            // Each round finds the lowest-ranked adjacent pair and merges every occurrence left to
            // right without overlap; the loop stops at one piece or when no pair has a rule.
            int best = Integer.MAX_VALUE;
            String a = null, b = null;
            for (int i = 0; i < word.size() - 1; i++) {
                Integer r = ranks.get(word.get(i) + " " + word.get(i + 1));
                if (r != null && r < best) { best = r; a = word.get(i); b = word.get(i + 1); }
            }
            if (a == null) break;

            List<String> merged = new ArrayList<>();
            int i = 0;
            while (i < word.size()) {
                if (i < word.size() - 1 && word.get(i).equals(a) && word.get(i + 1).equals(b)) {
                    merged.add(a + b);
                    i += 2;
                } else {
                    merged.add(word.get(i));
                    i++;
                }
            }
            word = merged;
        }

        // Results are cached per mapped token with no size limit, and the cached list itself is
        // returned.
        cache.put(token, word);
        return word;
    }
}
