package net.fenmeno.gallery;

import java.util.List;

/** Items staged for the viewer without going through Intent extras. */
final class Shared {
    static volatile List<Item> items;
    static volatile List<Item> cache;

    private Shared() {}
}
