package net.fenmeno.gallery;

/**
 * Decisions for continuing an interrupted model download: how to ask for the
 * missing bytes and whether the response still lines up with what's on disk.
 */
final class ResumePlan {
    private ResumePlan() {}

    /** Range header for a given resume point, null when starting from zero. */
    static String rangeHeader(long existing) {
        return existing > 0 ? "bytes=" + existing + "-" : null;
    }

    /** 200 to a Range request means the server ignored it and sent the whole file. */
    static boolean mustRestart(int code, long existing) {
        return existing > 0 && code == 200;
    }

    /** Total bytes on disk has to equal what the server advertised. */
    static boolean sizeOk(long existing, long expected) {
        return existing == expected;
    }
}
