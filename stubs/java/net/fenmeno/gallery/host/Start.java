/*
 * The start command (README): launches MainActivity as the launcher would, on a phone whose media
 * are the files of stubs/photos (or -Dphotos=DIR), with the stand-in model server running; answers
 * the permission request with Allow, prints the texts the screen shows and writes
 * target/screenshots/start.png. Run with: mvn -q test -Dtest=Start
 */
package net.fenmeno.gallery.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import net.fenmeno.gallery.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Phone.boot();
        System.out.println("media: " + Phone.addMedia(Phone.photos()).size() + " files from " + Phone.photos());
        try (ModelServer server = new ModelServer(new File("stubs/model"))) {
            RuntimeEnvironment.getApplication().getSharedPreferences("smart", 0).edit()
                    .putString("model_url", server.url()).commit();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Phone.answer(a, true);
            Phone.answer(a, true); // the location request that follows
            Phone.until(() -> {
                RecyclerView grid = Phone.first(a.getWindow().getDecorView(), RecyclerView.class);
                return grid != null && grid.getAdapter().getItemCount() > 0;
            }, 10000);
            Phone.settle(1500);
            System.out.println("screen:");
            for (String t : Phone.texts(a.getWindow().getDecorView())) System.out.println("  " + t.replace("\n", "\n  "));
            File png = new File("target/screenshots/start.png");
            Phone.screenshot(a, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }
}
