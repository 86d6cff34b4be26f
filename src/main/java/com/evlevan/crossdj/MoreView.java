/*
 * Connects the panel's controls to the native mixer through CrossDJApplication.cross in both
 * directions. Slider and button changes go out as mixer parameters or activity calls, and
 * registerNativeListeners names Java methods that native code calls back to keep the sliders, cue
 * buttons and record button in step. The views are looked up in onFinishInflate, which must run
 * before any other member is used. The listeners registered there stay until
 * unregisterNativeListeners is called. The record, mix and automix callbacks apply their view
 * changes through runOnUiThread.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;

/**
 * The panel that slides over the main screen: master volume, deck gains, headphone cueing,
 * recording with the playing track, automix, and the way to my mixes, the store, the settings and
 * the tutorial (whose button the activity wires).
 */
public class MoreView extends RelativeLayout implements AutomixEngine.AutomixStateListener, PlayerFragment.InfoMixListener {

    private CrossSlider masterSlider, gainASlider, gainBSlider;
    private CrossButton recordButton, autoMixButton;
    private ViewGroup monitorCueLayout;
    private TextView infoRecord;

    public MoreView(Context context) {
        this(context, null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assumes the panel was inflated in a CrossDJActivity; any other context throws
     * ClassCastException on first use.
     */
    private CrossDJActivity getActivity() {
        return (CrossDJActivity) getContext();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        masterSlider = (CrossSlider) findViewById(R.id.gainMaster);
        masterSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, int progress) {
                // The master slider drives the music stream volume through the activity, not a
                // mixer parameter.
                getActivity().updateMusicStreamVolumeFromKnob(fraction(slider, progress));
            }
        });

        // The gain sliders send their tag's mixer parameter.
        CrossSlider.OnCrossSliderChangeListener mixerListener = new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, int progress) {
                // The tag, set by initMixerSlider, tells this one shared listener which deck's
                // volume to send.
                CrossDJApplication.cross.setMixerParameter((MixerParameter) slider.getTag(), fraction(slider, progress));
            }
        };
        gainASlider = initMixerSlider(R.id.gainA, MixerParameter.VOLUME_A, 0, mixerListener);
        gainBSlider = initMixerSlider(R.id.gainB, MixerParameter.VOLUME_B, 1, mixerListener);
        // The cueing controls: children 0 and 1 send deck A and deck B to the headphones.
        monitorCueLayout = (ViewGroup) findViewById(R.id.monitorCueLayout);
        // i serves as both the child index and the button's player index.
        for (int i = 0; i < 2; i++) {
            final MixerParameter monitor = i == 0 ? MixerParameter.MONITOR_A : MixerParameter.MONITOR_B;
            ((CrossButton) monitorCueLayout.getChildAt(i)).setPlayerIdx(i);
            monitorCueLayout.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's new selected state is the value sent: selected sends 1.0 and
                    // cleared sends 0.0.
                    v.setSelected(!v.isSelected());
                    CrossDJApplication.cross.setMixerParameter(monitor, v.isSelected() ? 1.0 : 0.0);
                }
            });
        }

        infoRecord = (TextView) findViewById(R.id.infoRecord);
        recordButton = (CrossButton) findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });

        autoMixButton = (CrossButton) findViewById(R.id.autoMixButton);
        autoMixButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplication()).automixEngine;
                // A missing engine counts as not started, so the click starts automix.
                if (automixEngine != null && automixEngine.isAutomixStarted()) {
                    getActivity().stopAutomix();
                } else {
                    getActivity().startAutomix();
                }
            }
        });
        findViewById(R.id.autoMixShuffleButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new selected state is what gets passed, so the button and the shuffle
                // setting flip together.
                v.setSelected(!v.isSelected());
                getActivity().shuffleAutomix(v.isSelected());
            }
        });

        findViewById(R.id.myMixesButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), MyMixesActivity.class));
            }
        });
        findViewById(R.id.storeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), CrossDJStore.class));
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), SettingsActivity.class),
                        CrossDJActivity.ADVANCED_SETTINGS_REQUEST_CODE);
            }
        });
        // The tutorial's pre-cueing slide points at this button with the panel down, so the zone
        // leaves out the panel's slide.
        findViewById(R.id.settingsButton).addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] point = new int[2];
                v.getLocationInWindow(point);
                // The window position includes the panel's translation. For example, with
                // translationY -300 and the button at window y 500, the stored top is 800.
                point[1] -= (int) getTranslationY();
                // Width and height come from the new bounds, so the zone keeps the button's size.
                CrossDJActivity.tutoView.setSettingsBtnZone(new Rect(point[0], point[1], point[0] + right - left, point[1] + bottom - top));
            }
        });
        // Registered only after every field is set, since the callbacks reach the sliders,
        // monitorCueLayout, recordButton and infoRecord.
        registerNativeListeners();
    }

    private CrossSlider initMixerSlider(int id, MixerParameter param, int playerIdx, CrossSlider.OnCrossSliderChangeListener listener) {
        CrossSlider slider = (CrossSlider) findViewById(id);
        // The tag doubles as the mixer parameter that the shared listener reads.
        slider.setTag(param);
        slider.setPlayerIdx(playerIdx);
        slider.setOnCrossSliderChangeListener(listener);
        return slider;
    }

    private static double fraction(CrossSlider slider, int progress) {
        // Maps progress to 0..1 within the slider's own range; for example, min 20, max 120 and
        // progress 70 give 50/100 = 0.5.
        return (progress - slider.getMinProgress()) / (double) (slider.getMaxProgress() - slider.getMinProgress());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The master slider shows the music stream volume, which the volume keys also change.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Guarded so a zero maximum never divides; a volume of 9 out of 15 shows as 0.6.
        if (max > 0) {
            masterSlider.progressListener(am.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) max);
        }
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        // Read again on each attach, since recording can change while the panel is detached; a
        // missing recorder shows as not recording.
        recordButton.setSelected(recorder != null && recorder.isRecording());
    }

    /**
     * Registered once, when inflated; the activity unregisters them when it ends.
     */
    protected void registerNativeListeners() {
        // Each call names a class path, a method and a JNI signature that native code will call;
        // "(D)V" takes a double and "(I)V" an int, so renaming these methods or changing their
        // parameter types breaks the callbacks.
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "master_vol", "widgets/CrossSlider", "progressListener", "(D)V", masterSlider);
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "volumeA", "widgets/CrossSlider", "progressListener", "(D)V", gainASlider);
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "volumeB", "widgets/CrossSlider", "progressListener", "(D)V", gainBSlider);
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "cueMonitorA", "MoreView", "cueMonitorAListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "cueMonitorB", "MoreView", "cueMonitorBListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(CBTarget.RECORDER, "state", "MoreView", "recordStateListener", "(I)V", this);
    }

    public void unregisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, masterSlider);
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, gainASlider);
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, gainBSlider);
        // One call per registered object; this single MIXER call with this covers both cue
        // callbacks.
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, this);
        CrossDJApplication.cross.unRegisterListener(CBTarget.RECORDER, this);
    }

    private void toggleRecord() {
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        if (recorder == null) {
            // Does nothing when no recorder exists.
            return;
        }
        if (recorder.isRecording()) {
            recorder.stopRecord();
        } else if (!recorder.startRecord()) {
            Toast.makeText(getContext(), "The mix cannot be recorded now.", Toast.LENGTH_SHORT).show();
        }
        // The button follows the recorder, not the click, so a failed start leaves it unselected.
        recordButton.setSelected(recorder.isRecording());
    }

    // Called from native code with the headphone cue of deck A, then of deck B.
    public void cueMonitorAListener(int value) {
        ((CrossButton) monitorCueLayout.getChildAt(0)).postSelected(value != 0);
    }

    public void cueMonitorBListener(int value) {
        ((CrossButton) monitorCueLayout.getChildAt(1)).postSelected(value != 0);
    }

    // Called from native code: 1 recording, 0 stopped.
    public void recordStateListener(final int state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setSelected(state != 0);
                // Clearing the info on stop removes the last track shown while recording.
                if (state == 0) {
                    infoRecord.setText("");
                }
            }
        });
    }

    /**
     * While recording, shows the track entering the mix.
     */
    @Override
    public void onMixEvent(final boolean isMixStarted, final String trackTitle, final String trackArtist) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds "title - artist", leaving out the artist part when it is null or empty.
                String info = trackTitle == null ? "" : trackTitle;
                if (trackArtist != null && !trackArtist.isEmpty()) {
                    info += " - " + trackArtist;
                }
                if (isMixStarted) {
                    infoRecord.setText(info);
                } else if (info.contentEquals(infoRecord.getText())) {
                    infoRecord.setText("");
                }
            }
        });
    }

    @Override
    public void automixChanged(final boolean isAutomixStarted) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoMixButton.setSelected(isAutomixStarted);
            }
        });
    }

    public void setShowCueingControls(boolean show) {
        // GONE rather than INVISIBLE, so hidden controls leave no gap in the layout.
        monitorCueLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowGainsAB(boolean show) {
        gainASlider.setVisibility(show ? VISIBLE : GONE);
        gainBSlider.setVisibility(show ? VISIBLE : GONE);
    }
}
