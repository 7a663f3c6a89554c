/*
 * Holds the app's colour constants and builds views from them: rounded backgrounds sized in dp,
 * and pill-shaped text chips whose colours follow an active flag.
 */
package net.fenmeno.gallery;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** Shared colours + small view helpers for the activities. */
final class Ui {
    private Ui() {}

    // App palette.
    static final int BG = 0xFF15121F;        // page background
    static final int SURFACE = 0xFF2B2142;   // cards, chips
    static final int TEXT = 0xFFEDE9F7;      // primary text
    static final int MUTED = 0xFFA59CBF;     // secondary text
    static final int ACCENT = 0xFFFF7A59;    // accent
    static final int SCRIM = 0xAA000000;     // viewer chrome background
    static final int PLACEHOLDER = 0xFF241F33; // grid cell loading state

    /**
     * Converts dp to whole pixels with the context's display metrics, rounding to the nearest; at
     * density 2.0, 14dp gives 28px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static GradientDrawable rounded(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // The radius is taken in dp and converted here, so 18 gives the same visible rounding on
        // every screen density.
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    static TextView pill(Context c, String text, boolean active) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int h = dp(c, 14), v = dp(c, 8);
        tv.setPadding(h, v, h, v);
        tv.setClickable(true);
        tv.setFocusable(true);
        stylePill(c, tv, active);
        return tv;
    }

    /**
     * Active pills get the accent fill with page-background text, and others get the surface fill
     * with primary text. Calling this again on an existing pill switches its state without
     * rebuilding it.
     */
    static void stylePill(Context c, TextView tv, boolean active) {
        tv.setBackground(rounded(c, active ? ACCENT : SURFACE, 18));
        tv.setTextColor(active ? BG : TEXT);
    }
}
