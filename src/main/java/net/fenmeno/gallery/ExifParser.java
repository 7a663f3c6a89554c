package net.fenmeno.gallery;

import java.nio.charset.StandardCharsets;

/** Minimal, dependency-free EXIF reader operating on raw JPEG bytes. Parses only the fields the gallery needs
 *  (date taken, GPS, camera make/model, lens, dimensions, orientation) and is defensively bounds-checked: malformed
 *  or truncated EXIF in any photo can never throw out of {@link #parse(byte[])} — it always returns a (possibly
 *  empty) {@link ExifData}. */
final class ExifParser
{
    private ExifParser() {}

    private static final int TAG_ORIENTATION = 0x0112;
    private static final int TAG_MAKE = 0x010F;
    private static final int TAG_MODEL = 0x0110;
    private static final int TAG_DATETIME = 0x0132;
    private static final int TAG_EXIF_IFD = 0x8769;
    private static final int TAG_GPS_IFD = 0x8825;
    private static final int TAG_DATE_ORIGINAL = 0x9003;
    private static final int TAG_DATE_DIGITIZED = 0x9004;
    private static final int TAG_PIXEL_X = 0xA002;
    private static final int TAG_PIXEL_Y = 0xA003;
    private static final int TAG_LENS_MAKE = 0xA433;
    private static final int TAG_LENS_MODEL = 0xA434;
    private static final int TAG_GPS_LAT_REF = 0x0001;
    private static final int TAG_GPS_LAT = 0x0002;
    private static final int TAG_GPS_LON_REF = 0x0003;
    private static final int TAG_GPS_LON = 0x0004;

    static ExifData parse(byte[] data)
    {
        ExifData out = new ExifData();
        if (data == null || data.length < 12) return out;
        try
        {
            // JPEG SOI.
            if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return out;
            int pos = 2;
            while (pos + 4 <= data.length)
            {
                if ((data[pos] & 0xFF) != 0xFF) { pos++; continue; }
                int marker = data[pos + 1] & 0xFF;
                if (marker == 0xFF) { pos++; continue; }          // padding
                // Standalone markers without a length payload.
                if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { pos += 2; continue; }
                if (marker == 0xDA || marker == 0xD9) break;      // start-of-scan / EOI: no more metadata
                int segLen = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);   // big-endian segment length
                if (segLen < 2) break;
                if (marker == 0xE1 && pos + 10 <= data.length && segLen >= 8
                        && data[pos + 4] == 'E' && data[pos + 5] == 'x' && data[pos + 6] == 'i'
                        && data[pos + 7] == 'f' && data[pos + 8] == 0 && data[pos + 9] == 0)
                {
                    int tiffStart = pos + 10;
                    int tiffEnd = Math.min(data.length, pos + 2 + segLen);
                    readTiff(data, tiffStart, tiffEnd, out);
                    return out;   // EXIF found; done
                }
                pos += 2 + segLen;
            }
        }
        catch (RuntimeException ignored) {}   // any corruption => return whatever we gathered
        return out;
    }

    private static void readTiff(byte[] d, int base, int e, ExifData out)
    {
        if (base + 8 > e) return;
        boolean le;
        if (d[base] == 'I' && d[base + 1] == 'I') le = true;
        else if (d[base] == 'M' && d[base + 1] == 'M') le = false;
        else return;
        TiffReader t = new TiffReader(d, base, e, le);
        if (t.u16(base + 2) != 42) return;
        long ifd0 = t.u32(base + 4);

        String ifd0Date = null;
        long exifIfd = 0, gpsIfd = 0;
        int n = t.u16(base + (int) ifd0);
        int off = base + (int) ifd0 + 2;
        for (int i = 0; i < n && i < 512; i++, off += 12)
        {
            int tag = t.u16(off);
            switch (tag)
            {
                case TAG_MAKE -> out.make = clean(ascii(t, off));
                case TAG_MODEL -> out.model = clean(ascii(t, off));
                case TAG_ORIENTATION -> out.orientation = t.u16(off + 8);
                case TAG_DATETIME -> ifd0Date = clean(ascii(t, off));
                case TAG_EXIF_IFD -> exifIfd = t.u32(off + 8);
                case TAG_GPS_IFD -> gpsIfd = t.u32(off + 8);
                default -> { }
            }
        }

        String dateOriginal = null, dateDigitized = null;
        if (exifIfd > 0)
        {
            int eb = base + (int) exifIfd;
            try
            {
                int m = t.u16(eb);
                int eo = eb + 2;
                for (int i = 0; i < m && i < 512; i++, eo += 12)
                {
                    switch (t.u16(eo))
                    {
                        case TAG_DATE_ORIGINAL -> dateOriginal = clean(ascii(t, eo));
                        case TAG_DATE_DIGITIZED -> dateDigitized = clean(ascii(t, eo));
                        case TAG_PIXEL_X -> out.width = (int) intT(t, eo);
                        case TAG_PIXEL_Y -> out.height = (int) intT(t, eo);
                        case TAG_LENS_MODEL -> out.lens = clean(ascii(t, eo));
                        case TAG_LENS_MAKE -> { if (out.lens == null) out.lens = clean(ascii(t, eo)); }
                        default -> { }
                    }
                }
            }
            catch (RuntimeException ignored) { }
        }
        // Capture date, most specific first.
        out.dateTaken = firstValid(dateOriginal, dateDigitized, ifd0Date);

        if (gpsIfd > 0)
        {
            int gb = base + (int) gpsIfd;
            try { readGps(t, gb, out); } catch (RuntimeException ignored) { }
        }
    }

    private static void readGps(TiffReader t, int gb, ExifData out)
    {
        int n = t.u16(gb);
        String latRef = null, lonRef = null;
        double lat = Double.NaN, lon = Double.NaN;
        int off = gb + 2;
        for (int i = 0; i < n && i < 64; i++, off += 12)
        {
            int tag = t.u16(off);
            if (tag == TAG_GPS_LAT_REF) latRef = ascii(t, off);
            else if (tag == TAG_GPS_LON_REF) lonRef = ascii(t, off);
            else if (tag == TAG_GPS_LAT) lat = dms(t, off);
            else if (tag == TAG_GPS_LON) lon = dms(t, off);
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (latRef != null && latRef.startsWith("S")) lat = -lat;
        if (lonRef != null && lonRef.startsWith("W")) lon = -lon;
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) return;
        out.lat = lat;
        out.lon = lon;
    }

    /** Read a 3-rational (deg,min,sec) value referenced from an IFD entry. */
    private static double dms(TiffReader t, int off)
    {
        int type = t.u16(off + 2);
        long count = t.u32(off + 4);
        if (type != 5 || count < 3) return Double.NaN;   // RATIONAL x3
        int p = t.base + (int) t.u32(off + 8);
        double deg = rational(t, p);
        double min = rational(t, p + 8);
        double sec = rational(t, p + 16);
        return deg + min / 60.0 + sec / 3600.0;
    }

    private static double rational(TiffReader t, int p)
    {
        long num = t.u32(p), den = t.u32(p + 4);
        return den == 0 ? 0.0 : (double) num / den;
    }

    private static long intT(TiffReader t, int off)
    {
        int type = t.u16(off + 2);
        if (type == 3) return t.u16(off + 8);          // SHORT
        return t.u32(off + 8);                         // LONG / default
    }

    private static String ascii(TiffReader t, int off)
    {
        int type = t.u16(off + 2);
        if (type != 2) return null;                    // not ASCII
        long count = t.u32(off + 4);
        if (count <= 0 || count > 1024) return null;
        int vp;
        if (count <= 4) vp = off + 8;                  // stored inline
        else vp = t.base + (int) t.u32(off + 8);
        int len = (int) count;
        t.check(vp, len);
        return new String(t.bytes, vp, len, StandardCharsets.ISO_8859_1);
    }

    private static String clean(String s)
    {
        if (s == null) return null;
        int nul = s.indexOf('\u0000');
        if (nul >= 0) s = s.substring(0, nul);
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    private static String firstValid(String... vs)
    {
        for (String v : vs)
            if (v != null && v.length() >= 19 && !v.startsWith("0000") && !v.startsWith("    ")) return v;
        return null;
    }

    private static final class TiffReader
    {
        final byte[] bytes;
        final int base, end;
        final boolean le;

        TiffReader(byte[] bytes, int base, int end, boolean le)
        { this.bytes = bytes; this.base = base; this.end = end; this.le = le; }

        int u16(int p)
        {
            check(p, 2);
            int a = bytes[p] & 0xFF, b = bytes[p + 1] & 0xFF;
            return le ? (b << 8) | a : (a << 8) | b;
        }

        long u32(int p)
        {
            check(p, 4);
            long a = bytes[p] & 0xFF, b = bytes[p + 1] & 0xFF, c = bytes[p + 2] & 0xFF, d = bytes[p + 3] & 0xFF;
            return le ? (d << 24) | (c << 16) | (b << 8) | a : (a << 24) | (b << 16) | (c << 8) | d;
        }

        void check(int p, int len)
        { if (p < base || p + len > end) throw new IndexOutOfBoundsException("EXIF read outside block"); }
    }
}
