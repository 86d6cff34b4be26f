package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Sampler pad: its background is a SamplerPadDrawable, which draws the playing border and the
 * active loop picto. The playing and looping states come from engine callbacks, possibly off the
 * UI thread.
 */
public class PadButton extends TextView {

    private final SamplerPadDrawable padDrawable;
    private boolean empty = true;
    private volatile boolean playing, looping;

    public PadButton(Context context) {
        this(context, null);
    }

    public PadButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        padDrawable = new SamplerPadDrawable(getResources());
        setBackground(padDrawable);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    /**
     * Back to stopped, not looping.
     */
    public void resetPadState() {
        setPlaying(false);
        setLooping(false);
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        padDrawable.setPlayingState(playing);
        postInvalidate();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        padDrawable.setShouldDrawActiveLoop(looping);
        postInvalidate();
    }
}
