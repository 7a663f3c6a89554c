/*
 * Holds one process-wide CLIP runtime that turns bitmaps and query strings into unit vectors with
 * ONNX Runtime. image(), text() and tags() open their model session, tokenizer or tag catalogue
 * from ModelState's files on first call and keep them. embedImage and embedText fill direct
 * native-order buffers, run the session and normalize the first output row. releaseText drops only
 * the text session, while close also drops the image session, tag engine and tokenizer; each is
 * rebuilt lazily afterwards.
 */
package net.fenmeno.gallery;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The CLIP runtime: pixels to a vector, text to a vector.
 *
 * Sessions are created lazily on first use; the text session can be released on its own.
 */
final class ClipEngine {

    private static ClipEngine instance;

    /**
     * Synchronized on the class so concurrent first calls build a single instance; the application
     * context is kept so the instance does not hold the caller's Activity.
     */
    synchronized static ClipEngine get(Context ctx) {
        if (instance == null) instance = new ClipEngine(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private OrtEnvironment env;
    private OrtSession imageSession;
    private OrtSession textSession;
    private ClipTokenizer tokenizer;
    private TagEngine tags;

    private ClipEngine(Context ctx) {
        this.ctx = ctx;
    }

    private synchronized OrtEnvironment env() {
        if (env == null) env = OrtEnvironment.getEnvironment();
        return env;
    }

    private synchronized OrtSession image() throws OrtException {
        if (imageSession == null) {
            OrtSession.SessionOptions o = new OrtSession.SessionOptions();
            o.setIntraOpNumThreads(2);
            imageSession = env().createSession(ModelState.imageModel(ctx).getAbsolutePath(), o);
        }
        return imageSession;
    }

    private synchronized OrtSession text() throws OrtException, IOException {
        if (textSession == null) {
            OrtSession.SessionOptions o = new OrtSession.SessionOptions();
            o.setIntraOpNumThreads(2);
            textSession = env().createSession(ModelState.textModel(ctx).getAbsolutePath(), o);
        }
        // The tokenizer is checked separately because close() clears it on its own; embedText
        // reads the field only after this call.
        if (tokenizer == null) {
            File d = ModelState.dir(ctx);
            try (FileInputStream vocab = new FileInputStream(new File(d, "vocab.json"));
                 FileInputStream merges = new FileInputStream(new File(d, "merges.txt"))) {
                tokenizer = ClipTokenizer.load(vocab, merges);
            }
        }
        return textSession;
    }

    /** The shipped tag catalogue, loaded once. Null until the models are installed. */
    TagEngine tags() throws IOException {
        // The catalogue ships with the models.
        synchronized (this) {
            // Checked on every call, so null comes back while the models are absent even if a
            // catalogue was loaded earlier.
            if (!ModelState.isInstalled(ctx)) return null;
            if (tags == null) {
                File d = ModelState.dir(ctx);
                try (FileInputStream meta = new FileInputStream(new File(d, "tags_meta.json"));
                     FileInputStream bin = new FileInputStream(new File(d, "tag_embeds_f32le.bin"))) {
                    tags = TagEngine.load(meta, bin);
                }
            }
            return tags;
        }
    }

    /** A photo to a unit vector in the shared space. */
    float[] embedImage(Bitmap bitmap) throws OrtException {
        // Hardware bitmaps can't be read with getPixels(); copy to software first.
        Bitmap src = bitmap.getConfig() == Bitmap.Config.HARDWARE
                ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
        // b[0] and b[1] are the crop's left and top, and b[2] its side, used for both width and
        // height.
        int[] b = Preprocess.centerCropSquare(src.getWidth(), src.getHeight());
        Bitmap crop = Bitmap.createBitmap(src, b[0], b[1], b[2], b[2]);
        Bitmap scaled = Bitmap.createScaledBitmap(crop, Preprocess.SIZE, Preprocess.SIZE, true);

        int[] px = new int[Preprocess.SIZE * Preprocess.SIZE];
        scaled.getPixels(px, 0, Preprocess.SIZE, 0, 0, Preprocess.SIZE, Preprocess.SIZE);

        // Recycle what we allocated, and only what we allocated; the caller owns `bitmap`.
        if (scaled != crop && scaled != bitmap) scaled.recycle();
        // createBitmap and createScaledBitmap can hand back their input when nothing changes,
        // which is why each result is compared before recycling.
        if (crop != src && crop != bitmap) crop.recycle();

        // toChw reorders the packed pixels into channel-first floats matching the 1x3x224x224
        // shape; the buffer is rewound after filling so ONNX Runtime reads from position zero.
        float[] chw = Preprocess.toChw(px);
        FloatBuffer data = ByteBuffer.allocateDirect(chw.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) data.put(chw)).rewind();

        OrtSession s = image();
        // A batch of one, so only row 0 of the output is used; tensor and result are closed by
        // try-with-resources.
        try (OnnxTensor t = OnnxTensor.createTensor(env(), data, new long[]{1, 3, Preprocess.SIZE, Preprocess.SIZE})) {
            Map<String, OnnxTensor> in = new HashMap<>();
            in.put("pixel_values", t);
            try (OrtSession.Result r = s.run(in)) {
                float[][] vecs = (float[][]) r.get(0).getValue();
                return Vec.normalize(vecs[0]);
            }
        }
    }

    /**
     * A query string to a unit vector in the shared space. Synchronized so that releaseText and
     * close wait for a running query and the tokenizer's cache sees one caller at a time.
     */
    synchronized float[] embedText(String text) throws OrtException, IOException {
        OrtSession s = text();
        // encode always returns LENGTH ids and mask returns one value per id, so both tensors
        // share the shape 1 x LENGTH.
        long[] ids = tokenizer.encode(text);
        long[] mask = tokenizer.mask(ids);

        LongBuffer idsBuf = ByteBuffer.allocateDirect(ids.length * 8)
                .order(ByteOrder.nativeOrder()).asLongBuffer();
        ((Buffer) idsBuf.put(ids)).rewind();
        LongBuffer maskBuf = ByteBuffer.allocateDirect(mask.length * 8)
                .order(ByteOrder.nativeOrder()).asLongBuffer();
        ((Buffer) maskBuf.put(mask)).rewind();
        long[] shape = {1, ids.length};

        try (OnnxTensor tIds = OnnxTensor.createTensor(env(), idsBuf, shape);
             OnnxTensor tMask = OnnxTensor.createTensor(env(), maskBuf, shape)) {
            Map<String, OnnxTensor> in = new HashMap<>();
            in.put("input_ids", tIds);
            in.put("attention_mask", tMask);
            try (OrtSession.Result r = s.run(in)) {
                float[][] vecs = (float[][]) r.get(0).getValue();
                return Vec.normalize(vecs[0]);
            }
        }
    }

    /** Closes the text session; it is recreated on next use. */
    synchronized void releaseText() {
        if (textSession != null) {
            // A failed close is ignored and the field is cleared anyway, so the next text() call
            // builds a fresh session.
            try { textSession.close(); } catch (OrtException ignored) {}
            textSession = null;
        }
    }

    /**
     * Clearing tags and tokenizer makes tags() and text() reload them from the model files on next
     * use; the environment is kept.
     */
    synchronized void close() {
        releaseText();
        if (imageSession != null) {
            try { imageSession.close(); } catch (OrtException ignored) {}
            imageSession = null;
        }
        tags = null;
        tokenizer = null;
    }
}
