/*
 * Tests the small JSON parser: each kind of value, escape sequences, key order kept as written,
 * UTF-8 bytes as input, an integer beyond int range, and a list of malformed inputs that must each
 * throw.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MiniJsonTest {

    @Test
    public void parsesValuesKeepingKeyOrder() {
        // The keys are deliberately out of alphabetical order to show that insertion order is
        // kept. The string mixes quote, backslash, slash, newline and unicode escapes.
        Map<String, Object> o = MiniJson.obj(MiniJson.parse(
                " {\"z\": 1, \"a\": [true, false, null, -2.5e1], \"s\": \"q\\\"\\\\\\/\\n\\u00e9\\u20ac\", \"n\": {}} "));
        assertEquals(Arrays.asList("z", "a", "s", "n"), Arrays.asList(o.keySet().toArray()));
        assertEquals(1, (int) MiniJson.num(o.get("z")));
        List<Object> a = MiniJson.arr(o.get("a"));
        assertEquals(Boolean.TRUE, a.get(0));
        assertNull(a.get(2));
        assertEquals(-25.0, MiniJson.num(a.get(3)), 0);
        assertEquals("q\"\\/\n\u00e9\u20ac", MiniJson.str(o.get("s")));
        assertTrue(MiniJson.obj(o.get("n")).isEmpty());
        assertEquals("\u00e9", MiniJson.parse("\"\u00e9\"".getBytes(StandardCharsets.UTF_8)));
        assertEquals(12345678901L, ((Number) MiniJson.parse("12345678901")).longValue());
    }

    @Test
    public void malformedInputThrows() {
        // Each case fails in one way: empty input, unclosed object, trailing comma, missing colon,
        // unterminated string, partial literal, trailing text, unknown escape, short unicode
        // escape, a lone minus, and a non-string key.
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\" 1}", "\"open", "tru", "{} x", "\"\\x\"", "\"\\u12\"", "-", "{1:2}"}) {
            try {
                MiniJson.parse(bad);
                fail("parsed " + bad);
            } catch (RuntimeException expected) {
                // malformed
            }
        }
    }
}
