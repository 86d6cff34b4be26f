/*
 * Builds one deck's mixer strip from its inflated children (a gain slider, three EQ sliders, a
 * level meter and a cue monitor button) and links it both ways with the audio engine held in
 * CrossDJApplication.cross. setPlayerIdx binds the children, tags each slider with the deck's
 * MixerParameter, reorders the layout for the second deck and installs touch, click and layout
 * listeners. It has to run before the view is attached, because registerNativeListeners passes the
 * slider fields that only it assigns. User moves go out through onSliderProgressWillChange and the
 * monitor click to setMixerParameter. Engine changes come back through the native callbacks, which
 * are registered on attach and dropped on detach.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;

public class MixerView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener {
    /**
     * Deck index. 0 picks the A-side engine names and parameters and any other value picks the B
     * side, but the layout is mirrored only for exactly 1.
     */
    private int PlayerIdx = 0;
    private ImageButton monitorButton = null;
    /**
     * Last monitor state. The engine sets it through monitorListener, and a click flips it locally
     * before the new value is sent.
     */
    boolean isMonitoring = false;

    /**
     * Assigned only in setPlayerIdx. Each slider's tag holds the MixerParameter it drives.
     */
    private CrossSlider gainSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;

    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Engine callbacks are tied to window attachment, so a detached strip gets no updates.
     * Unregistering passes the same objects that were registered.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    protected void unRegisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainSlider);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, hiSlider);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, lowSlider);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, midSlider);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, this);
    }

    protected void registerNativeListeners() {
        String s;
        // Suffix for engine value names. Index 0 maps to A and every other index maps to B, so
        // index 1 gives volumeB.
        if (PlayerIdx == 0) {
            s = "A";
        } else {
            s = "B";
        }
        // Each call names the engine value, the class and method to call back, and that method's
        // JNI signature. (D)V is a method that takes a double and returns void, here each slider's
        // progressListener.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "volume" + s, "widgets/CrossSlider", "progressListener", "(D)V", gainSlider);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "bass" + s, "widgets/CrossSlider", "progressListener", "(D)V", lowSlider);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "mid" + s, "widgets/CrossSlider", "progressListener", "(D)V", midSlider);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "treble" + s, "widgets/CrossSlider", "progressListener", "(D)V", hiSlider);
        // (I)V matches monitorListener(int) below, so that method must keep its name and
        // signature.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "cueMonitor" + s, "MixerView", "monitorListener", "(I)V", this);
    }

    public void setPlayerIdx(final int playerIdx) {
        PlayerIdx = playerIdx;

        gainSlider = (CrossSlider) findViewById(R.id.gainSlider);
        // The tag is read back in onSliderProgressWillChange to know which engine parameter this
        // slider drives.
        gainSlider.setTag(PlayerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.VOLUME_A : CrossInstanceAbstraction.MixerParameter.VOLUME_B);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        lowSlider.setTag(PlayerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.EQ_BASS_A : CrossInstanceAbstraction.MixerParameter.EQ_BASS_B);

        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        midSlider.setTag(PlayerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.EQ_MID_A : CrossInstanceAbstraction.MixerParameter.EQ_MID_B);

        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        hiSlider.setTag(PlayerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.EQ_TREBBLE_A : CrossInstanceAbstraction.MixerParameter.EQ_TREBBLE_B);

        lowSlider.setPlayerIdx(PlayerIdx);
        midSlider.setPlayerIdx(PlayerIdx);
        hiSlider.setPlayerIdx(PlayerIdx);

        Vumeter vumeter = (Vumeter) findViewById(R.id.playerMeter);
        vumeter.setVolumeColor(CrossUtils.getPlayerColor(playerIdx));

        // The meter registry counts decks from 1, so index 0 becomes 1 and any other index becomes
        // 2.
        CrossDJActivity.volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, vumeter);


        //listeners setting
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
        // For deck 1 these children are taken out and added back in another order, so its strip
        // mirrors deck 0 with the gain column at the outer right end.
        if (PlayerIdx == 1) {
            View playerGainLayout = findViewById(R.id.gainSliderLayout);
            View mixSpacer = findViewById(R.id.mixSpacer);
            View monitorSpacer = findViewById(R.id.cueMonitorSpacer);
            removeView(playerGainLayout);
            removeView(mixSpacer);
            removeView(monitorButton);
            removeView(monitorSpacer);
            // On tablets the order becomes monitor spacer first, then the mix spacer, the monitor
            // button and finally the gain column, which gets a right-hand border.
            if (CrossDJActivity.isLayoutTablet) {
                playerGainLayout.setBackground(getResources().getDrawable(R.drawable.border_zone_right));
                if (monitorSpacer != null) addView(monitorSpacer, 0);
                addView(mixSpacer);
                // removeView only detaches direct children. If the button sits inside a nested
                // group it still has a parent, and adding it again would throw, so it is added
                // only when it was really detached.
                if (monitorButton.getParent() == null) {
                    addView(monitorButton);
                }

                addView(playerGainLayout);
            } else {
                // On phones the gain column is appended at the end and the mix spacer is inserted
                // at the front.
                addView(playerGainLayout);
                addView(mixSpacer, 0);
            }
            monitorButton.setBackgroundResource(R.drawable.btn_rounded_bg_right);

        } else {
            // For any index other than 1, each control reports its window rectangle to the
            // tutorial overlay whenever its layout changes, so the highlighted zones follow
            // resizes.
            gainSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    int[] tmp = new int[2];
                    v.getLocationInWindow(tmp);
                    // The zone is the location in the window plus the size from the new bounds. At
                    // (40, 200), with bounds 60 wide and 300 tall, this gives left 40, top 200,
                    // right 100 and bottom 500.
                    CrossDJActivity.tutoView.setVolumeZone(tmp[0], tmp[1], tmp[0] + (right - left), tmp[1] + (bottom - top));
                }
            });

            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    int[] tmp = new int[2];
                    v.getLocationInWindow(tmp);
                    CrossDJActivity.tutoView.setHiEqZone(tmp[0], tmp[1], tmp[0] + (right - left), tmp[1] + (bottom - top));
                }
            });

            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    int[] tmp = new int[2];
                    v.getLocationInWindow(tmp);
                    CrossDJActivity.tutoView.setMidEqZone(tmp[0], tmp[1], tmp[0] + (right - left), tmp[1] + (bottom - top));
                }
            });

            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    int[] tmp = new int[2];
                    v.getLocationInWindow(tmp);
                    CrossDJActivity.tutoView.setLowEqZone(tmp[0], tmp[1], tmp[0] + (right - left), tmp[1] + (bottom - top));
                }
            });

            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    int[] tmp = new int[2];
                    v.getLocationInWindow(tmp);
                    // Same rectangle as the slider zones, but passed as a Rect.
                    Rect r = new Rect(tmp[0], tmp[1], tmp[0] + (right - left), tmp[1] + (bottom - top));
                    CrossDJActivity.tutoView.setMonitorBtnZone(r);
                }
            });
        }

        // This view is the single change listener for all four sliders, and the tags set above
        // tell them apart.
        gainSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        Context c = getContext();
        CrossSlider.OnBlockingSliderTouchListener gainListener = new CrossSlider.OnBlockingSliderTouchListener(c, gainSlider, true),
                lowListener = new CrossSlider.OnBlockingSliderTouchListener(c, lowSlider),
                midListener = new CrossSlider.OnBlockingSliderTouchListener(c, midSlider),
                hiListener = new CrossSlider.OnBlockingSliderTouchListener(c, hiSlider);

        gainSlider.setOnTouchListener(gainListener);
        lowSlider.setOnTouchListener(lowListener);
        midSlider.setOnTouchListener(midListener);
        hiSlider.setOnTouchListener(hiListener);

        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click asks for the other state than the one the engine last reported.
                isMonitoring = !isMonitoring;
                // Sends 1.0 for on or 0.0 for off to this deck's monitor parameter. The button's
                // selected look is not changed here; it changes when the engine answers through
                // monitorListener.
                CrossDJApplication.cross.setMixerParameter((PlayerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.MONITOR_A : CrossInstanceAbstraction.MixerParameter.MONITOR_B), (isMonitoring ? 1.0 : 0.0));
            }
        });
    }


    @Override
    public void onSliderProgressWillChange(final CrossSlider s, final int progress) {
        // The tag set in setPlayerIdx names the engine parameter, and a slider that was never
        // tagged yields null here.
        CrossInstanceAbstraction.MixerParameter mp = (CrossInstanceAbstraction.MixerParameter) s.getTag();
        // Progress is divided by the slider's span to give a fraction. With a range of 0 to 100,
        // progress 50 sends 0.5 and progress 100 sends 1.0.
        CrossDJApplication.cross.setMixerParameter(mp, progress / (double) (s.getMaxProgress() - s.getMinProgress()));
    }

    /**
     * Does nothing until setPlayerIdx has bound monitorButton. The optional spacer is shown or
     * hidden together with the button, so no empty gap is left.
     */
    public void setShowMonitorButton(final boolean state) {
        if (monitorButton != null) {
            monitorButton.setVisibility(state ? View.VISIBLE : View.GONE);
            final View monitorSpacer = findViewById(R.id.cueMonitorSpacer);
            if (monitorSpacer != null) monitorSpacer.setVisibility(state ? View.VISIBLE : View.GONE);
        }

    }


    /**
     * Needs gainSlider from setPlayerIdx. When hiding, the gain slider stays but loses its thumb,
     * and the EQ groups that the layout has are hidden and replaced by a label.
     */
    public void setHideMixerThumbs(final boolean state) {
        gainSlider.hideThumb(state);

        View lowSliderAndLabel = findViewById(R.id.lowSliderAndLabel);
        View midSliderAndLabel = findViewById(R.id.midSliderAndLabel);
        View hiSliderAndLabel = findViewById(R.id.hiSliderAndLabel);
        if (lowSliderAndLabel != null)
            lowSliderAndLabel.setVisibility(state ? View.GONE : View.VISIBLE);
        if (midSliderAndLabel != null)
            midSliderAndLabel.setVisibility(state ? View.GONE : View.VISIBLE);
        if (hiSliderAndLabel != null)
            hiSliderAndLabel.setVisibility(state ? View.GONE : View.VISIBLE);

        if (state) {
            TextView replacement = new TextView(getContext());
            replacement.setTag("Label_externalMixer");
            replacement.setText("External Mixer Mode");
            replacement.setTextColor(Color.WHITE);
            // Zero width with weight 70 makes the label take a weighted share of the spare width,
            // filling the room the hidden EQ groups left.
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lllp.weight = 70;
            replacement.setGravity(Gravity.CENTER);
            replacement.setLayoutParams(lllp);
            // Index 1 places the label right after the first child.
            addView(replacement, 1);
        } else {
            // No field keeps the label, so the tag set above is how it is found again.
            View toRemove = findViewWithTag("Label_externalMixer");
            if (toRemove != null) {
                removeView(toRemove);
            }
        }
    }

    // Called from native code, registered by name in registerNativeListeners
    @SuppressWarnings("unused")
    public void monitorListener(final int newValue) {
        // Any non-zero engine value counts as on. Storing it keeps the next click's toggle in step
        // with the engine.
        isMonitoring = newValue != 0;
        // Selected is the button's on look, and this is the only place it is updated.
        monitorButton.setSelected(isMonitoring);
    }
}
