/*
 * Tests tag text cleaning and how per-photo fixes ("reject" or "user") merge with the automatic
 * tags.
 */
package net.fenmeno.gallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagFixTest {

    @Test
    public void cleanGivesOneNormalForm() {
        // Cleaning lowercases the text, trims it and collapses any whitespace run, tabs included,
        // to one space.
        assertEquals("self test tag", TagFix.clean("  Self\t Test   TAG "));
        assertEquals("", TagFix.clean(null));
        assertEquals("", TagFix.clean(" \n "));
    }

    @Test
    public void effectiveDropsRejectedThenAddsOwnTagsInOrder() {
        Map<String, String> fixes = new LinkedHashMap<>();
        fixes.put("cat", "reject");
        fixes.put("sofa", "user");
        fixes.put("dog", "user");
        fixes.put("beach", "reject");
        // Cat is dropped as rejected and dog keeps its place from the auto list. Sofa is the only
        // user tag appended, because dog is already present; beach is rejected but was never
        // there.
        assertEquals(Arrays.asList("dog", "sunset", "sofa"),
                TagFix.effective(Arrays.asList("cat", "dog", "sunset"), fixes));
        // With no auto tags, only the user tags remain, in map order.
        assertEquals(Arrays.asList("sofa", "dog"), TagFix.effective(null, fixes));
        assertEquals(Arrays.asList("cat", "beach"), TagFix.rejected(fixes));
        assertEquals(Arrays.asList("sofa", "dog"), TagFix.user(fixes));
        assertEquals(Collections.emptyList(), TagFix.user(null));
        // Null fixes leave the auto tags unchanged.
        assertEquals(Arrays.asList("cat"), TagFix.effective(Arrays.asList("cat"), null));
    }
}
