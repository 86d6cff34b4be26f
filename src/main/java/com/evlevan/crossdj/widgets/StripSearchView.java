package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Seek bar of a deck in milliseconds (max = track duration), marked with the cue, the active loop
 * and the hot cues; the secondary progress shows how much of the track is cached. The engine
 * callbacks may come from any thread.
 */
public class StripSearchView extends SeekBar {

    private final TrackMarks marks;

    public StripSearchView(Context context) {
        this(context, null);
    }

    public StripSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        marks = new TrackMarks(getResources().getDisplayMetrics().density);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setPlayerIdx(int playerIdx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList color = ColorStateList.valueOf(CrossUtils.getPlayerColor(playerIdx));
            setProgressTintList(color);
            setThumbTintList(color);
        }
    }

    public void setTrackDuration(double durationMs) {
        setMax((int) durationMs);
        postInvalidate();
    }

    public void resetLocatorsAndLoops() {
        marks.resetLocatorsAndLoop();
        postInvalidate();
    }

    // Native callbacks, registered by PlayerFragment.

    public void cuePosListener(double positionMs) {
        marks.cuePos = positionMs;
        postInvalidate();
    }

    /**
     * Cached part of the track, from 0 to 1.
     */
    public void cacheProgressListener(double fraction) {
        setSecondaryProgress((int) (fraction * getMax()));
    }

    public void loopListener(float[] params, int size) {
        if (marks.setLoop(params, size))
            postInvalidate();
    }

    public void locatorListener(float[] params, int size) {
        if (marks.setLocator(params, size))
            postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        if (max <= 0)
            return;
        int left = getPaddingLeft();
        marks.draw(canvas, left, 0, max / (double) (getWidth() - left - getPaddingRight()), getHeight());
    }
}
