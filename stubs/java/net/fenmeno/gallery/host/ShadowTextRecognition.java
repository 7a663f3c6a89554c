/*
 * Stand-in for ML Kit's on-device text recogniser, whose native library runs only on Android. A
 * Robolectric shadow of TextRecognition (registered in robolectric.properties): getClient hands out
 * a recogniser that writes the image's bitmap to a PNG and reads it with Debian's tesseract-ocr.
 * Only process(InputImage) and close(), the calls the app makes, are answered.
 */
package net.fenmeno.gallery.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {

    @Implementation
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // The options are ignored, so every call gets the same Tesseract reader, while ML Kit
        // picks the recogniser for the script the options name.
        return new Tesseract();
    }

    static final class Tesseract implements TextRecognizer {
        @Override public Task<Text> process(InputImage image) {
            try {
                // The Text has the whole string but an empty list of blocks, unlike ML Kit, which
                // fills blocks, lines and their boxes; the Task is already complete when returned.
                return Tasks.forResult(new Text(read(image.getBitmapInternal()), new ArrayList<>()));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        private static String read(Bitmap bitmap) throws Exception {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = p.getInputStream()) { in.transferTo(text); }
                if (p.waitFor() != 0) throw new Exception("tesseract failed");
                return text.toString(StandardCharsets.UTF_8).trim();
            } finally {
                png.delete();
            }
        }

        @Override public void close() { }

        /**
         * These other inputs throw here, though ML Kit accepts them.
         */
        @Override public Task<Text> process(MlImage image) { throw new UnsupportedOperationException(); }
        @Override public Task<Text> process(Bitmap b, int rotation) { throw new UnsupportedOperationException(); }
        @Override public Task<Text> process(Image i, int rotation) { throw new UnsupportedOperationException(); }
        @Override public Task<Text> process(Image i, int rotation, Matrix m) { throw new UnsupportedOperationException(); }
        @Override public Task<Text> process(ByteBuffer b, int w, int h, int rotation, int format) { throw new UnsupportedOperationException(); }
        @Override public int getDetectorType() { throw new UnsupportedOperationException(); }
        @Override public Feature[] getOptionalFeatures() { throw new UnsupportedOperationException(); }
    }
}
