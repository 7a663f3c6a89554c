package net.fenmeno.gallery;

import java.util.Locale;

/** One local-storage image or video. */
public final class Item {
    public final long id;
    public final String uri;
    public final String mime;
    public final String name;
    public final String bucket;    // folder name
    public final long dateMillis;
    public final long size;
    public final long durationMs;
    public final int width, height;

    // Search text cached per item so filter passes don't rebuild it.
    // exifText is filled in later, once EXIF has been read.
    String searchName;
    String searchBucket;
    String searchDate;
    public volatile String exifText;

    public Item(long id, String uri, String mime, String name, String bucket,
                long dateMillis, long size, long durationMs, int width, int height) {
        this.id = id;
        this.uri = uri != null ? uri : "";
        this.mime = mime != null ? mime : "";
        this.name = name != null ? name : "";
        this.bucket = bucket != null ? bucket : "";
        this.dateMillis = dateMillis;
        this.size = size;
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
    }

    public boolean isVideo() { return mime.toLowerCase(Locale.ROOT).startsWith("video/"); }
    public boolean isGif() { return "image/gif".equals(mime.toLowerCase(Locale.ROOT)); }
    public boolean isWebp() { return "image/webp".equals(mime.toLowerCase(Locale.ROOT)); }
    public boolean isPhoto() { return !isVideo() && !isGif(); }
}
