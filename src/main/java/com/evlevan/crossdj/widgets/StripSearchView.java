package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evlevan.crossdj.utils.CrossUtils;

import java.util.Arrays;

/**
 * Seek bar of a deck in milliseconds (max = track duration), marked with the cue, the active loop
 * and the hot cues; the secondary progress shows how much of the track is cached. The engine
 * callbacks may come from any thread.
 */
public class StripSearchView extends SeekBar {

    private static final int MAX_LOCATORS = 16;

    private final Paint cuePaint = new Paint();
    private final Paint loopPaint = new Paint();
    private final Paint locatorPaint = new Paint();
    private final float[] locators = new float[MAX_LOCATORS];
    private volatile double cuePos = -1;
    private volatile float loopStart, loopEnd;
    private volatile boolean loopActive;

    public StripSearchView(Context context) {
        this(context, null);
    }

    public StripSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = getResources().getDisplayMetrics().density;
        cuePaint.setColor(0xFFFFFFFF);
        cuePaint.setStrokeWidth(2 * dp);
        locatorPaint.setColor(0xFFFFD700);
        locatorPaint.setStrokeWidth(2 * dp);
        loopPaint.setColor(0x6666CC33);
        Arrays.fill(locators, -1);
    }

    public void setPlayerIdx(int playerIdx) {
        ColorStateList color = ColorStateList.valueOf(CrossUtils.getPlayerColor(playerIdx));
        setProgressTintList(color);
        setThumbTintList(color);
    }

    public void setTrackDuration(double durationMs) {
        setMax((int) durationMs);
        postInvalidate();
    }

    public void resetLocatorsAndLoops() {
        Arrays.fill(locators, -1);
        loopActive = false;
        postInvalidate();
    }

    // Native callbacks, registered by PlayerFragment.

    public void cuePosListener(double positionMs) {
        cuePos = positionMs;
        postInvalidate();
    }

    /**
     * Cached part of the track, from 0 to 1.
     */
    public void cacheProgressListener(double fraction) {
        setSecondaryProgress((int) (fraction * getMax()));
    }

    /**
     * [0] start ms, [1] end ms, [2] length id, [3] > 0 while active.
     */
    public void loopListener(float[] params, int size) {
        if (size < 4)
            return;
        loopStart = params[0];
        loopEnd = params[1];
        loopActive = params[3] > 0;
        postInvalidate();
    }

    /**
     * [0] locator number, [1] position ms (negative once removed).
     */
    public void locatorListener(float[] params, int size) {
        int num = size < 2 ? -1 : (int) params[0];
        if (num < 0 || num >= MAX_LOCATORS)
            return;
        locators[num] = params[1];
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        if (max <= 0)
            return;
        int left = getPaddingLeft(), h = getHeight();
        float msToPx = (getWidth() - left - getPaddingRight()) / (float) max;
        if (loopActive && loopEnd > loopStart)
            canvas.drawRect(left + loopStart * msToPx, 0, left + loopEnd * msToPx, h, loopPaint);
        for (float locator : locators) {
            if (locator >= 0)
                canvas.drawLine(left + locator * msToPx, 0, left + locator * msToPx, h, locatorPaint);
        }
        if (cuePos >= 0) {
            float x = (float) (left + cuePos * msToPx);
            canvas.drawLine(x, 0, x, h, cuePaint);
        }
    }
}
