/*
 * Shows the shared item list as a full-screen horizontal pager, with one page per item snapped
 * into place by a PagerSnapHelper. The current index is updated only when scrolling settles, and
 * it is saved across recreation. Stills and video frames load through Glide, capped at maxPx. GIF
 * and WebP files are decoded on a two-thread pool and posted back to the UI thread, where each
 * holder's boundUri decides whether the result still applies. The bottom bar launches chooser
 * intents that grant read access, an info dialog, and tag dialogs that write fixes to EmbedStore
 * and bump the "idx_gen" preference.
 */
package net.fenmeno.gallery;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onCreate must call buildUi before scrollToPositionWithOffset and updateCounter, because lm,
 * counter and bottomBar are assigned only there.
 */
public class ViewerActivity extends Activity {
    /**
     * Intent extra holding the starting page; onCreate clamps it into the list's range.
     */
    static final String EXTRA_INDEX = "index";
    /**
     * Key in the saved-state bundle; it has the same text as EXTRA_INDEX but lives in a different
     * bundle.
     */
    private static final String S_INDEX = "index";

    /**
     * Read from Shared.items and not copied here, so adapter positions, current and every dialog
     * index into this same list.
     */
    private List<Item> items;
    /**
     * Page index used by the counter and every bottom-bar action; kept within 0 to size-1 and
     * changed only when a scroll comes to rest.
     */
    private int current;
    /**
     * Tracks whether a single tap last hid the system bars and the overlay controls; it starts
     * false.
     */
    private boolean barsHidden;
    private RecyclerView pager;
    private LinearLayoutManager lm;
    private PagerSnapHelper snap;
    private TextView counter;
    private LinearLayout bottomBar;
    /**
     * Largest edge in pixels that any decode may produce; it is set once in onCreate.
     */
    private int maxPx;
    /**
     * Two worker threads for animated decodes; shutdownNow in onDestroy makes any later execute
     * throw, and loadAnimated catches that.
     */
    private ExecutorService decoder;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        items = Shared.items;
        // Returning before decoder and buildUi run leaves decoder null, which onDestroy checks;
        // the UI fields are never used on this path.
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }
        decoder = Executors.newFixedThreadPool(2);
        // After recreation the saved position wins over the one in the intent
        int start = s != null ? s.getInt(S_INDEX, -1) : -1;
        // A value of -1 means nothing was saved, so the intent extra (default 0) is used instead.
        if (start < 0) start = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Clamps the start index, so with 5 items an index of 9 becomes 4 and an index of -3
        // becomes 0.
        current = Math.max(0, Math.min(items.size() - 1, start));
        // Decode cap: twice the screen's long edge, at most 4096 px
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080x2400 screen, 2400*2=4800 is capped to 4096; for a 720x1280 screen the cap is
        // 2560.
        maxPx = Math.min(4096, Math.max(dm.widthPixels, dm.heightPixels) * 2);
        // Draw behind the system bars; the insets are applied to the controls in buildUi
        getWindow().setDecorFitsSystemWindows(false);
        buildUi();
        // An offset of 0 puts the page flush with the start edge, and since pages match the
        // parent's size, that is the snapped position.
        lm.scrollToPositionWithOffset(current, 0);
        updateCounter();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(S_INDEX, current);
    }

    @Override
    protected void onDestroy() {
        // Interrupts queued and running decodes; any result posted later is dropped by the
        // isDestroyed check in loadAnimated.
        if (decoder != null) decoder.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        pager = new RecyclerView(this);
        lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(lm);
        pager.setAdapter(new PageAdapter());
        pager.setItemViewCacheSize(1);   // decodes are heavy; keep the cache small
        snap = new PagerSnapHelper();
        snap.attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView rv, int state) {
                // Reading the snap view only at IDLE keeps the counter from flickering through
                // pages during a fling.
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                View sv = snap.findSnapView(lm);
                if (sv == null) return;
                int p = lm.getPosition(sv);
                // The check skips the redundant update when the drag snaps back to the same page.
                if (p != RecyclerView.NO_POSITION && p != current) {
                    current = p;
                    updateCounter();
                }
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(14);
        counter.setBackground(Ui.rounded(this, Ui.SCRIM, 14));
        counter.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cp.topMargin = Ui.dp(this, 12);
        root.addView(counter, cp);

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setBackgroundColor(Ui.SCRIM);
        bottomBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        addAction(bottomBar, "Share", this::share);
        // The lambda reads current when it is clicked, so it opens the page on screen at that
        // moment, not the one present at build time.
        addAction(bottomBar, "Open with", () -> openWith(items.get(current)));
        addAction(bottomBar, "Info", this::showInfo);
        addAction(bottomBar, "Tags", this::showTags);
        root.addView(bottomBar,
            new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        int pad = Ui.dp(this, 8);
        // The listener keeps the controls clear of the system bars and the cutout that the window
        // now draws behind; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, wi) -> {
            Insets in = wi.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            // Top padding stays at pad because the bar sits at the bottom; only the sides and the
            // bottom absorb insets.
            bottomBar.setPadding(in.left + pad, pad, in.right + pad, in.bottom + pad);
            FrameLayout.LayoutParams cp2 = (FrameLayout.LayoutParams) counter.getLayoutParams();
            cp2.topMargin = in.top + Ui.dp(this, 12);
            counter.setLayoutParams(cp2);
            return wi;
        });
        setContentView(root);
    }

    private void addAction(LinearLayout bar, String text, Runnable action) {
        TextView b = Ui.pill(this, text, false);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        bar.addView(b, p);
    }

    private void updateCounter() {
        // With current 0 and 12 items, the counter reads "1 / 12".
        counter.setText((current + 1) + " / " + items.size());
    }

    /**
     * When no insets controller is available, only the overlay controls are toggled. When the bars
     * are hidden, a swipe shows them briefly without changing barsHidden.
     */
    private void toggleBars() {
        barsHidden = !barsHidden;
        WindowInsetsController ic = getWindow().getInsetsController();
        if (ic != null) {
            if (barsHidden) {
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ic.hide(WindowInsets.Type.systemBars());
            } else {
                ic.show(WindowInsets.Type.systemBars());
            }
        }
        int v = barsHidden ? View.GONE : View.VISIBLE;
        bottomBar.setVisibility(v);
        counter.setVisibility(v);
    }

    // --- Chooser-backed actions --------------------------------------

    private void share() {
        // The stream Uri is placed both in EXTRA_STREAM and in ClipData, so the read-permission
        // flag reaches the receiving app.
        Item it = items.get(current);
        Uri u = Uri.parse(it.uri);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeOf(it));
        send.putExtra(Intent.EXTRA_STREAM, u);
        send.setClipData(ClipData.newRawUri(it.name, u));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(send, "Share");
    }

    private void openWith(Item it) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(it.uri), mimeOf(it));
        // Clip data carries the read grant to the chosen app
        view.setClipData(ClipData.newRawUri(it.name, Uri.parse(it.uri)));
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(view, "Open with");
    }

    /**
     * The read grant is added to the chooser as well as the wrapped intent; any RuntimeException
     * from the launch becomes a toast instead of a crash.
     */
    private void startChooser(Intent action, String title) {
        Intent chooser = Intent.createChooser(action, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(chooser);
        } catch (RuntimeException e) {
            Toast.makeText(this, "No app can do that.", Toast.LENGTH_SHORT).show();
        }
    }

    private static String mimeOf(Item it) {
        // Expects mime to be non-null, since isEmpty is called on it; an empty value falls back to
        // a wildcard type chosen by kind.
        if (!it.mime.isEmpty()) return it.mime;
        return it.isVideo() ? "video/*" : "image/*";
    }

    // --- Tag list and correction -------------------------------------

    private void showTags() {
        // The labels list puts effective tags first and rejected ones after them, so a tap at
        // index i maps back by that offset. For example, with 3 effective and 2 rejected tags,
        // index 4 picks rejected.get(1).
        Item it = items.get(current);
        EmbedStore es = EmbedStore.get(this);
        List<String> ai = es.aiTags(it.id);
        java.util.Map<String, String> fixes = es.fixesFor(it.id);
        List<String> effective = TagFix.effective(ai, fixes);
        List<String> rejected = TagFix.rejected(fixes);

        List<String> labels = new ArrayList<>();
        for (String t : effective)
            labels.add(t + ("user".equals(fixes.get(t)) ? "   (yours)" : "   (auto)"));
        for (String r : rejected) labels.add(r + "   (marked \"not this\")");

        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this)
            .setTitle("Tags");
        if (labels.isEmpty()) {
            // This branch separates "nothing was ever recorded" from "every tag was rejected or
            // filtered out".
            b.setMessage(ai.isEmpty() && fixes.isEmpty()
                ? "No tags yet. Smart search adds them while indexing; you can add your own now."
                : "No tags.");
        } else {
            b.setItems(labels.toArray(new String[0]), (d, i) -> {
                if (i < effective.size()) tagActions(it, effective.get(i),
                    "user".equals(fixes.get(effective.get(i))));
                else {
                    es.clearFix(it.id, rejected.get(i - effective.size()));
                    tagsChanged("Tag allowed again");
                }
            });
        }
        b.setNeutralButton("Add tag", (d, i) -> askTag(it, null))
            .setPositiveButton("Close", null).show();
    }

    /**
     * A user-added tag offers only removal. For other tags, index 0 rejects, index 1 replaces, and
     * index 2 ("Keep") has no branch, so it just closes the dialog.
     */
    private void tagActions(Item it, String tag, boolean ours) {
        EmbedStore es = EmbedStore.get(this);
        String[] actions = ours ? new String[]{"Remove my tag"}
            : new String[]{"Not this", "Replace with...", "Keep"};
        new android.app.AlertDialog.Builder(this).setTitle(tag)
            .setItems(actions, (d, i) -> {
                if (ours) {
                    es.clearFix(it.id, tag);
                    tagsChanged("Tag removed");
                } else if (i == 0) {
                    es.setFix(it.id, tag, "reject");
                    tagsChanged("Marked \"not " + tag + "\". Search will stop showing it for that.");
                } else if (i == 1) askTag(it, tag);
            }).show();
    }

    private void askTag(Item it, String replacing) {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("tag, e.g. cat, receipt, beach");
        input.setSingleLine(true);
        new android.app.AlertDialog.Builder(this)
            .setTitle(replacing == null ? "Add a tag" : "Replace \"" + replacing + "\" with")
            .setView(input)
            .setPositiveButton("Save", (d, i) -> {
                // Input is normalised by TagFix.clean, and a result that is empty after cleaning
                // saves nothing.
                String tag = TagFix.clean(input.getText().toString());
                if (tag.isEmpty()) return;
                EmbedStore es = EmbedStore.get(this);
                // When replacing, the old tag is rejected before the new one is stored as a user
                // fix, so both changes are made with a single toast.
                if (replacing != null) es.setFix(it.id, replacing, "reject");
                es.setFix(it.id, tag, "user");
                tagsChanged("Tagged \"" + tag + "\"");
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void tagsChanged(String feedback) {
        // Bump the index generation so search picks up the change
        android.content.SharedPreferences prefs = ModelState.prefs(this);
        // Read-modify-write of the counter, for example 7 becomes 8; apply() writes
        // asynchronously.
        prefs.edit().putLong("idx_gen", prefs.getLong("idx_gen", 0) + 1).apply();
        Log.i("GALLERY-TAGS", "changed: " + feedback + " total fixes=" + EmbedStore.get(this).fixCount());
        Toast.makeText(this, feedback, Toast.LENGTH_SHORT).show();
    }

    private void showInfo() {
        Item it = items.get(current);
        StringBuilder sb = new StringBuilder();
        // A 4000x3000 item shows "4000 x 3000"; if either dimension is 0 or below, it shows
        // "unknown".
        String res = (it.width > 0 && it.height > 0) ? it.width + " x " + it.height : "unknown";
        sb.append("Name: ").append(it.name).append('\n')
          .append("Size: ").append(Fmt.size(it.size)).append('\n')
          .append("Date: ").append(Fmt.dateTime(it.dateMillis)).append('\n')
          .append("Resolution: ").append(res).append('\n');
        if (it.isVideo()) sb.append("Length: ").append(Fmt.duration(it.durationMs)).append('\n');
        try {
            sb.append(EmbedStore.get(this).exifInfo(it.id));
        } catch (RuntimeException e) { /* show the rest without EXIF details */ }
        sb.append("Album: ").append(it.bucket);
        new android.app.AlertDialog.Builder(this)
            .setTitle("Info")
            .setMessage(sb.toString())
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * A null drawable or a non-animated drawable fails the instanceof test and is ignored.
     */
    private static void stopAnimation(Drawable d) {
        if (d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).stop();
    }

    // --- Rendering ----------------------------------------------------

    private void loadStill(PageHolder h, Uri u) {
        // Bounds the bitmap to a maxPx square while keeping its aspect ratio; disk caching is off
        // and a black placeholder shows while loading.
        Glide.with(this).asBitmap().load(u)
            .override(maxPx, maxPx).fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(new android.graphics.drawable.ColorDrawable(Color.BLACK))
            .into(h.image);
    }

    /** Decodes GIF/WebP off the UI thread; falls back to Glide if that fails. */
    private void loadAnimated(PageHolder h, Item it, Uri u) {
        // The holder may be rebound before the decode finishes; the uri check drops stale results
        final String expect = it.uri;
        // execute throws RejectedExecutionException once onDestroy has shut the pool down; the
        // page then stays blank.
        try {
            decoder.execute(() -> {
                Drawable d = null;
                try {
                    d = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(getContentResolver(), u),
                        (decoder, info, src) -> {
                            // Scale down so the long edge fits maxPx
                            int w = info.getSize().getWidth();
                            int h2 = info.getSize().getHeight();
                            int longEdge = Math.max(w, h2);
                            // Inside this lambda, decoder is the ImageDecoder parameter, not the
                            // field. For example, a 6000x4000 image with maxPx 4096 has s≈0.6827
                            // and a target of 4096x2731.
                            if (longEdge > maxPx) {
                                float s = maxPx / (float) longEdge;
                                // The floor of 1 keeps very thin images from getting a zero target
                                // dimension.
                                decoder.setTargetSize(
                                    Math.max(1, Math.round(w * s)),
                                    Math.max(1, Math.round(h2 * s)));
                            }
                        });
                } catch (Throwable t) { /* falls back below */ }
                final Drawable fd = d;
                // Setting drawables and starting animation must happen on the UI thread.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // The holder was rebound or recycled meanwhile, so this decode is discarded
                    // and stopped before it can run unseen.
                    if (!expect.equals(h.boundUri)) {
                        stopAnimation(fd);
                        return;
                    }
                    // Animated results loop forever; a single-frame WebP or GIF decodes to a plain
                    // drawable and takes the next branch.
                    if (fd instanceof AnimatedImageDrawable) {
                        h.image.setImageDrawable(fd);
                        ((AnimatedImageDrawable) fd).setRepeatCount(
                            AnimatedImageDrawable.REPEAT_INFINITE);
                        ((AnimatedImageDrawable) fd).start();
                    } else if (fd != null) {
                        h.image.setImageDrawable(fd);
                    } else {
                        loadAnimatedFallback(h, u);
                    }
                });
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            /* executor already shut down */
        }
    }

    /**
     * Without asBitmap, Glide chooses the drawable type itself, under the same maxPx bound and
     * with no disk cache.
     */
    private void loadAnimatedFallback(PageHolder h, Uri u) {
        // Let Glide try what ImageDecoder could not decode
        Glide.with(this).load(u)
            .override(maxPx, maxPx).fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(h.image);
    }

    // --- Adapter ------------------------------------------------------

    private final class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @Override public int getItemCount() { return items.size(); }

        /**
         * Each page is a zoomable image with a centred play button. The click resolves the
         * holder's current binding position, so a reused holder opens the item it now shows.
         */
        @Override public PageHolder onCreateViewHolder(ViewGroup parent, int vt) {
            FrameLayout c = new FrameLayout(ViewerActivity.this);
            c.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ZoomImageView img = new ZoomImageView(ViewerActivity.this);
            // A single tap on any page toggles the system bars and the overlay controls.
            img.setOnSingleTap(ViewerActivity.this::toggleBars);
            c.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView play = new TextView(ViewerActivity.this);
            play.setText("\u25B6");
            play.setTextColor(Color.WHITE);
            play.setTextSize(40);
            play.setGravity(Gravity.CENTER);
            play.setBackground(Ui.rounded(ViewerActivity.this, Ui.SCRIM, 48));
            play.setClickable(true);
            play.setContentDescription("Play video");
            int s = Ui.dp(ViewerActivity.this, 96);
            c.addView(play, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
            PageHolder h = new PageHolder(c, img, play);
            play.setOnClickListener(v -> {
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) openWith(items.get(pos));
            });
            return h;
        }

        @Override public void onBindViewHolder(PageHolder h, int pos) {
            Item it = items.get(pos);
            // boundUri is set before any load starts, so a decode finishing afterwards can tell
            // whether it still belongs here.
            h.boundUri = it.uri;
            h.image.setImageDrawable(null);
            // The play button is shown only for videos; tapping it hands the file to another app
            // through openWith.
            h.play.setVisibility(it.isVideo() ? View.VISIBLE : View.GONE);
            Uri u = Uri.parse(it.uri);
            if (it.isVideo()) {
                // Videos show a still frame; the play button opens them elsewhere
                loadStill(h, u);
            } else if (it.isGif() || it.isWebp()) {
                loadAnimated(h, it, u);
            } else {
                loadStill(h, u);
            }
        }

        @Override public void onViewRecycled(PageHolder h) {
            // Clearing boundUri makes any decode still in flight for this holder stale.
            h.boundUri = null;
            // Stop off-screen animations
            stopAnimation(h.image.getDrawable());
            // Glide is skipped once the activity is destroyed; the drawable is still dropped
            // below.
            if (!isDestroyed()) Glide.with(ViewerActivity.this).clear(h.image);
            h.image.setImageDrawable(null);
        }
    }

    /**
     * boundUri is the only mutable field; it is written and read on the UI thread only.
     */
    private static final class PageHolder extends RecyclerView.ViewHolder {
        final ZoomImageView image;
        final TextView play;
        String boundUri;
        PageHolder(View v, ZoomImageView image, TextView play) {
            super(v);
            this.image = image;
            this.play = play;
        }
    }
}
