/*
 * Turns touch events into one Matrix that the view draws through. On the first touch and on each
 * pointer down or up it snapshots the transform, the pointers' centroid and their mean distance
 * from it. Each move then rebuilds the transform from that snapshot: it scales by the span ratio
 * around the start centroid and translates by the centroid's shift. limitTransform clamps scale
 * and position after every move before the listener is told. Bounds come in through setImageBounds
 * and setViewBounds, and disabling resets the transform to identity.
 */
package com.obsano.util.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zoom controller: a pinch scales between 1x and MAX_SCALE around its centre, a drag pans while
 * zoomed in, and the transformed image always covers the view where it is larger than the view
 * and is centred where it is smaller.
 */
public class DefaultControllerZoomable implements ControllerZoomable {

    public static final float MAX_SCALE = 3.0f;

    /**
     * getTransform returns this instance itself, so holders see every change.
     */
    private final Matrix mTransform = new Matrix();
    /**
     * Every move starts again from this snapshot, so it replaces rather than adds to the previous
     * move's change.
     */
    private final Matrix mGestureStartTransform = new Matrix();
    private final RectF mImageBounds = new RectF();
    private final RectF mViewBounds = new RectF();
    /**
     * Scratch array for reading matrix values, reused on each call.
     */
    private final float[] mValues = new float[9];
    private boolean mEnabled = true;
    private Listener mListener;

    // centre and span of the pointers when the current gesture (or its pointer count) started
    private float mStartX;
    private float mStartY;
    private float mStartSpan;

    @Override
    public Matrix getTransform() {
        return mTransform;
    }

    @Override
    public void setImageBounds(RectF imageBounds) {
        mImageBounds.set(imageBounds);
    }

    @Override
    public void setViewBounds(RectF viewBounds) {
        mViewBounds.set(viewBounds);
    }

    @Override
    public float getScaleFactor() {
        // MSCALE_X is the whole scale here, since only equal x and y scales and translations are
        // ever applied.
        mTransform.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;
        if (!isEnabled) {
            // Disabling drops any zoom at once.
            mTransform.reset();
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isIdentity() {
        return mTransform.isIdentity();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Any change in the pointer count starts a new snapshot, so adding or lifting a finger
            // does not make the image jump.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = centre(event, -1, true);
                float y = centre(event, -1, false);
                mTransform.set(mGestureStartTransform);
                // The span check avoids dividing by zero when the pointers started on one spot.
                // Two fingers 100 px apart at the start (span 50) that are now 150 px apart (span
                // 75) scale by 1.5.
                if (event.getPointerCount() > 1 && mStartSpan > 0) {
                    float scale = span(event, -1, x, y) / mStartSpan;
                    mTransform.postScale(scale, scale, mStartX, mStartY);
                }
                mTransform.postTranslate(x - mStartX, y - mStartY);
                // Clamped around the current centroid.
                limitTransform(x, y);
                if (mListener != null) {
                    mListener.onTransformChanged(mTransform);
                }
                return true;
            default:
                // Other actions, such as ACTION_UP and ACTION_CANCEL, are consumed without a
                // change.
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        // a lifted pointer no longer counts
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // The snapshot includes any clamping applied on the previous move.
        mGestureStartTransform.set(mTransform);
        mStartX = centre(event, skip, true);
        mStartY = centre(event, skip, false);
        mStartSpan = span(event, skip, mStartX, mStartY);
    }

    /**
     * The mean of the x or y coordinates of all pointers except skip, or 0 when none remain.
     */
    private static float centre(MotionEvent event, int skip, boolean isX) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += isX ? event.getX(i) : event.getY(i);
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    /**
     * The mean distance of the counted pointers from (x, y); with fewer than two pointers it is 0,
     * which turns scaling off. Pointers at (0,0) and (100,0) around (50,0) give 50.
     */
    private static float span(MotionEvent event, int skip, float x, float y) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
                count++;
            }
        }
        return count > 1 ? sum / count : 0;
    }

    /**
     * Keeps the scale within 1..MAX_SCALE (around the pinch centre) and the image inside the
     * view's bounds.
     */
    private void limitTransform(float pivotX, float pivotY) {
        float scale = getScaleFactor();
        // A pinch down to scale 0.5 is multiplied by 2 around the pivot, back to 1.
        if (scale < 1f) {
            mTransform.postScale(1f / scale, 1f / scale, pivotX, pivotY);
        } else if (scale > MAX_SCALE) {
            // Scale 4.5 is multiplied by 3/4.5, back to MAX_SCALE.
            mTransform.postScale(MAX_SCALE / scale, MAX_SCALE / scale, pivotX, pivotY);
        }
        RectF image = new RectF();
        // Without image bounds the view rectangle is taken as the content.
        mTransform.mapRect(image, mImageBounds.isEmpty() ? mViewBounds : mImageBounds);
        mTransform.postTranslate(offset(image.left, image.right, mViewBounds.left, mViewBounds.right),
                offset(image.top, image.bottom, mViewBounds.top, mViewBounds.bottom));
    }

    /**
     * Per axis, a side no longer than the view is centred, and a longer side is pushed so no gap
     * opens at an edge. With a view of 0..1000: an image of 0..800 moves by 100, an image of
     * -600..900 moves by 100, and an image of -200..1300 stays.
     */
    private static float offset(float imageStart, float imageEnd, float viewStart, float viewEnd) {
        if (imageEnd - imageStart <= viewEnd - viewStart) {
            return (viewStart + viewEnd) / 2 - (imageStart + imageEnd) / 2;
        } else if (imageStart > viewStart) {
            return viewStart - imageStart;
        } else if (imageEnd < viewEnd) {
            return viewEnd - imageEnd;
        }
        return 0;
    }
}
