package net.fenmeno.gallery;

/**
 * Pure pixel math for the timeline's tile fill style. Android-free.
 *
 * Pixels are `int`s in `Color` ARGB8888 — coverage `(px >>> 24) & 0xff` (0 = empty,
 * 255 = opaque), colour `(px >> 16/8/0) & 0xff`.
 */
final class TileFill {
    private TileFill() {}

    static final int COMMON = 0;
    static final int PICK = 1;
    static final int AUTO = 2;

    /** Coverage at or above this counts toward the dominant colour. */
    private static final int OPAQUE = 200;

    /** Transparency below this (in permille) counts as none. */
    private static final int MIN_TRANSPARENT = 8;

    /**
     * Returns {avg ARGB, empty permille, dominant ARGB}: the coverage-weighted
     * average colour, how much of the area is transparent, and the most common
     * colour among nearly opaque pixels (the average if there is none).
     */
    static int[] stats(int[] pixels) {
        // Bucket to 16 a level, insensitive to JPEG jitter.
        int[] buckets = new int[16 * 16 * 16];
        int modeIdx = -1;
        int modeCount = 0;
        // Coverage-weighted so gaps don't pull the colour toward the backdrop.
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        for (int px : pixels) {
            int a = (px >>> 24) & 0xff;
            int r = (px >> 16) & 0xff;
            int g = (px >> 8) & 0xff;
            int b = px & 0xff;
            sumA += a;
            sumR += (long) r * a;
            sumG += (long) g * a;
            sumB += (long) b * a;
            if (a >= OPAQUE) {
                int idx = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                if (++buckets[idx] > modeCount) { modeCount = buckets[idx]; modeIdx = idx; }
            }
        }
        int avg = sumA == 0
            ? argb(128, 128, 128)
            : argb((int) (sumR / sumA), (int) (sumG / sumA), (int) (sumB / sumA));
        int permille = pixels.length == 0 ? 0 : (int) Math.round(1000 - sumA * 1000.0 / (pixels.length * 255.0));
        int dominant = modeIdx < 0
            ? avg
            : argb(((modeIdx >> 8) & 0xf) * 16 + 8, ((modeIdx >> 4) & 0xf) * 16 + 8, (modeIdx & 0xf) * 16 + 8);
        return new int[]{avg, permille < MIN_TRANSPARENT ? 0 : permille, dominant};
    }

    /** Blends {@code a} toward {@code b} by {@code permille}/1000. */
    static int mix(int a, int permille, int b) {
        double t = permille / 1000.0;
        return argb(
            channel(a, 16) * (1 - t) + channel(b, 16) * t,
            channel(a, 8) * (1 - t) + channel(b, 8) * t,
            channel(a, 0) * (1 - t) + channel(b, 0) * t);
    }

    /**
     * The colour that, mixed with {@code backdrop} by {@code permille}/1000, gives
     * {@code avg}; channels are clamped to 0..255.
     */
    static int bestFill(int backdrop, int permille, int avg) {
        if (permille <= 0) return avg;
        double t = permille / 1000.0;
        double r = (channel(avg, 16) - channel(backdrop, 16) * (1 - t)) / t;
        double g = (channel(avg, 8) - channel(backdrop, 8) * (1 - t)) / t;
        double b = (channel(avg, 0) - channel(backdrop, 0) * (1 - t)) / t;
        return argb(r, g, b);
    }

    private static int argb(double r, double g, double b) {
        return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }

    private static double channel(int px, int shift) {
        return (px >> shift) & 0xff;
    }
}
