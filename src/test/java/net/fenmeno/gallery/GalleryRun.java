package net.fenmeno.gallery;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.fenmeno.gallery.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Drives the app as a user does: the phone of stubs/, MainActivity from the launcher, real clicks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class GalleryRun {
    Application app;
    List<Uri> media;
    ActivityController<MainActivity> launched;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new app process: none of the app's singletons of an earlier run
        Phone.forget(EmbedStore.class, "instance");
        Phone.forget(ClipEngine.class, "instance");
        Shared.items = null;
        Shared.cache = null;
        Phone.boot();
        media = Phone.addMedia(Phone.photos());
    }

    @After
    public void stopWork() {
        WorkManager.getInstance(app).cancelAllWork();
        Phone.settle(300);
    }

    /** MainActivity as the launcher starts it, access allowed, the library shown and the first index run done. */
    MainActivity launch(Intent extras) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        if (extras != null) i.putExtras(extras);
        launched = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity a = launched.get();
        Phone.answer(a, true);
        Phone.answer(a, true);
        assertTrue("grid filled", Phone.until(() -> grid(a).getAdapter().getItemCount() > 0, 20000));
        waitWork("smart-index-now");
        return a;
    }

    MainActivity launch() { return launch(null); }

    /** Waits until the unique work has finished (or never ran). */
    void waitWork(String name) {
        assertTrue(name + " finished", Phone.until(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
                for (WorkInfo w : infos) if (!w.getState().isFinished()) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 60000));
        Phone.settle(1500);
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The view the activity set as its content. */
    static View content(Activity a) { return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    static RecyclerView grid(Activity a) { return first(root(a), RecyclerView.class); }

    static <T extends View> T first(View v, Class<T> type) { return Phone.first(v, type); }

    static void tap(View root, String text) {
        TextView v = Phone.find(root, text);
        assertNotNull("shown: " + text, v);
        v.performClick();
        Phone.settle(400);
    }

    static void waitText(View root, String text) {
        assertTrue("shown: " + text + " in " + Phone.texts(root), Phone.until(() -> Phone.find(root, text) != null, 20000));
    }

    static boolean shows(View root, String text) { return Phone.find(root, text) != null; }

    /** The grid cell showing the named item. */
    static View tile(Activity a, String name) {
        Phone.until(() -> cell(grid(a), name) != null, 5000);
        View c = cell(grid(a), name);
        assertNotNull("tile " + name, c);
        return c;
    }

    private static View cell(View v, String name) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View k = g.getChildAt(i);
                if (name.contentEquals(k.getContentDescription() == null ? "" : k.getContentDescription())) return g;
                View found = cell(k, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the search field and waits out the debounce and the search. */
    static void search(Activity a, String q) {
        first(root(a), EditText.class).setText(q);
        Phone.settle(1200);
    }

    /** The id of the named item of the library the app loaded. */
    static long id(String name) {
        for (Item it : Shared.cache) if (it.name.equals(name)) return it.id;
        throw new AssertionError(name);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        Phone.settle(400);
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    /** The next activity the given one started, created as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && i.getComponent() == null) i = shadowOf(from).getNextStartedActivity(); // permission prompts
        assertNotNull("started an activity", i);
        assertTrue(i.getComponent().getClassName(), type.getName().equals(i.getComponent().getClassName()));
        T a = Robolectric.buildActivity(type, i).setup().get();
        Phone.settle(500);
        return a;
    }

    /** The stand-in model installed as a finished download leaves it. */
    void installModel() throws Exception {
        File d = ModelState.dir(app);
        d.mkdirs();
        for (String f : ModelState.FILES)
            Files.copy(new File("stubs/model", f).toPath(), new File(d, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
