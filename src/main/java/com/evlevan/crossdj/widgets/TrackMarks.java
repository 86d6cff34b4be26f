package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;

/**
 * The marks the engine reports on a deck's track, in ms: the cue point, the active loop and the hot
 * cues. StripSearchView and WaveFormView keep and draw them; the engine's callbacks may come from any
 * thread.
 */
class TrackMarks {

    private static final int MAX_LOCATORS = 16;

    private final Paint cuePaint = new Paint();
    private final Paint loopPaint = new Paint();
    private final Paint locatorPaint = new Paint();
    private final float[] locators = new float[MAX_LOCATORS];
    volatile double cuePos = -1;
    private volatile float loopStart, loopEnd;
    private volatile boolean loopActive;

    TrackMarks(float density) {
        cuePaint.setColor(0xFFFFFFFF);
        cuePaint.setStrokeWidth(2 * density);
        locatorPaint.setColor(0xFFFFD700);
        locatorPaint.setStrokeWidth(2 * density);
        loopPaint.setColor(0x6666CC33);
        resetLocatorsAndLoop();
    }

    void resetLocatorsAndLoop() {
        Arrays.fill(locators, -1);
        loopActive = false;
    }

    /**
     * [0] start ms, [1] end ms, [2] length id, [3] > 0 while active. False when too short to read.
     */
    boolean setLoop(float[] params, int size) {
        if (size < 4)
            return false;
        loopStart = params[0];
        loopEnd = params[1];
        loopActive = params[3] > 0;
        return true;
    }

    /**
     * [0] locator number, [1] position ms (negative once removed). False for an unknown locator.
     */
    boolean setLocator(float[] params, int size) {
        int num = size < 2 ? -1 : (int) params[0];
        if (num < 0 || num >= MAX_LOCATORS)
            return false;
        locators[num] = params[1];
        return true;
    }

    /**
     * Draws the marks with x = left + (ms - startMs) / msPerPx.
     */
    void draw(Canvas canvas, float left, double startMs, double msPerPx, int h) {
        if (loopActive && loopEnd > loopStart)
            canvas.drawRect(x(loopStart, left, startMs, msPerPx), 0, x(loopEnd, left, startMs, msPerPx), h, loopPaint);
        for (float locator : locators) {
            if (locator >= 0)
                line(canvas, x(locator, left, startMs, msPerPx), h, locatorPaint);
        }
        if (cuePos >= 0)
            line(canvas, x(cuePos, left, startMs, msPerPx), h, cuePaint);
    }

    void line(Canvas canvas, float x, int h, Paint paint) {
        canvas.drawLine(x, 0, x, h, paint == null ? cuePaint : paint);
    }

    private static float x(double ms, float left, double startMs, double msPerPx) {
        return (float) (left + (ms - startMs) / msPerPx);
    }
}
