/*
 * Shows two images from the intent, URI strings in extras "a" and "b" with labels "la" and "lb",
 * in equal halves of a black screen. pane() builds each half as a zoomable Glide-loaded image with
 * its label overlaid.
 */
package net.fenmeno.gallery;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** Two images side by side, each in a zoomable pane. */
public class CompareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // Side by side in landscape, stacked in portrait.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);
        // Weight 1 with a zero main-axis size splits the space evenly: width 0 and full height in
        // landscape, full width and height 0 in portrait.
        root.addView(pane(getIntent().getStringExtra("a"), getIntent().getStringExtra("la")),
                new LinearLayout.LayoutParams(landscape ? 0 : MATCH_PARENT,
                        landscape ? MATCH_PARENT : 0, 1));
        root.addView(pane(getIntent().getStringExtra("b"), getIntent().getStringExtra("lb")),
                new LinearLayout.LayoutParams(landscape ? 0 : MATCH_PARENT,
                        landscape ? MATCH_PARENT : 0, 1));
        setContentView(root);
    }

    private FrameLayout pane(String uri, String label) {
        // The label floats over the image's top-left corner.
        FrameLayout pane = new FrameLayout(this);
        ZoomImageView image = new ZoomImageView(this);
        pane.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A missing URI leaves the pane blank but still shows its label; a missing label shows as
        // empty text.
        if (uri != null) {
            Glide.with(this).load(Uri.parse(uri)).into(image);
        }
        TextView tag = new TextView(this);
        tag.setText(label == null ? "" : label);
        tag.setTextColor(0xFFFFFFFF);
        tag.setBackgroundColor(0x88000000);
        tag.setPadding(12, 6, 12, 6);
        // Added after the image, so it draws on top, sized to its text.
        pane.addView(tag, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return pane;
    }
}
