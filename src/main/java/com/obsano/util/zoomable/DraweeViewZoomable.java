/*
 * Draws a Fresco DraweeView through the matrix of a DefaultControllerZoomable so the image can be
 * pinched and panned. On layout and on every touch it hands the current image and view rectangles
 * to the controller, then passes touches to it. The controller calls back onTransformChanged,
 * which only invalidates, and onDraw applies the transform around the superclass's drawing.
 */
package com.obsano.util.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * DraweeView that draws its image through the transform of a ControllerZoomable, so it can be
 * pinched and panned.
 */
public class DraweeViewZoomable extends DraweeView<GenericDraweeHierarchy> implements ControllerZoomable.Listener {

    private final RectF mImageBounds = new RectF();
    private final RectF mViewBounds = new RectF();
    /**
     * Fixed to the default controller; nothing outside can replace it.
     */
    private final ControllerZoomable mZoomableController = new DefaultControllerZoomable();

    public DraweeViewZoomable(Context context) {
        super(context);
        init();
    }

    public DraweeViewZoomable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraweeViewZoomable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // FIT_CENTER keeps the whole image inside the view at scale 1, which is the controller's
        // lower limit.
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build());
        mZoomableController.setListener(this);
    }

    private void updateBounds() {
        // Empty while no image is set, and the controller then works with the view rectangle.
        getHierarchy().getActualImageBounds(mImageBounds);
        mViewBounds.set(0, 0, getWidth(), getHeight());
        mZoomableController.setImageBounds(mImageBounds);
        mZoomableController.setViewBounds(mViewBounds);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the transform from reaching anything drawn after this view.
        int saveCount = canvas.save();
        canvas.concat(mZoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the image bounds are known only once the image is set
        updateBounds();
        // The controller returns false only when disabled, and the DraweeView then handles the
        // touch itself.
        if (mZoomableController.onTouchEvent(event)) {
            if (!mZoomableController.isIdentity()) {
                // While zoomed or panned, the parent may not take over the gesture; at identity a
                // swipe can still reach it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTransformChanged(Matrix transform) {
        invalidate();
    }
}
