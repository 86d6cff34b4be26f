/*
 * Builds a closed three-point path once in the constructor, and nothing changes it afterwards.
 * draw fills that path and strokes it only when borderWidth is positive. Alpha and colour filter
 * go to both paints, and getOpacity always reports translucent.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A triangle pointing to one side of the given rect, filled and optionally outlined, with rounded
 * corners. The rect is kept as given, whatever bounds the host sets.
 */
public class ArrowDrawable extends Drawable {

    public enum Orientation {left, right, top, bottom}

    private final Path path = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;

    public ArrowDrawable(Rect bounds, int color, Orientation orientation) {
        // The short form has no border: the width is 0, so draw skips the stroke. The border
        // colour is 0 and the corners stay sharp.
        this(bounds, color, 0, orientation, 0, 0);
    }

    public ArrowDrawable(Rect bounds, int fillColor, int borderColor, Orientation orientation,
                         float borderWidth, float corner) {
        this.borderWidth = borderWidth;
        fillPaint.setColor(fillColor);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // A corner radius of 0 or less leaves the corners sharp. Setting the same effect on both
        // paints keeps the outline on the fill's rounded edge.
        if (corner > 0) {
            fillPaint.setPathEffect(new CornerPathEffect(corner));
            borderPaint.setPathEffect(new CornerPathEffect(corner));
        }
        // For a rect 0,0,20,10 pointing right, the path runs from (0,0) to (20,5) to (0,10), and
        // close adds the back edge.
        float l = bounds.left, t = bounds.top, r = bounds.right, b = bounds.bottom;
        switch (orientation) {
            case left:
                path.moveTo(r, t);
                path.lineTo(l, bounds.exactCenterY());
                path.lineTo(r, b);
                break;
            case right:
                path.moveTo(l, t);
                path.lineTo(r, bounds.exactCenterY());
                path.lineTo(l, b);
                break;
            case top:
                path.moveTo(l, b);
                path.lineTo(bounds.exactCenterX(), t);
                path.lineTo(r, b);
                break;
            // This case handles bottom, with the tip at the bottom centre and the base along the
            // top edge.
            default:
                path.moveTo(l, t);
                path.lineTo(bounds.exactCenterX(), b);
                path.lineTo(r, t);
                break;
        }
        path.close();
    }

    /**
     * Fills with the shader (e.g. a gradient) instead of the fill colour.
     */
    public void setPaintShader(Shader shader) {
        fillPaint.setShader(shader);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, fillPaint);
        // The stroke is drawn after the fill so it sits on top. A stroke is centred on the path,
        // so half its width reaches outside the rect.
        if (borderWidth > 0) {
            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        borderPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
