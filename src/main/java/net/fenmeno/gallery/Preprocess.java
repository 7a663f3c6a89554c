package net.fenmeno.gallery;

/** Turns a center-cropped ARGB_8888 square bitmap into a normalized CHW float buffer. */
final class Preprocess {
    static final int SIZE = 224;

    // Per-channel mean and standard deviation.
    private static final float[] MEAN = {0.48145467f, 0.4578275f, 0.40821072f};
    private static final float[] STD = {0.26862955f, 0.2613026f, 0.2757771f};

    private Preprocess() {}

    /** @param argb row-major ARGB_8888 pixels, at least SIZE*SIZE. */
    static float[] toChw(int[] argb) {
        if (argb.length < SIZE * SIZE) {
            throw new IllegalArgumentException("need " + (SIZE * SIZE) + " pixels");
        }
        float[] out = new float[3 * SIZE * SIZE];
        final int plane = SIZE * SIZE;
        for (int i = 0; i < plane; i++) {
            int px = argb[i];
            float r = ((px >> 16) & 0xFF) / 255f;
            float g = ((px >> 8) & 0xFF) / 255f;
            float b = (px & 0xFF) / 255f;
            out[i] = (r - MEAN[0]) / STD[0];
            out[plane + i] = (g - MEAN[1]) / STD[1];
            out[2 * plane + i] = (b - MEAN[2]) / STD[2];
        }
        return out;
    }

    /** Source rect {left, top, size} of a centered square crop. */
    static int[] centerCropSquare(int w, int h) {
        int size = Math.min(w, h);
        return new int[]{(w - size) / 2, (h - size) / 2, size};
    }

}
