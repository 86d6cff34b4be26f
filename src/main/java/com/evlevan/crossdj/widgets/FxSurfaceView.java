package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * XY pad of the effects: x from left to right and y from bottom to top, both 0..1. The engine
 * reports the position (positionListener) and the effect state (fxEnabledListener), possibly off
 * the UI thread; the marker shows from the first position until resetCoordinates.
 */
public class FxSurfaceView extends View {

    /**
     * Marker position shown by setFakePosition (tutorial), in pad fractions.
     */
    private static final float FAKE_X = 0.7f, FAKE_Y = 0.6f;

    private final Paint gridPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edgePaint = new Paint();
    private volatile float posX, posY;
    private volatile boolean hasPosition, fxEnabled, fakePosition;

    public FxSurfaceView(Context context) {
        this(context, null);
    }

    public FxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = getResources().getDisplayMetrics().density;
        gridPaint.setColor(0xFF3A3D42);
        markerPaint.setStrokeWidth(2 * dp);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(2 * dp);
        setPlayerIdx(10);
    }

    public void setPlayerIdx(int playerIdx) {
        markerPaint.setColor(CrossUtils.getPlayerColor(playerIdx));
        edgePaint.setColor(markerPaint.getColor());
        invalidate();
    }

    /**
     * Native callback: [0] x, [1] y.
     */
    public void positionListener(float[] xy, int size) {
        if (size < 2)
            return;
        posX = xy[0];
        posY = xy[1];
        hasPosition = true;
        postInvalidate();
    }

    /**
     * Native callback: non-zero while the effect is on.
     */
    public void fxEnabledListener(int enabled) {
        fxEnabled = enabled != 0;
        postInvalidate();
    }

    /**
     * Hides the marker until the next position.
     */
    public void resetCoordinates() {
        hasPosition = false;
        postInvalidate();
    }

    /**
     * Shows a marker at a fixed place whatever the engine says.
     */
    public void setFakePosition(boolean fake) {
        fakePosition = fake;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(0xFF1E1F22);
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(w * i / 4f, 0, w * i / 4f, h, gridPaint);
            canvas.drawLine(0, h * i / 4f, w, h * i / 4f, gridPaint);
        }
        if (fxEnabled)
            canvas.drawRect(0, 0, w, h, edgePaint);
        if (hasPosition || fakePosition) {
            float x = (fakePosition ? FAKE_X : posX) * w;
            float y = (1 - (fakePosition ? FAKE_Y : posY)) * h;
            canvas.drawLine(x, 0, x, h, markerPaint);
            canvas.drawLine(0, y, w, y, markerPaint);
            canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 6, markerPaint);
        }
    }
}
