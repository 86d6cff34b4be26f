/*
 * Builds the settings screen from the preferences resource, adds an auto-fade duration seek bar to
 * its "mixer" category, and reacts to two kinds of events while it lives: changes of shared
 * preferences and completed purchases. Both listeners are registered in onCreate and removed in
 * onDestroy, so no callback reaches the screen after it is gone. The result starts as a plain
 * RESULT_OK and is replaced by the "needToQuit" result when a restart setting changes. Nothing
 * resets it afterwards, so one such change during the visit is enough.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelia.djvirtual.R;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screen (R.xml.preferences). It returns RESULT_OK to CrossDJActivity: with
 * "connectToMidiController" from the MIDI button (ChoiceBarPreference), with "needToQuit" once a
 * setting the engine reads only at start has changed, and plain otherwise.
 */
public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, InAppBillingManager.InAppBillingListener {

    /**
     * Changing one of these keys shows the restart notice and sets the "needToQuit" result; any
     * other key changes silently.
     */
    private static final List<String> RESTART_KEYS = Arrays.asList("open_sl_mode", "rec_type");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The seek bar setting is added after the resource is loaded because it goes into the
        // "mixer" category that the resource defines; its default is 5 seconds.
        addPreferencesFromResource(R.xml.preferences);
        ((PreferenceCategory) findPreference("mixer")).addPreference(
                new SecondsPreference(this, "automix_fade_duration", "Auto-fade duration", 5));
        updateAudioMixMode();
        // Set before any change, so that leaving the screen without touching a restart key still
        // answers a plain RESULT_OK.
        setResult(RESULT_OK);

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // When the billing manager is null, no purchase can refresh the mix mode while this screen
        // shows.
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.registerInAppBillingListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
        super.onDestroy();
    }

    /**
     * Without headphones or a split cable the mix mode is disabled; its "Force" button enables
     * it. While "advanced_audio" is not bought, ChoiceBarPreference shows the purchase instead.
     */
    private void updateAudioMixMode() {
        Preference audioMixMode = findPreference("audio_mix_mode");
        // Only the wired headset state is checked, once each time this runs; the summary and the
        // enabled state both follow this one flag.
        boolean cable = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
        audioMixMode.setSummary(cable ? R.string.advanced_audio_cable_summary
                : R.string.advanced_audio_no_cable_summary);
        audioMixMode.setEnabled(cable);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are matched by equality against the list; unrelated keys leave the result as it
        // was.
        if (RESTART_KEYS.contains(key)) {
            setResult(RESULT_OK, new Intent().putExtra("needToQuit", true));
            Toast.makeText(this, R.string.info_restart_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccessTransaction(String productId) {
        if (InAppBillingManager.SKU_ADVANCED_AUDIO.equals(productId)) {
            // The refresh is posted to the UI thread because it changes preference views, whatever
            // thread delivers the purchase.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAudioMixMode();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase offered by the audio mix mode comes back here.
        if (CrossDJApplication.iabManager == null
                || !CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            // Request codes that the billing manager does not claim, or all of them when it is
            // null, get the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** An int setting in seconds, from 1 to 15, set with a seek bar (R.layout.seek_bar_preference). */
    private static class SecondsPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
        private static final int MIN = 1;
        /**
         * The seek bar counts from 0, so its maximum is MAX - MIN = 14 and a progress p stands for
         * p + 1 seconds.
         */
        private static final int MAX = 15;
        private final int defaultSeconds;
        private TextView valueView;

        SecondsPreference(Context context, String key, String title, int defaultSeconds) {
            super(context);
            this.defaultSeconds = defaultSeconds;
            setKey(key);
            setTitle(title);
            setLayoutResource(R.layout.seek_bar_preference);
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            int seconds = getPersistedInt(defaultSeconds);
            valueView = (TextView) view.findViewById(R.id.seekBarPrefValue);
            valueView.setText(seconds + " s");
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
            // The listener is detached while max and progress are set, so these programmatic
            // changes do not call back into this preference; it is attached again at the end.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setMax(MAX - MIN);
            seekBar.setProgress(seconds - MIN);
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only moves made by the user are saved; for example, dragging to progress 4 stores 5
            // and shows "5 s".
            if (fromUser) {
                persistInt(progress + MIN);
                valueView.setText((progress + MIN) + " s");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
