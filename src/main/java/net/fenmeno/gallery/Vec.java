package net.fenmeno.gallery;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Embedding vector maths — Android-free.
 *
 * Vectors are stored as BLOBs of fixed little-endian floats, so a vector
 * written on one machine means the same on any other.
 */
final class Vec {
    private Vec() {} // static utility

    /** Dot product over the shorter length (cosine similarity for normalised vectors). */
    static float dot(float[] a, float[] b) {
        float s = 0; int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) s += a[i] * b[i];
        return s;
    }

    /** L2-normalise (in a copy) so dot product == cosine similarity. */
    static float[] normalize(float[] v) {
        double n = 0; for (float f : v) n += (double) f * f;
        n = Math.sqrt(n);
        float[] o = new float[v.length];
        if (n <= 0) { System.arraycopy(v, 0, o, 0, v.length); return o; }
        float inv = (float) (1.0 / n);
        for (int i = 0; i < v.length; i++) o[i] = v[i] * inv;
        return o;
    }

    /**
     * A blob is usable only if it is a non-empty whole number of finite floats
     * with at least one non-zero value — not an all-zero "missing" vector or a
     * truncated row. {@code expected} > 0 also enforces a fixed byte length.
     */
    static boolean valid(byte[] blob, int expected) {
        if (blob == null || blob.length == 0 || blob.length % 4 != 0) return false;
        if (expected > 0 && blob.length != expected) return false;
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        boolean nonZero = false;
        for (int i = 0, n = blob.length / 4; i < n; i++) {
            float v = b.getFloat();
            if (Float.isNaN(v) || Float.isInfinite(v)) return false;
            if (v != 0f) nonZero = true;
        }
        return nonZero;
    }

    /** float[] -> little-endian BLOB. */
    static byte[] toBlob(float[] v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    /** little-endian BLOB -> float[] (inverse of toBlob). */
    static float[] fromBlob(byte[] blob) {
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        float[] v = new float[blob.length / 4];
        for (int i = 0; i < v.length; i++) v[i] = b.getFloat();
        return v;
    }
}
