package net.fenmeno.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the search model lives and whether it is complete, plus the one
 * preferences file that the smart-search code shares.
 */
final class ModelState {
    /** Every file ClipEngine opens; the model counts as installed when all are there. */
    static final String[] FILES = {"image.onnx", "text.onnx", "vocab.json", "merges.txt",
            "tags_meta.json", "tag_embeds_f32le.bin"};
    /** Setting: the address the model files are downloaded from (a folder; file names are appended). */
    static final String URL = "model_url";

    private ModelState() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("smart", Context.MODE_PRIVATE);
    }

    static File dir(Context c) {
        return new File(new File(c.getFilesDir(), "models"), EmbedStore.MODEL);
    }

    static File imageModel(Context c) { return new File(dir(c), "image.onnx"); }

    static File textModel(Context c) { return new File(dir(c), "text.onnx"); }

    static boolean isInstalled(Context c) {
        File d = dir(c);
        for (String name : FILES)
            if (!new File(d, name).isFile()) return false;
        return true;
    }

    /** The download address, null when none is set. */
    static String url(Context c) {
        return prefs(c).getString(URL, null);
    }
}
