/*
 * Clips everything an ImageView draws to a rounded rectangle or, while no radius is set, to a
 * circle centred in the view. setRectAdius stores the radius and invalidates. onDraw then rebuilds
 * one reused path from the current size on every frame, clips the canvas to it, and lets ImageView
 * draw inside the clip.
 */
package com.cysator.open.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：按圆角裁剪任何 drawable（包括 Glide 的占位图和过渡图）。
 * 未设置圆角时显示为圆形。
 */
public class RoundImageView extends ImageView {

    /** Corner radius in px; below zero means a circle. */
    private float radius = -1;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hardware canvases clip to a path only from API 18; minSdk is 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A software layer makes clipPath work on these older canvases, at the cost of
            // hardware acceleration for this view.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * 设置圆角半径（px），最大为短边的一半
     */
    public void setRectAdius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float half = Math.min(width, height) / 2f;
        clipPath.reset();
        if (radius < 0) {
            clipPath.addCircle(width / 2f, height / 2f, half, Path.Direction.CW);
        } else {
            // Capping at half the short side keeps the corners from overlapping: a 100 by 60 view
            // with radius 40 gets 30.
            float r = Math.min(radius, half);
            bounds.set(0, 0, width, height);
            clipPath.addRoundRect(bounds, r, r, Path.Direction.CW);
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
