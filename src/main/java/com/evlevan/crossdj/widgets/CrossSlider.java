package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Slider from 0 to maxProgress, horizontal (min on the left) or vertical (min at the
 * bottom). The thumb centre runs from padding to padding, as in AbsSeekBar; the label text sits
 * below the track. A drag reports each new progress to the change listener before applying it;
 * setProgress and the native progressListener move it without reporting.
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider slider, int progress);
    }

    public interface OnCrossSliderSizeChangedListener {
        void sliderSizeChanged(CrossSlider slider, int w, int h);
    }

    /**
     * Keeps the parents from taking over a slider gesture. With thumbOnly, a gesture that does not
     * start on the thumb (give or take the touch slop) is swallowed, so the slider cannot jump.
     */
    public static class OnBlockingSliderTouchListener implements OnTouchListener {
        private final CrossSlider slider;
        private final boolean thumbOnly;
        private final int touchSlop;
        private boolean blocked = false;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider, boolean thumbOnly) {
            this.slider = slider;
            this.thumbOnly = thumbOnly;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Rect thumb = slider.getThumbRect();
                thumb.inset(-touchSlop, -touchSlop);
                blocked = thumbOnly && !thumb.contains((int) event.getX(), (int) event.getY());
                if (v.getParent() != null)
                    v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return blocked;
        }
    }

    private int maxProgress, progress;
    private final boolean vertical;
    private Drawable thumb;
    private final int splitColor;
    private final String text;
    private final float dp;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int capColor = 0xFFE5E5E5;
    private boolean thumbHidden = false;
    private float dragOffset;
    private OnCrossSliderChangeListener changeListener;
    private OnCrossSliderSizeChangedListener sizeListener;

    public CrossSlider(Context context) {
        this(context, null);
    }

    public CrossSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossSlider, defStyle, 0);
        maxProgress = a.getInt(R.styleable.CrossSlider_maxProgress, 1000);
        progress = clamp(a.getInt(R.styleable.CrossSlider_progress, 0));
        vertical = a.getInt(R.styleable.CrossSlider_orientation, 0) == 1;
        thumb = a.getDrawable(R.styleable.CrossSlider_thumbDrawable);
        int grooveAlpha = a.getInt(R.styleable.CrossSlider_backgroundSliderAlpha, 255);
        splitColor = a.getColor(R.styleable.CrossSlider_splitColor, 0);
        text = a.getString(R.styleable.CrossSlider_text);
        a.recycle();

        groovePaint.setColor(0xFF1E1F22);
        groovePaint.setAlpha(grooveAlpha);
        progressPaint.setColor(CrossUtils.getPlayerColor(10));
        thumbPaint.setColor(0xFF808080);
        textPaint.setColor(0xFFB0B0B0);
        textPaint.setTextSize(11 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(maxProgress, value));
    }

    /**
     * Half the thumb length along the track: how far the thumb reaches past each track end.
     */
    public int getThumbOffset() {
        int length = thumb == null ? 0 : vertical ? thumb.getIntrinsicHeight() : thumb.getIntrinsicWidth();
        if (length <= 0)
            length = (int) (24 * dp);
        return length / 2;
    }

    /**
     * Bottom padding plus the room of the label.
     */
    public int getCrossPaddingBottom() {
        return getPaddingBottom() + (text == null ? 0 : (int) textPaint.getFontSpacing());
    }

    private int trackStart() {
        return vertical ? getHeight() - getCrossPaddingBottom() : getPaddingLeft();
    }

    private int trackLength() {
        return vertical ? getHeight() - getCrossPaddingBottom() - getPaddingTop()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float positionOf(int value) {
        float fraction = maxProgress == 0 ? 0 : value / (float) maxProgress;
        return vertical ? trackStart() - fraction * trackLength() : trackStart() + fraction * trackLength();
    }

    public Rect getThumbRect() {
        int half = getThumbOffset();
        int c = (int) positionOf(progress);
        if (vertical)
            return new Rect(getPaddingLeft(), c - half, getWidth() - getPaddingRight(), c + half);
        return new Rect(c - half, getPaddingTop(), c + half, getHeight() - getCrossPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null)
            sizeListener.sliderSizeChanged(this, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float breadth = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getCrossPaddingBottom();
        float across = (vertical ? getPaddingLeft() : getPaddingTop()) + breadth / 2;
        float half = 2 * dp;
        float start = trackStart(), end = vertical ? start - trackLength() : start + trackLength();
        float thumbPos = positionOf(progress);
        // With a split colour the progress is drawn from the middle, where the mark is.
        float from = splitColor != 0 ? positionOf(maxProgress / 2) : start;
        canvas.drawRect(track(end, start, across, half), groovePaint);
        canvas.drawRect(track(from, thumbPos, across, half), progressPaint);
        if (splitColor != 0) {
            capPaint.setColor(splitColor);
            canvas.drawRect(track(from - dp, from + dp, across, breadth / 2), capPaint);
        }
        if (text != null)
            canvas.drawText(text, getWidth() / 2f, getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
        if (thumbHidden)
            return;
        Rect t = getThumbRect();
        if (thumb != null) {
            thumb.setBounds(t);
            thumb.setState(getDrawableState());
            thumb.draw(canvas);
        } else {
            canvas.drawRect(t, thumbPaint);
            capPaint.setColor(capColor);
            canvas.drawRect(track(thumbPos - dp, thumbPos + dp, across, breadth / 2), capPaint);
        }
    }

    /**
     * Rect between two positions along the track, half thick across on each side of the centre.
     */
    private RectF track(float a, float b, float across, float halfThick) {
        float lo = Math.min(a, b), hi = Math.max(a, b);
        return vertical ? new RectF(across - halfThick, lo, across + halfThick, hi)
                : new RectF(lo, across - halfThick, hi, across + halfThick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || thumbHidden)
            return false;
        float pos = vertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on the thumb drags it from where it was grabbed; elsewhere it jumps.
                dragOffset = getThumbRect().contains((int) event.getX(), (int) event.getY())
                        ? pos - positionOf(progress) : 0;
                setPressed(true);
                // falls through: the touch also sets the progress
            case MotionEvent.ACTION_MOVE:
                int length = trackLength();
                if (length > 0) {
                    float fraction = (pos - dragOffset - trackStart()) / length;
                    if (vertical)
                        fraction = -fraction;
                    changeProgress(Math.round(fraction * maxProgress));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        return true;
    }

    private void changeProgress(int newProgress) {
        newProgress = clamp(newProgress);
        if (newProgress == progress)
            return;
        if (changeListener != null)
            changeListener.onSliderProgressWillChange(this, newProgress);
        progress = newProgress;
        invalidate();
    }

    /**
     * Moves the slider without telling the change listener; callable from any thread.
     */
    public void setProgress(int progress) {
        this.progress = clamp(progress);
        postInvalidate();
    }

    /**
     * Native callback (MIXER gains and EQs): the value the listeners send, progress / max.
     */
    public void progressListener(double value) {
        setProgress((int) Math.round(value * maxProgress));
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getMinProgress() {
        return 0;
    }

    public int getMidProgress() {
        return maxProgress / 2;
    }

    public void goToMaxProgress() {
        changeProgress(maxProgress);
    }

    public void goToMinProgress() {
        changeProgress(0);
    }

    public void goToMidProgress() {
        changeProgress(getMidProgress());
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /**
     * Drops any thumb drawable for the drawn thumb: a body with a cap line at its centre.
     */
    public void setDefaultThumbColors(int thumbColor, int capColor) {
        thumb = null;
        thumbPaint.setColor(thumbColor);
        this.capColor = capColor;
        invalidate();
    }

    public void setPlayerIdx(int playerIdx) {
        progressPaint.setColor(CrossUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    /**
     * A hidden thumb is not drawn and the slider ignores touches.
     */
    public void hideThumb(boolean hide) {
        thumbHidden = hide;
        invalidate();
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        changeListener = listener;
    }

    public void setOnCrossSliderSizeChangedListener(OnCrossSliderSizeChangedListener listener) {
        sizeListener = listener;
    }
}
