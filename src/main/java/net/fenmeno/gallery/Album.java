/*
 * Groups a list of items into one album per distinct bucket value, in the order each bucket first
 * appears.
 */
package net.fenmeno.gallery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A set of items sharing one bucket. */
public final class Album {
    public final String name;
    public int count;
    public final Item cover;

    Album(String name, Item cover) {
        this.name = name;
        this.cover = cover;
        this.count = 0;
    }

    /**
     * Cover is the first item seen in each bucket; e.g. buckets A, B, A give [A with count 2, B
     * with count 1].
     */
    public static List<Album> group(List<Item> items) {
        Map<String, Album> byName = new LinkedHashMap<>();
        for (Item it : items) {
            Album a = byName.get(it.bucket);
            if (a == null) {
                a = new Album(it.bucket, it);
                byName.put(it.bucket, a);
            }
            a.count += 1;
        }
        return new ArrayList<>(byName.values());
    }
}
