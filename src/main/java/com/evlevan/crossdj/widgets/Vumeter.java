/*
 * Draws SEGMENTS equal bars along the longer inner side and lights the first round(volume*12),
 * counted from the bottom or the left. setVolume clamps the level, stores it in a volatile field
 * and posts a redraw. That lets an audio thread feed it while onDraw runs on the UI thread.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordelia.djvirtual.R;

/**
 * Level meter of segments along its longer side (bottom to top when taller than wide). Lit
 * segments take the volume colour, the others the same colour at backgroundSliderAlpha.
 */
public class Vumeter extends View {

    private static final int SEGMENTS = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int backgroundAlpha;
    private int volumeColor = 0xFFFFFFFF;
    private volatile float volume = 0f;

    public Vumeter(Context context) {
        this(context, null);
    }

    public Vumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Vumeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Vumeter, defStyle, 0);
        // The alpha (0 to 255) for unlit segments; 60 when the layout sets none.
        backgroundAlpha = a.getInt(R.styleable.Vumeter_backgroundSliderAlpha, 60);
        a.recycle();
    }

    public void setVolumeColor(int color) {
        volumeColor = color;
        postInvalidate();
    }

    /**
     * Level from 0 to 1; callable from any thread.
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight(), h = getHeight() - top - getPaddingBottom();
        // Orientation follows the shape, so a square view is drawn horizontally.
        boolean vertical = h > w;
        float step = (vertical ? h : w) / (float) SEGMENTS;
        // A fifth of each step is left empty between segments: at the top of each vertical
        // segment, or at the right of each horizontal one.
        float gap = step / 5;
        // Rounds to the nearest segment: 0.5 lights 6, and 0.04 lights none (0.48 rounds to 0).
        int lit = Math.round(volume * SEGMENTS);
        for (int i = 0; i < SEGMENTS; i++) {
            // Setting the colour on every pass restores the colour's own alpha after a dimmed
            // segment, including for the first segment of the next frame.
            paint.setColor(volumeColor);
            if (i >= lit)
                paint.setAlpha(backgroundAlpha);
            if (vertical) {
                float bottom = top + h - i * step;
                canvas.drawRect(left, bottom - step + gap, left + w, bottom, paint);
            } else {
                float l = left + i * step;
                canvas.drawRect(l, top, l + step - gap, top + h, paint);
            }
        }
    }
}
