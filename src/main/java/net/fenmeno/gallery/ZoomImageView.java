/*
 * Shows a drawable through an image matrix that starts at the centred fit scale and afterwards
 * changes only by scaling about a focus point and by translating. Pinches and double taps both go
 * through zoomBy, and drags go through onScroll. Each of these ends in clampAndApply, which shifts
 * the matrix so the picture either fills the view edge to edge or sits centred in it. The zoom
 * field tracks the scale relative to fit, so fit resets it together with the matrix, and both a
 * new drawable and a new view size call fit. Touch handling asks the parent not to intercept while
 * zoomed or while more than one finger is down.
 */
package net.fenmeno.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture, zooms with a pinch or a double tap and
 * pans while zoomed. While zoomed it keeps drags for itself; at fit size the
 * parent (the viewer's pager) gets them.
 */
final class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 5f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;
    /**
     * Kept between 1 and MAX_ZOOM by zoomBy. The matrix scale is the fit scale times this value,
     * because translations leave the scale alone.
     */
    private float zoom = 1f; // relative to the fit scale
    private Runnable onSingleTap;

    ZoomImageView(Context c) {
        super(c);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTap != null) onSingleTap.run();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                // Toggles between two states: from any zoom above the threshold back to fit,
                // otherwise to DOUBLE_TAP_ZOOM about the tap point. For example, at zoom 1 the
                // factor 2.5 gives next = 2.5.
                if (isZoomed()) fit();
                else zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fit size the drag is not consumed, so nothing pans. Scroll distances are the
                // previous position minus the current one, so negating them moves the picture with
                // the finger.
                if (!isZoomed()) return false;
                matrix.postTranslate(-dx, -dy);
                clampAndApply();
                return true;
            }
        });
    }

    void setOnSingleTap(Runnable r) { onSingleTap = r; }

    /**
     * The small margin above 1 means a pinch that ends a hair above fit, such as 1.005, still
     * counts as not zoomed.
     */
    boolean isZoomed() { return zoom > 1.01f; }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        fit();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The fit scale depends on the view size. Before the first layout the width is 0 and fit
        // leaves an identity matrix, so this call is what fits the picture once a size is known.
        fit();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Both detectors see every event before the disallow decision below, so that decision uses
        // the zoom the event may just have changed.
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || e.getPointerCount() > 1);
        return true;
    }

    /** Back to the whole picture, centred. */
    void fit() {
        Drawable d = getDrawable();
        zoom = 1f;
        matrix.reset();
        // With no drawable, an unknown intrinsic size or no view size yet, the matrix stays
        // identity until the next setImageDrawable or onSizeChanged.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales uniformly to fit inside the view and centres the result. For example,
            // 4000×3000 in a 1000×2000 view scales by 0.25 to 1000×750 and sits 625 from the top.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamps the target zoom rather than the factor. At zoom 4 a factor of 2 gives next 5, so
        // the matrix scales by 1.25. At zoom 1 a shrinking pinch gives 1/1, which is no change.
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(next / zoom, next / zoom, x, y);
        zoom = next;
        clampAndApply();
    }

    // Keeps the picture over the view: centred where it is smaller, edge to edge where larger.
    private void clampAndApply() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // The mapped bounds give the picture's current span on each axis, and shift turns each
            // span into a per-axis correction.
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Returns the translation for one axis from the mapped span lo..hi. A span smaller than the
     * view is centred: span 100..400 in a view of 1000 gives (1000−300)/2 − 100 = 250. A larger
     * span has a gap at the low edge pulled back to 0 or a gap at the high edge pushed out to
     * size; otherwise the shift is 0.
     */
    private static float shift(float lo, float hi, float size) {
        if (hi - lo <= size) return (size - (hi - lo)) / 2 - lo;
        if (lo > 0) return -lo;
        if (hi < size) return size - hi;
        return 0;
    }
}
