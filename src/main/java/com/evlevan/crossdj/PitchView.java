/*
 * Shows one deck's pitch slider and an LED that lights in the deck's colour when pitch sits near
 * the centre. Pitch flows both ways: slider moves go to the engine through
 * onSliderProgressWillChange, and the engine's pitch comes back through pitchListener, registered
 * while the view is attached. setPlayerIdx must run after the children are inflated and before
 * sizing, drawing or pitch callbacks, since it looks up freqSlider, which those use.
 * pitchRangeFactor scales both directions, and setPlayerIdx's index also picks the LED's side and
 * colour.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

public class PitchView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener {

    private int PlayerIdx = 0;

    private float ledCenterX;

    private float ledRadius;

    private float ledCenterY;

    private Paint ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CrossSlider freqSlider;

    private int ledColor;

    /**
     * Engine pitch offset per slider step; setPitchRange sets it, e.g. 800 gives 0.008.
     */
    protected double pitchRangeFactor = 0.001;
    private double currentPitchValue = 1d;

    public PitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A layout draws nothing of its own unless told to: onDraw draws the LED.
        setWillNotDraw(false);
    }

    public PitchView(Context context) {
        this(context, null);
    }

    public PitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setPitchRange(int value) {
        this.pitchRangeFactor = value / 100000d;
        // The last pitch is replayed so the slider moves to where the same pitch falls under the
        // new range.
        pitchListener(currentPitchValue);
    }

    /**
     * Maps engine pitch to slider progress 0 to 1000. Pitch 1.0 gives (2-1)/2 - 0.5 = 0, then 0.5,
     * so progress 500 and the LED lit. With factor 0.008 the multiplier is 1/8, so pitch 0.9 gives
     * 0.05/8 + 0.5 = 0.50625, progress 506, LED black. Results are clamped to 0 to 1.
     */
    public void pitchListener(double value) {
        currentPitchValue = value;
        /* Normalize pitch */
        double translatedValue = (float) ((2d - value) / 2d);
        translatedValue = translatedValue - 0.5;
        translatedValue = translatedValue * (1.0 / (1000.0 * pitchRangeFactor)) + 0.5;
        double finalValue = Math.min(Math.max(0, translatedValue), 1);

        // Lit only in the open band 0.495 to 0.505, i.e. progress 496 to 504.
        if (finalValue > 0.495 && finalValue < 0.505)
            ledPainter.setColor(ledColor);
        else
            ledPainter.setColor(Color.BLACK);
        freqSlider.setProgress((int) (finalValue * 1000));
        // postInvalidate, unlike invalidate, may be called from any thread.
        postInvalidate();
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, int progress) {
        CrossInstanceAbstraction.PlayerParameter param = (CrossInstanceAbstraction.PlayerParameter) slider.getTag();
        // Slider centre 500 sends 0.5; each step away adds pitchRangeFactor, so progress 600 at
        // factor 0.001 sends 0.6.
        CrossDJApplication.cross.setPlayerParameter(PlayerIdx, param, (progress - 500) * pitchRangeFactor + 0.5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int measuredHeight = h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom();
        float density = getResources().getDisplayMetrics().density;
        // During layout, onLayout runs after onSizeChanged, so the slider-centred Y set there
        // replaces this value.
        ledCenterY = ((h + measuredHeight) / 2);
        ledRadius = (3 * density);
        // Deck 0 puts the LED 16 dp from the left edge, any other deck 16 dp from the right; at
        // density 2 that is 32 px, with a 6 px radius.
        if (PlayerIdx == 0)
            ledCenterX = 16 * density;
        else
            ledCenterX = w - 16 * density;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ledCenterY = freqSlider.getTop() + freqSlider.getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
    }

    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        freqSlider = ((CrossSlider) findViewById(R.id.pitchSlider));
        freqSlider.setTag(CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE);
        freqSlider.setOnCrossSliderChangeListener(this);
        freqSlider.setPlayerIdx(playerIdx);
        ledColor = CrossUtils.getPlayerColor(playerIdx);
        ledPainter.setColor(ledColor);
        CrossSlider.OnBlockingSliderTouchListener pitchTouch = new CrossSlider.OnBlockingSliderTouchListener(getContext(), freqSlider);
        freqSlider.setOnTouchListener(pitchTouch);

    }

    protected void registerNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = PlayerIdx == 0 ? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        // Names this method and its JNI signature, one double and no return, as strings, so
        // pitchListener's name and parameter type must stay in step with them.
        CrossDJApplication.cross.registerListener(target, "pitch", "PitchView", "pitchListener", "(D)V", this);
    }

    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = PlayerIdx == 0 ? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration follows attachment and removal follows detachment, so callbacks arrive only
        // while the view is on screen.
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
    }

}
