package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Whole-track overview behind the strip search: one bar per pixel column, the loudest envelope
 * point of that column, centred vertically. The caller invalidates after loading points.
 */
public class PeakView extends View {

    private final Paint peakPaint = new Paint();
    private volatile byte[] peaks;

    public PeakView(Context context) {
        this(context, null);
    }

    public PeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        peakPaint.setColor(0xFFE5E5E5);
    }

    public void setPeakColor(int color) {
        peakPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Envelope points, one unsigned byte each (5 ms per point).
     */
    public void preLoadPeakPoints(byte[] envelope) {
        peaks = envelope;
    }

    public void resetPeak() {
        peaks = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        byte[] points = peaks;
        int w = getWidth(), h = getHeight();
        if (points == null || points.length == 0 || w == 0)
            return;
        float middle = h / 2f;
        for (int x = 0; x < w; x++) {
            int from = (int) ((long) x * points.length / w);
            int to = Math.max(from + 1, (int) ((long) (x + 1) * points.length / w));
            int max = 0;
            for (int i = from; i < to && i < points.length; i++)
                max = Math.max(max, points[i] & 0xFF);
            float half = max / 255f * middle;
            canvas.drawLine(x + 0.5f, middle - half, x + 0.5f, middle + half, peakPaint);
        }
    }
}
