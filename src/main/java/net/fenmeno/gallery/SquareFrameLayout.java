/*
 * Makes a frame whose height always equals its measured width, so grid cells come out square.
 */
package net.fenmeno.gallery;

import android.content.Context;
import android.widget.FrameLayout;

/** A FrameLayout as tall as it is wide. */
final class SquareFrameLayout extends FrameLayout {
    SquareFrameLayout(Context c) { super(c); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec measures height under the same rules as width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
