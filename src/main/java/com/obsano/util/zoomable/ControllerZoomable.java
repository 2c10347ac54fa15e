package com.obsano.util.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Touch-driven controller keeping a transform Matrix between image bounds and view bounds. It
 * reports changes to a single Listener.
 */
public interface ControllerZoomable {
    Matrix getTransform();
    void setImageBounds(RectF imageBounds);
    void setViewBounds(RectF viewBounds);
    float getScaleFactor();
    void setEnabled(boolean isEnabled);
    boolean isEnabled();
    boolean isIdentity();
    void setListener(Listener listener);
    boolean onTouchEvent(MotionEvent event);

    public interface Listener {
        void onTransformChanged(Matrix transform);
    }
}
