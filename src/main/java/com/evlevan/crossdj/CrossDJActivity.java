/*
 * Runs the main two-deck mixing screen. It inflates the layout, wires both PlayerFragment decks,
 * the crossfader, the sampler toggles, the sync meter and the sliding mix/locator/fx overlay, and
 * forwards user input to the native engine through CrossDJApplication.cross. Shared preferences
 * drive engine settings: onCreate replays a fixed list of keys through onSharedPreferenceChanged,
 * later edits arrive through the same listener, and the headset receiver rewrites "audio_mix_mode"
 * so audio routing follows the plug state. Native callbacks are bound by method name and signature
 * in registerNativeListeners and dropped in onDestroy, while the browse callback follows
 * onResume/onPause. Static fields such as tutoView, volumesListener, notificationText and
 * soloCounter outlive one instance and are partly cleared in onDestroy.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.AutomixEngine.AutomixStateListener;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.JogWheel.JogScratchListener;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.providers.CrossContentObserver;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossButton.OnButtonSizeChangedListener;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.DynamicTutoView.TutoListener;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveFormView;

import java.util.ArrayList;

/**
 * This is the main activity running the application.
 */
public class CrossDJActivity extends Activity implements OnSharedPreferenceChangeListener, AutomixStateListener, JogScratchListener, TutoListener {

    /**
     * Request code for CollectionActivity, started by openCollectionListener. onActivityResult
     * reads the "playerIdx" extra for this code to pick the deck that receives the track.
     */
    public static final int MY_MIX_REQUEST_CODE = 0;
    /**
     * Request code for SettingsActivity, started from onMenuItemSelected. onActivityResult
     * branches on the "connectToMidiController" and "needToQuit" extras for this code.
     */
    public static final int ADVANCED_SETTINGS_REQUEST_CODE = 1;
    public static int adShowCount = 2;
    /**
     * A single fixed id, so each displayNotification call replaces the previous notification
     * instead of stacking a new one.
     */
    private final static int notificationId = 0;
    /**
     * Static, and onCreate only looks it up when it is null, so onDestroy must null it for a new
     * activity to bind its own tutorial view.
     */
    public static DynamicTutoView tutoView;
    /**
     * Counts the setStreamSolo(true) calls made in onResume, so that onTrimMemory can issue the
     * same number of setStreamSolo(false) calls.
     */
    public static int soloCounter = 0;
    /**
     * Null means "no track text"; displayNotification then falls back to its built-in default
     * message.
     */
    public static String notificationText = null;
    /**
     * Receives native vu meter callbacks (registered in registerNativeListeners). onDestroy nulls
     * it, and onCreate recreates it when it is null.
     */
    public static VolumesListenerFactory volumesListener = new VolumesListenerFactory();
    /**
     * Read from a boolean resource in onCreate. It selects where the mixers come from, whether
     * pitch views exist, and whether sampler and overlay toggles also move the mixers.
     */
    public static boolean isLayoutTablet = false;
    /**
     * Holds the mix/locator/fx/player pages. Its index constants are stored as button tags, and
     * its currentIndex is compared against them.
     */
    protected SlidingOverlay slidingOverlay = null;
    /**
     * Inflated once in onCreate but attached to mMoreContainer only while shown. Throughout the
     * class, getParent() != null is the test for "more view is open".
     */
    protected MoreView mMoreView = null;
    /**
     * On tablets these come from mixerFrame. On phones they are the mixers owned by
     * slidingOverlay.
     */
    protected MixerView mixerLeft = null;
    protected MixerView mixerRight = null;
    /**
     * Only set on tablets. Phones leave both null, which makes onSharedPreferenceChanged skip
     * "pitch_slider_range".
     */
    protected PitchView pitchViewA = null;
    protected PitchView pitchViewB = null;
    /**
     * The selected state of each button records whether that deck's sampler is open.
     * switchSamplerView flips it.
     */
    protected View samplerBtn1 = null;
    protected View samplerBtn2 = null;
    private CrossContentObserver contentObserver;
    private PlayerFragment player1Area, player2Area;
    private SyncMeter syncMeter;
    private SyncAndBeatMatcherLayout syncAndBeatMatcherLayout;
    private OnCrossfaderTouchListener crossfaderTouchListener;
    private CrossSlider crossfader;
    private View automixLabel;
    private ViewGroup mMoreContainer = null;
    private ImageButton moreButton;
    private View.OnClickListener additionalViewsSwitchListener;
    /**
     * Holds the mix, locator and fx buttons. Each one's tag is a slidingOverlay index, and at most
     * one is left selected by the switch listener.
     */
    private ArrayList<View> additionalViewsButtons = new ArrayList<View>(3);
    /**
     * Used to delay topLayoutRunnable after a scratch ends. onDestroy nulls it.
     */
    Handler mHandler = new Handler();
    /**
     * Scratch state used by onJogScratchEvent: 0 idle, 1 scratching, 2 released with a restore of
     * the top layout pending.
     */
    int scratchMode = 0;
    private View beatMatcherView;
    /**
     * Refreshed by changeEditBeatgridBtnVisibility from the beat matcher's visibility. While it is
     * true, jog scratch events are ignored.
     */
    boolean isInBeatmatcherView = false;

    /**
     * Audio mix mode saved in onCreate before the preference is forced to 0. The headset receiver
     * restores it on a plug event and then resets it to 0.
     */
    private int previousAudioMixMode = 0;
    /**
     * While true, needToCallMoreView ignores tutorial requests. The tutorial button sets it to
     * false before showing the tutorial.
     */
    private boolean tutoLauchedAutomatically = false;

    @Override
    public void finalize() {
    }

    /**
     * begin private section for headset plug receiver
     */
    private class HeadsetIntentReceiver extends BroadcastReceiver {
        /**
         * Preferences the receiver writes "audio_mix_mode" into. Each commit reaches
         * onSharedPreferenceChanged through the listener registered in onCreate.
         */
        private SharedPreferences sharedPrefs;

        HeadsetIntentReceiver(SharedPreferences _sharedPrefs) {
            sharedPrefs = _sharedPrefs;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset-plug broadcast is sticky, so registering in onCreate delivers the
            // current state at once. At startup a plugged headset restores the saved mix mode,
            // while an unplugged one keeps mode 0.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 1 when plugged. A missing extra defaults to -1 and falls
                // through to the unplugged branch.
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {// if headphone is plugged in
                    // A saved mode of 0 needs no write, because onCreate has already stored 0.
                    if (previousAudioMixMode != 0) {
                        Editor editor = sharedPrefs.edit();
                        editor.putInt("audio_mix_mode", previousAudioMixMode);
                        editor.commit();
                    }
                } else {// if headphone is unplugged
                    // Any non-plugged state forces mix mode 0, and the preference listener then
                    // reroutes the engine and hides the cueing controls.
                    Editor editor = sharedPrefs.edit();
                    editor.putInt("audio_mix_mode", 0);
                    editor.commit();
                }
                // Cleared after the first event, so only the first plug after startup brings back
                // the saved mode. Later plugs write nothing.
                previousAudioMixMode = 0;
            }
        }
    }

    /**
     * end private section for headset plug receiver
     */

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Switches the window to a 32-bit RGBA surface once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Maps a 0..1 knob value onto the system music stream and passes the same value to the
     * engine's master volume. Example: with a stream maximum of 15, 0.5 gives (int)7.5 = 7 steps.
     * Flag 0 means no system volume panel is shown.
     */
    public void updateMusicStreamVolumeFromKnob(double value) {
        AudioManager amanager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (value * amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.MASTER_VOL, value);
    }

    /**
     * Clamps the requested step count to 0..max, applies it, and sends the engine the fraction of
     * max. Example: max 15 and newVol 16 give 15 and then 1.0; newVol -1 gives 0 and then 0.0.
     */
    public void updateMusicStreamVolumeFromDeviceButtons(int newVol) {
        AudioManager amanager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        if (newVol > amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            newVol = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        if (newVol < 0) {
            newVol = 0;
        }
        // The system volume panel is shown only while the more view is detached. When it is open
        // no panel is requested.
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, mMoreView == null || mMoreView.getParent() == null ? AudioManager.FLAG_SHOW_UI : 0);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.MASTER_VOL, (double) newVol / amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys move the music stream by one step and are always consumed. Returning true
        // keeps the default handler from changing the volume a second time.
        int increment = 0;
        boolean isKeyForVolume = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            increment = -1;
            isKeyForVolume = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increment = 1;
            isKeyForVolume = true;
        }
        boolean anyChange = false;

        if (isKeyForVolume) {
            AudioManager amanager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            int curVol = amanager.getStreamVolume(AudioManager.STREAM_MUSIC) + increment;
            // Clamping to the stream range is left to updateMusicStreamVolumeFromDeviceButtons, so
            // current+1 at maximum is harmless.
            updateMusicStreamVolumeFromDeviceButtons(curVol);
            anyChange = true;
        } else { // normal behavior : keycode is not for volumes
            anyChange = super.onKeyDown(keyCode, event);
        }
        return anyChange;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * With null text it scans deck 0 and then deck 1 and takes the title of the first one playing.
     * If neither plays, the text stays null. It only stores the text; displayNotification must be
     * called to show it.
     */
    public void updateNotificationText(String _text) {
        if (_text == null) {// no text given, take the title of a playing track
            notificationText = null;
            for (int i = 0; i < 2; ++i) {
                PlayerFragment playerFragment = getPlayerFragment(i);
                if (playerFragment != null) {
                    if (playerFragment.isPlaying()) {
                        notificationText = playerFragment.getTrackTitle();
                        break;
                    }
                }
            }
        } else {
            notificationText = _text;
        }
    }

    /**
     * Static so any context can post it. The content intent relaunches the context's own class,
     * and the notification id is fixed, so each call replaces the earlier notification.
     */
    public static void displayNotification(Context context) {
        Intent intent = new Intent(context, context.getClass());
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Resources resource = context.getResources();
        String appName = resource.getString(R.string.app_name);

        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle(appName)
                .setContentText((notificationText == null ? "Mix your Music !" : notificationText))
                .setSmallIcon(R.drawable.crossdroid_logo_no_color)
                .setContentIntent(pIntent)
                .setDefaults(0)
                .build();
        // Defaults and sound are cleared both on the builder and on the built object, so the
        // update makes no sound, vibration or light.
        n.defaults = 0;
        n.sound = null;
        NotificationManager mNotificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, n);
    }

    /**
     * Back is handled in priority order: close the more view; else finish a visible tutorial; else
     * close the selected overlay page; else close any open sampler; only when none of these apply
     * does it ask to quit.
     */
    @Override
    public void onBackPressed() {
        if (!(mMoreView != null && mMoreView.getParent() != null)) {
            if (tutoView != null && tutoView.getVisibility() == View.VISIBLE) {
                tutoView.finishTutorial();
            } else {
                boolean someBtnSelected = false;
                for (View v : additionalViewsButtons) {
                    if (v.isSelected()) {
                        // Replaying the shared switch listener on the selected button deselects it
                        // and toggles its overlay page off, the same as tapping it.
                        additionalViewsSwitchListener.onClick(v);
                        someBtnSelected = true;
                        break;
                    }
                }
                if (!someBtnSelected) {
                    // samplerBtn1 is null before onCreate has wired the decks. samplerBtn2 is
                    // assumed to be set together with it.
                    if (!(samplerBtn1 != null && (samplerBtn1.isSelected() || samplerBtn2.isSelected()))) {
                        String quitMessage;
                        String packageName = getPackageName();
                        // The quit prompt wording is chosen by substring matches on the package
                        // name.
                        if (packageName != null && packageName.contains("free")) {
                            quitMessage = "You will quit Virtual DJ Free. Are you sure?";
                        } else if (packageName.contains("hero")) {
                            quitMessage = "You will quit Virtual DJ Hero. Are you sure?";
                        } else {
                            quitMessage = "You will quit Virtual DJ. Are you sure?";
                        }
                        askToQuitCrossDJ(quitMessage, this);
                    } else {
                        // Both samplers may be open at once, so each is checked and closed on its
                        // own, with animation.
                        if (samplerBtn1.isSelected()) {
                            switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, true);
                        }
                        if (samplerBtn2.isSelected()) {
                            switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, true);
                        }
                    }
                }
            }

        } else {
            removeMoreView();
        }
    }

    /**
     * Static so other activities can reuse it. "Yes" cancels all of this app's notifications and
     * then kills the process. "No" only dismisses the dialog.
     */
    public static void askToQuitCrossDJ(String quitMessage, final Activity activity) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Delete notification
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notifications outlive the process, so they are cleared before the kill.
                        notificationManager.cancelAll();
                        //Kill the process to quit properly
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(quitMessage).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For settings results, only RESULT_OK is acted on. A MIDI request wins over a quit
        // request, and any other OK result shows the tutorial.
        if (requestCode == ADVANCED_SETTINGS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("connectToMidiController", false) == true) {
                    ((CrossNativeInterface) CrossDJApplication.cross).chooseMidiDevice();
                } else if (data != null && data.getBooleanExtra("needToQuit", false)) {
                    // Restarts the app from its launch intent with CLEAR_TASK, then kills the
                    // current process so the new task starts from scratch.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    displayTutorial();
                }
            }
        } else if (requestCode == MY_MIX_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing "playerIdx" extra yields -1 and nothing is loaded.
                final int playerIdx = data.getIntExtra("playerIdx", -1);
                if (playerIdx >= 0) {
                    loadTrackInDeck(data, playerIdx);
                }
            }
        } else {

            // Request codes other than the two above are first offered to the billing manager.
            if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode,
                    data)) {
                // not handled by in-app billing, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("cross", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Forwards the collection result to the deck fragment, using the deck index as its request
     * code. An index other than 0 or 1 finds no fragment and is ignored.
     */
    public void loadTrackInDeck(Intent data, final int playerIdx) {
        PlayerFragment playerToLoad = getPlayerFragment(playerIdx);
        if (playerToLoad != null) {
            playerToLoad.onActivityResult(playerIdx, RESULT_OK, data);
        }
    }

    /**
     * Index 0 maps to the left deck and 1 to the right one. Any other index, or any call after
     * onDestroy, returns null.
     */
    public PlayerFragment getPlayerFragment(int index) {
        PlayerFragment playerFrag = null;
        switch (index) {
            case 0:
                playerFrag = player1Area;
                break;
            case 1:
                playerFrag = player2Area;
                break;
        }
        return playerFrag;
    }


    /**
     * Runs the rating prompt logic on each onCreate.
     */
    private void checkForRating() {

        RateMeManager rmm = new RateMeManager(this);
        rmm.run();
    }


    /**
     * Skipped in the full app. Otherwise the "show_popup" preference, true by default, decides
     * whether the commercial popup runs.
     */
    private void checkCommercialPopup() {
        if (!InAppBillingManager.FULL_APP) {
            final SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean showPopup = sharedPrefs.getBoolean("show_popup", true);
            if (showPopup) {
                CommercialPopupManager pmm = new CommercialPopupManager(this);
                pmm.run();
            }
        }
    }

    /**
     * Shows the tutorial overlay and closes the more view at once, without animation. The view is
     * parked one container height above so that a later addMoreView slides it down from there.
     */
    protected void displayTutorial() {
        tutoView.setVisibility(View.VISIBLE);
        moreButton.setSelected(false);
        if (mMoreView.getParent() != null) {
            mMoreView.setY(-mMoreContainer.getHeight());
            mMoreContainer.removeView(mMoreView);
        }
    }

    /**
     * Only moves the mixer of a deck whose sampler frame is visible. true slides it back to offset
     * 0; false pushes it down by its own height. Both take 200 ms.
     */
    public void callMixerAnimation(boolean b) {
        if (mixerLeft != null && mixerRight != null) {
            // Looked up on each call because the sampler stubs live inside each deck's player
            // view.
            View samplerFrameLeft = player1Area.getPlayerAreaView().findViewById(R.id.samplerViewStub);
            View samplerFrameRight = player2Area.getPlayerAreaView().findViewById(R.id.samplerViewStub);
            if (samplerFrameLeft.getVisibility() == View.VISIBLE) {
                if (b) {
                    mixerLeft.animate()
                            .withLayer()
                            .translationY(0)
                            .setDuration(200)
                            .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad))
                            .start();
                } else {
                    mixerLeft.animate()
                            .withLayer()
                            .translationY(mixerLeft.getHeight())
                            .setDuration(200)
                            .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad))
                            .start();
                }
            }
            if (samplerFrameRight.getVisibility() == View.VISIBLE) {
                if (b) {
                    mixerRight.animate()
                            .withLayer()
                            .translationY(0)
                            .setDuration(200)
                            .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad))
                            .start();
                } else {
                    mixerRight.animate()
                            .withLayer()
                            .translationY(mixerRight.getHeight())
                            .setDuration(200)
                            .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad))
                            .start();
                }
            }
        }
    }

    /**
     * Toggles one deck's sampler. The button's selection is flipped first, and the new state picks
     * the direction: opening hides the edit-beatgrid button and slides the jog wheel up by its
     * height while revealing the sampler. Tablets also push the mixer down by the height of the
     * deck's mixer space. shouldAnimate false uses zero durations, for instant closes.
     */
    protected void switchSamplerView(View btnThatTrigEvent, View oppositeBtn, View playerAreaView, View mixer, boolean shouldAnimate) {

        final View samplerViewStub = playerAreaView.findViewById(R.id.samplerViewStub);
        final View jogWheel = playerAreaView.findViewById(R.id.jogArea);

        boolean isSelected = btnThatTrigEvent.isSelected();
        // Because the flip happens here, the branches below test the new state, and two calls in a
        // row return everything to the start.
        btnThatTrigEvent.setSelected(!isSelected);

        if (isLayoutTablet) {

            final View mixerSpace = playerAreaView.findViewById(R.id.mixerSpaceInPlayer);
            SamplerView samplerView = (SamplerView) samplerViewStub.findViewById(R.id.samplerView);
            // The first bank is loaded lazily, the first time a sampler is opened on either
            // layout.
            if (!samplerView.isBankLoaded()) {
                samplerView.loadFirstBank();
            }
            if (btnThatTrigEvent.isSelected()) {
                playerAreaView.findViewById(R.id.editBeatGridBtn).setVisibility(View.GONE);
                jogWheel.animate()
                        .withLayer()
                        .translationY(-jogWheel.getHeight())
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                // The sampler becomes visible when the slide starts, so it shows
                                // beneath the moving jog wheel.
                                samplerViewStub.setVisibility(View.VISIBLE);
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The jog wheel leaves the layout only after it has slid fully out
                                // of view.
                                jogWheel.setVisibility(View.GONE);
                            }
                        })
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad))
                        .start();
                // Moves the mixer down by the mixer-space height so it clears the area the sampler
                // takes on tablets.
                mixer.animate()
                        .withLayer()
                        .translationY(mixerSpace.getHeight())
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad))
                        .start();
            } else {
                jogWheel.animate()
                        .withLayer()
                        .translationY(0)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                // The jog wheel must be visible before it slides back to offset 0,
                                // or the return would not be seen.
                                jogWheel.setVisibility(View.VISIBLE);
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                samplerViewStub.setVisibility(View.GONE);
                                // Runs only after the sampler is GONE, because
                                // changeEditBeatgridBtnVisibility shows the button only when the
                                // sampler is not visible.
                                changeEditBeatgridBtnVisibility();
                            }
                        })
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad))
                        .start();
                // Returns the tablet mixer to its resting offset together with the jog wheel.
                mixer.animate()
                        .withLayer()
                        .translationY(0)
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad))
                        .start();
            }
        } else {

            // The phone branch matches the tablet one except that no mixer is moved.
            SamplerView samplerView = (SamplerView) samplerViewStub.findViewById(R.id.samplerView);
            if (!samplerView.isBankLoaded()) {
                samplerView.loadFirstBank();
            }
            if (btnThatTrigEvent.isSelected()) {
                playerAreaView.findViewById(R.id.editBeatGridBtn).setVisibility(View.GONE);
                jogWheel.animate()
                        .withLayer()
                        .translationY(-jogWheel.getHeight())
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                samplerViewStub.setVisibility(View.VISIBLE);
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                jogWheel.setVisibility(View.GONE);

                            }
                        })
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad))
                        .start();
            } else {
                jogWheel.animate()
                        .withLayer()
                        .translationY(0)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                jogWheel.setVisibility(View.VISIBLE);
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                samplerViewStub.setVisibility(View.GONE);
                                changeEditBeatgridBtnVisibility();
                            }
                        })
                        .setDuration(shouldAnimate ? 200 : 0)
                        .setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad))
                        .start();
            }
        }
    }

    /**
     * Shows each deck's edit-beatgrid button only when the beat matcher is visible, that deck's
     * state flag equals 2, and its sampler is not visible. Otherwise both buttons are hidden. It
     * also refreshes isInBeatmatcherView, which gates scratch handling.
     */
    protected void changeEditBeatgridBtnVisibility() {

        isInBeatmatcherView = (beatMatcherView.getVisibility() == View.VISIBLE);

        View editBeatgridPlayerA = player1Area.getPlayerAreaView().findViewById(R.id.editBeatGridBtn);
        View editBeatgridPlayerB = player2Area.getPlayerAreaView().findViewById(R.id.editBeatGridBtn);
        View samplerBeatViewA = player1Area.getPlayerAreaView().findViewById(R.id.samplerViewStub);
        View samplerBeatViewB = player2Area.getPlayerAreaView().findViewById(R.id.samplerViewStub);

        if (isInBeatmatcherView) {
            editBeatgridPlayerA.setVisibility((CrossDJApplication.deckStateFlags[0] == 2 && (samplerBeatViewA.getVisibility() != View.VISIBLE)) ? View.VISIBLE : View.GONE);
            editBeatgridPlayerB.setVisibility((CrossDJApplication.deckStateFlags[1] == 2 && (samplerBeatViewB.getVisibility() != View.VISIBLE)) ? View.VISIBLE : View.GONE);
        } else {
            editBeatgridPlayerA.setVisibility(View.GONE);
            editBeatgridPlayerB.setVisibility(View.GONE);
            // A hidden button that is still selected is clicked so that its edit mode is turned
            // off rather than left active out of sight.
            if (editBeatgridPlayerA.isSelected()) {
                editBeatgridPlayerA.callOnClick();
            }
            if (editBeatgridPlayerB.isSelected()) {
                editBeatgridPlayerB.callOnClick();
            }
        }
    }

    /**
     * called when app is first launched
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set-up order matters: the layout must be set before any findViewById, the decks before
        // the listeners that use them, and the preference listener before preferences are
        // replayed.
        super.onCreate(savedInstanceState);

        // First, register mainActivity in application
        CrossDJApplication.mainActivity = this;

        // The manager is created by a field initializer, so it already exists here. Registering
        // takes audio focus and claims media buttons.
        if (remoteControlClientManager != null) remoteControlClientManager.registerMediaControlClient();

        // Watches external audio media. onResume asks it whether a resync is needed.
        contentObserver = new CrossContentObserver(new Handler());
        getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, contentObserver);
        checkForRating();
        checkCommercialPopup();
        // A previous onDestroy sets the static listener to null, so a recreated activity needs a
        // fresh one.
        if (volumesListener == null) {
            volumesListener = new VolumesListenerFactory();
        }

        MainCrossDJLayout mainLayout = (MainCrossDJLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(mainLayout);
        // Must be read before any of the tablet/phone branches below.
        isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);

        // Keeps a tutorial view already held in the static field. onDestroy clears it so that a
        // new activity binds its own.
        if (tutoView == null) {
            tutoView = (DynamicTutoView) findViewById(R.id.dynamicTutoView);
        }
        tutoView.setTutoListener(this);
        player1Area = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerarea1);
        player2Area = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerarea2);

        // Each deck's sliding container is told which deck index it serves.
        CrossAnimator slidingOverlayContextLeft = (CrossAnimator) player1Area.getPlayerAreaView().findViewById(R.id.slidingViews);
        CrossAnimator slidingOverlayContextRight = (CrossAnimator) player2Area.getPlayerAreaView().findViewById(R.id.slidingViews);
        slidingOverlayContextLeft.setPlayerIdx(0);
        slidingOverlayContextRight.setPlayerIdx(1);
        JogWheel jogWheel1 = (JogWheel) player1Area.getPlayerAreaView().findViewById(R.id.jogWheel);
        JogWheel jogWheel2 = (JogWheel) player2Area.getPlayerAreaView().findViewById(R.id.jogWheel);

        // This activity receives scratch start/stop events from both jog wheels, which drive the
        // beat matcher toggle in onJogScratchEvent.
        jogWheel1.addJogScratchListener(this);
        jogWheel2.addJogScratchListener(this);

        samplerBtn1 = player1Area.getPlayerAreaView().findViewById(R.id.btn_switch_sampler);
        samplerBtn2 = player2Area.getPlayerAreaView().findViewById(R.id.btn_switch_sampler);
        // Each sampler button passes its own deck, the other deck's button and the mixer on its
        // side.
        samplerBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, true);
            }
        });
        samplerBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, true);
            }
        });

        View mixerFrame = findViewById(R.id.mixerFrame);

        slidingOverlay = new SlidingOverlay(slidingOverlayContextLeft, slidingOverlayContextRight, isLayoutTablet);
        syncMeter = (SyncMeter) findViewById(R.id.syncMeter);

        WaveFormView waveFormPlayer1 = (WaveFormView) findViewById(R.id.playerAWaveForm);
        WaveFormView waveFormPlayer2 = (WaveFormView) findViewById(R.id.playerBWaveForm);
        beatMatcherView = findViewById(R.id.beatMatcherLayout);

        syncAndBeatMatcherLayout = (SyncAndBeatMatcherLayout) findViewById(R.id.SyncAndBeatMatcherLayout);
        // Consumes every touch on the sync meter. On release it toggles the beat matcher/top
        // layout and then re-evaluates the edit-beatgrid buttons.
        syncMeter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits, so the comparison sees the bare
                // action code.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        updateTopLayout();
                        changeEditBeatgridBtnVisibility();
                        return true;
                }
                return true;
            }
        });
        if (!isLayoutTablet) {
            syncMeter.setOnSyncMeterSizeChangeListener(new SyncMeter.onSyncMeterSizeChangeListener() {
                @Override
                public void onSyncMeterSizeChanged(int width) {
                    // Each deck gets half the meter width as its strip search margin. For example,
                    // a width of 201 gives 100.
                    player1Area.changeStripSearchMargin(width >> 1);
                    player2Area.changeStripSearchMargin(width >> 1);
                }
            });
            final CrossButton collectionButtonA = (CrossButton) player1Area.getPlayerAreaView()
                    .findViewById(R.id.collectionBtn);

            // Phone layout only. Before the collection button resizes, the beat matcher's left and
            // right margins are set to the button width plus its own horizontal margins. For
            // example, w=120 with margins 8 and 8 gives 136 on each side.
            collectionButtonA.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }

                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    MarginLayoutParams lp = (MarginLayoutParams) beatMatcherView.getLayoutParams();
                    MarginLayoutParams collectionlp = (MarginLayoutParams) collectionButtonA.getLayoutParams();
                    int margin = w + collectionlp.leftMargin + collectionlp.rightMargin;
                    lp.leftMargin = margin;
                    lp.rightMargin = margin;


                }

            });
        }
        // Both decks share one sync meter, and each gets its own waveform view.
        player1Area.setSyncMeter(syncMeter);
        player1Area.setWaveFormView(waveFormPlayer1);
        player2Area.setWaveFormView(waveFormPlayer2);
        player2Area.setSyncMeter(syncMeter);

        player1Area.setPlayerIdx(0);
        player2Area.setPlayerIdx(1);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Written on each creation, so any reader sees false after the first start.
        sharedPrefs.edit().putBoolean("first_launch", false).commit();


        // Tablet layout: the mixers come from mixerFrame, deck B's pitch view is re-anchored to
        // the right edge with its own border, and deck B's jog wheel is placed to the left of that
        // pitch view.
        if (isLayoutTablet) {
            mixerLeft = (MixerView) mixerFrame.findViewById(R.id.mixerLeft);
            mixerRight = (MixerView) mixerFrame.findViewById(R.id.mixerRight);
            mixerLeft.setPlayerIdx(0);
            mixerRight.setPlayerIdx(1);
            // get pitch views and align pitch view B to the right
            pitchViewA = (PitchView) player1Area.getPlayerAreaView().findViewById(R.id.pitchSliderZone);
            pitchViewB = (PitchView) player2Area.getPlayerAreaView().findViewById(R.id.pitchSliderZone);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pitchViewB.getLayoutParams();
            // addRule with 0 removes an existing rule, so the left anchor is cleared before the
            // right one is added.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pitchViewA.setPlayerIdx(0);
            pitchViewB.setPlayerIdx(1);
            // Pitch view b specific layout
            pitchViewB.setBackground(getResources().getDrawable(R.drawable.border_zone_right));
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) jogWheel2.getLayoutParams();
            lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The RIGHT_OF anchor is cleared and replaced by LEFT_OF the pitch zone, mirroring
            // deck A's arrangement.
            lp1.addRule(RelativeLayout.RIGHT_OF, 0);
            lp1.addRule(RelativeLayout.LEFT_OF, R.id.pitchSliderZone);

        } else {
            // Phone layout: the mixers belong to the sliding overlay, and there are no pitch
            // views.
            mixerLeft = slidingOverlay.mixerLeft;
            mixerRight = slidingOverlay.mixerRight;
            pitchViewA = null;
            pitchViewB = null;
        }

        automixLabel = findViewById(R.id.automixLabel);
        crossfader = (CrossSlider) findViewById(R.id.crossFader);
        // One listener object handles slider touches and also the clicks of both autofade arrows,
        // so every crossfader action shares one InterpolatorEngine.
        crossfaderTouchListener = new OnCrossfaderTouchListener(crossfader);
        crossfader.setOnTouchListener(crossfaderTouchListener);
        crossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, int newProgress) {
                // Converts slider progress to the engine's 0..1 range. For example, 500 of a
                // maximum of 1000 sends 0.5.
                CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, newProgress / (double) slider.getMaxProgress());
            }
        });
        crossfader.setOnCrossSliderSizeChangedListener(new CrossSlider.OnCrossSliderSizeChangedListener() {
            @Override
            public void sliderSizeChanged(CrossSlider slider, int w, int h) {

                // Screen coordinates of the slider are passed to the tutorial so it can highlight
                // the crossfader.
                int[] point = new int[2];
                slider.getLocationOnScreen(point);
                RectF crossfaderZone = new RectF(point[0], point[1], point[0] + w, point[1] + h);
                tutoView.setCrossfaderZone(crossfaderZone);
            }

        });

        final CrossButton autofadeL = (CrossButton) findViewById(R.id.autoFadeLeft);
        autofadeL.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
            public void onButtonSizeWillChange(int w, int h, int oldW, int oldH) {
                // The arrow box is a quarter of the button height, centred. For example, w=80 and
                // h=80 give size 20 and rect (30,30,48,50); the right edge is 2 px short of
                // square.
                int sizeArrow = h / 4;
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, 0xFF2D2F32, ArrowDrawable.Orientation.left);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, 0xFFFFFFFF, ArrowDrawable.Orientation.left);
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                // A StateListDrawable uses the first matching state, so the selected and pressed
                // entries come before the empty default.
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);
                autofadeL.setImageDrawable(arrowStateDrawable);
            }

            public void onButtonSizeHasChanged(int w, int h, int oldW, int oldH) {

            }
        });
        final CrossButton autofadeR = (CrossButton) findViewById(R.id.autoFadeRight);
        autofadeR.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
            public void onButtonSizeWillChange(int w, int h, int oldW, int oldH) {
                int sizeArrow = h / 4;
                // Same geometry as the left arrow, with the arrow pointing right.
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, 0xFF2D2F32, ArrowDrawable.Orientation.right);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, 0xFFFFFFFF, ArrowDrawable.Orientation.right);
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);
                autofadeR.setImageDrawable(arrowStateDrawable);
            }

            public void onButtonSizeHasChanged(int w, int h, int oldW, int oldH) {

            }
        });
        // Clicks on the arrows start an autofade through OnCrossfaderTouchListener.onClick, which
        // dispatches on the view id.
        autofadeL.setOnClickListener(crossfaderTouchListener);
        autofadeR.setOnClickListener(crossfaderTouchListener);


        // more view
        mMoreContainer = (ViewGroup) findViewById(R.id.moreContainer);
        // Inflated with the container for its layout params but not attached; addMoreView attaches
        // it.
        mMoreView = (MoreView) LayoutInflater.from(this).inflate(R.layout.more_view, mMoreContainer, false);

        // While detached, the more view is kept one container height above the top (top - bottom
        // is the negative height), ready to slide in.
        mMoreContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mMoreView.getParent() == null) {
                    mMoreView.setY(top - bottom);
                }
            }
        });

        moreButton = (ImageButton) findViewById(R.id.toggleMoreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button's selected state decides whether the tap opens or closes the
                // view. Both helpers update the selection.
                if (!v.isSelected()) {
                    addMoreView();
                } else {
                    removeMoreView();
                }
            }
        });
        final CrossButton tutoButton = (CrossButton) mMoreView.findViewById(R.id.tutoButton);
        tutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual launch clears the flag, so tutorial steps may open and close the more
                // view.
                tutoLauchedAutomatically = false;
                displayTutorial();
            }
        });

        final View mixBtn = findViewById(R.id.mixViewBtn);
        final CrossButton locBtn = (CrossButton) findViewById(R.id.locViewBtn);
        final CrossButton fxBtn = (CrossButton) findViewById(R.id.fxViewBtn);

        // Each switch button reports its window rectangle to the tutorial after every layout pass.
        locBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.LOC_VIEW);
            }
        });
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldItalic.ttf");
        fxBtn.setTypeface(tf);
        fxBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.FX_VIEW);
            }
        });
        mixBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.MIX_VIEW);
            }
        });
        additionalViewsButtons.add(mixBtn);
        additionalViewsButtons.add(locBtn);
        additionalViewsButtons.add(fxBtn);
        // Shared by the three switch buttons. If the overlay accepts the toggle, all three are
        // deselected and the tapped one takes the inverse of its old state, so tapping the open
        // page closes it. If the overlay refuses, the selection is unchanged.
        additionalViewsSwitchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selection = v.isSelected();
                if (slidingOverlay.toggleExclusiveView((Integer) v.getTag())) {
                    if (isLayoutTablet) {
                        // On tablets, opening a page (selection false) slides the mixers back to
                        // offset 0 over open samplers, and closing pushes them down again.
                        callMixerAnimation(!selection);
                    }
                    mixBtn.setSelected(false);
                    locBtn.setSelected(false);
                    fxBtn.setSelected(false);
                    v.setSelected(!selection);
                }
            }
        };

        Vumeter masterMeter = (Vumeter) findViewById(R.id.masterMeter);
        masterMeter.setVolumeColor(0xFFFFFFFF);
        // The master meter occupies slot 0 of the vu meter listener.
        volumesListener.setVumeter(0, masterMeter);
        // The tags carry the overlay index that the switch listener and the needToCall*View
        // methods read back.
        mixBtn.setTag(slidingOverlay.MIX_VIEW);
        locBtn.setTag(slidingOverlay.LOC_VIEW);
        fxBtn.setTag(slidingOverlay.FX_VIEW);
        mixBtn.setOnClickListener(additionalViewsSwitchListener);
        locBtn.setOnClickListener(additionalViewsSwitchListener);
        fxBtn.setOnClickListener(additionalViewsSwitchListener);
        // Setup AutoMix here
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        // The automix engine may be absent. When present, both this activity and the more view
        // listen for automix state changes.
        if (automixEngine != null) {
            automixEngine.registerAutomixStateListener(this);
            automixEngine.registerAutomixStateListener(mMoreView);
            automixEngine.setActivityComponents(this);
        }

        // restore preferences
        previousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);
        Editor editor = sharedPrefs.edit();
        editor.putInt("audio_mix_mode", 0);
        editor.commit();
        // Replays each stored setting through the change handler so the engine and the UI start
        // from saved values, since the listener itself only reacts to later edits.
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "master_limiter");
        onSharedPreferenceChanged(sharedPrefs, "eq_preset");
        onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
        onSharedPreferenceChanged(sharedPrefs, "auto_gain");
        onSharedPreferenceChanged(sharedPrefs, "quantize_on");
        onSharedPreferenceChanged(sharedPrefs, "keylock_on");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_mode");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_cut");
        onSharedPreferenceChanged(sharedPrefs, "invert_split");
        onSharedPreferenceChanged(sharedPrefs, "decoder_speed");
        onSharedPreferenceChanged(sharedPrefs, "google_decoder");
        // Only tablets have pitch views for the range to apply to.
        if (isLayoutTablet)
            onSharedPreferenceChanged(sharedPrefs, "pitch_slider_range");

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered after the preference reset, so the immediately delivered headset state is
        // applied on top of mode 0.
        headsetIntentReceiver = new HeadsetIntentReceiver(sharedPrefs);
        registerReceiver(headsetIntentReceiver, filter);
        // Binds the native recorder, crossfader and vu meter callbacks to this instance.
        registerNativeListeners();
    }

    /**
     * Converts the button's window position into a rectangle and hands it to the tutorial setter
     * that matches the overlay index. Other indices are ignored.
     */
    private void updateSwitchButtonPositionForTutorial(View v, int w, int h, int indexSwitchBtn) {
        int[] point = new int[2];
        v.getLocationInWindow(point);
        Rect switchBtnZone = new Rect(point[0], point[1], point[0] + w, point[1] + h);
        if (indexSwitchBtn == slidingOverlay.LOC_VIEW) {
            tutoView.setLocSwitchBtnZone(switchBtnZone);
        } else if (indexSwitchBtn == slidingOverlay.MIX_VIEW) {
            tutoView.setMixSwitchBtnZone(switchBtnZone);
        } else if (indexSwitchBtn == slidingOverlay.FX_VIEW) {
            tutoView.setFxSwitchBtnZone(switchBtnZone);
        }
    }

    /**
     * Called by the native engine through the "browse" callback bound in onResume. The int
     * argument is not used. It opens the collection with 10 as PlayerIdx, and the result returns
     * under MY_MIX_REQUEST_CODE.
     */
    private void openCollectionListener(final int unused) {
        Intent collectionIntent = new Intent(this, CollectionActivity.class);
        collectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        collectionIntent.putExtra("PlayerIdx", 10);
        collectionIntent.putExtra("fragmentState", PlayerFragment.fragmentState);
        startActivityForResult(collectionIntent, MY_MIX_REQUEST_CODE);
    }

    /*
     * callback for record state changes
     * will change the appearance of more button
     */
    private void recorderStateChanged(int newState) {
        // Called from native code with signature (I)V. State 0 restores the normal more-button
        // background and detaches the more view from both decks' info-mix updates. Any other state
        // shows the record background and attaches it.
        if (newState == 0) {
            Drawable bgNoRecord = getResources().getDrawable(R.drawable.btn_switch_more_bg);
            moreButton.setBackground(bgNoRecord);
            if (mMoreView != null) {
                getPlayerFragment(0).unregisterInfoMixListener(true);
                getPlayerFragment(1).unregisterInfoMixListener(true);// true -> sync
            }
        } else {
            Drawable recordDrawable = getResources().getDrawable(R.drawable.btn_switch_more_bg_record);
            moreButton.setBackground(recordDrawable);
            if (mMoreView != null) {
                getPlayerFragment(0).registerInfoMixListener(mMoreView, true);
                getPlayerFragment(1).registerInfoMixListener(mMoreView, true);// true -> sync
            }
        }
    }

    /**
     * Attaches the more view if needed and slides it to y=0 over 400 ms. animate() starts by
     * itself on the next frame, so no start() is needed.
     */
    private void addMoreView() {
        if (mMoreView.getParent() == null) {
            mMoreContainer.addView(mMoreView);
        }
        mMoreView.animate()
                .y(0)
                .setDuration(400)
                .setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.decelerate_cubic));
        // Opening the more view slides the tablet mixers back to offset 0 over open samplers.
        callMixerAnimation(true);
        if (!moreButton.isSelected()) {
            moreButton.setSelected(true);
        }
    }

    /**
     * Does nothing when the view is already detached. Otherwise it slides up by the container
     * height and is detached only when the animation ends, so it stays visible while moving.
     */
    private void removeMoreView() {
        if (mMoreView.getParent() != null) {
            mMoreView.animate()
                    .y(-mMoreContainer.getHeight())
                    .setDuration(400)
                    .setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.accelerate_cubic))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mMoreContainer.removeView(mMoreView);
                        }
                    });
            if (isLayoutTablet) {
                // The mixers are pushed down again only if the player page is showing, since other
                // overlay pages manage their own mixer position.
                if (slidingOverlay.currentIndex == slidingOverlay.PLAYER_VIEW) {
                    callMixerAnimation(false);
                }
            }
            if (moreButton.isSelected()) {
                moreButton.setSelected(false);
            }
        }
    }


    /**
     * Every menu item opens the settings screen, and its result is handled under
     * ADVANCED_SETTINGS_REQUEST_CODE.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, ADVANCED_SETTINGS_REQUEST_CODE);
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Native callback with signature (D)V. The engine's 0..1 crossfader position is scaled by
     * 1000, so 0.25 becomes progress 250.
     */
    public void crossfaderListener(double crossfader) {
        this.crossfader.setProgress((int) (crossfader * 1000.0));
    }

    public CrossSlider getCrossfader() {
        return this.crossfader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The engine calls back by class name, method name and JNI signature: (I)V takes an int, (D)V
     * a double, and ([FI)V a float array and an int. Renaming these methods or changing their
     * parameters breaks the binding.
     */
    protected void registerNativeListeners() {
        CrossDJApplication.cross.registerListener(CBTarget.RECORDER, "state",
                "CrossDJActivity", "recorderStateChanged", "(I)V", this);

        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "cross_fader",
                "CrossDJActivity", "crossfaderListener", "(D)V", this);

        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "vu_meters",
                "VolumesListenerFactory", "volumesListener", "([FI)V", volumesListener);

        nativeListenersRegistered = true;
    }

    /**
     * Removes the collection command target as well, in case onPause has not already dropped it.
     */
    protected void unRegisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, this);
        CrossDJApplication.cross.unRegisterListener(CBTarget.RECORDER, this);
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, volumesListener);
        CrossDJApplication.cross.unRegisterListener(CBTarget.COLLECTION_COMMAND, this);
        nativeListenersRegistered = false;
    }

    private boolean nativeListenersRegistered = false;
    private HeadsetIntentReceiver headsetIntentReceiver = null;

    /**
     * Created with the activity so that onCreate can register it straight away and onDestroy can
     * release it.
     */
    protected RemoteControlClientManager remoteControlClientManager = new RemoteControlClientManager();

    /**
     * helper class to easily manage remote control client
     */
    public class RemoteControlClientManager {
        /**
         * Component that receives the platform's media button broadcasts.
         */
        private ComponentName eventReceiver = null;
        private RemoteControlClient remoteControlClient = null;
        /**
         * Deck whose title was last published through setInfo. -1 means none, and then playback
         * state updates are ignored.
         */
        int currentPlayerIdx = -1;

        /**
         * Claims music audio focus and media buttons and creates a RemoteControlClient that
         * accepts play and play/pause. Failures are logged and leave the client unset.
         */
        public void registerMediaControlClient() {

            // Releasing first keeps repeated calls from stacking registrations. It also always
            // leaves remoteControlClient null, so the block below creates a new client each time.
            unRegisterMediaControlClient();

            try {
                // Build the PendingIntent for the remote control client
                eventReceiver = new ComponentName(getPackageName(), MediaControlIntentReceiver.class.getName());

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Requests permanent focus with no change listener, so focus loss is not reported
                // back.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // registers the remote control receiver so it starts receiving callbacks from mediaButtons
                // and handling them by starting the ACTION_MEDIA_BUTTON intent
                audioManager.registerMediaButtonEventReceiver(eventReceiver);

                if (remoteControlClient == null) {

                    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.setComponent(eventReceiver);
                    // The pending intent targets the media button receiver explicitly, so button
                    // presses reach that receiver.
                    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);

                    // create and register the remote control client
                    remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                    audioManager.registerRemoteControlClient(remoteControlClient);
                }
                remoteControlClient.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

            } catch (Exception e) {
                Log.i("registerMediaControlClient", "Exception ");
            }
        }

        /**
         * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB_8888
         * bitmap of its intrinsic size.
         */
        public Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        /**
         * Publishes the title on the remote control client and points the media button receiver at
         * that deck's fragment, so later button presses act on that deck.
         */
        public void setInfo(int playerIdx, String info) {
            currentPlayerIdx = playerIdx;
            MediaControlIntentReceiver.playerFragment = getPlayerFragment(playerIdx);
            RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, info);
            metadataEditor.apply();
        }

        /**
         * Only the deck last published by setInfo may change the displayed playback state, and
         * only while a client exists.
         */
        public void setRemoteMediaControlState(int playerIdx, int state) {
            if (remoteControlClient != null && playerIdx == currentPlayerIdx) {
                remoteControlClient.setPlaybackState(state);
            }
        }

        /**
         * Abandons focus and releases the button receiver and client. The finally block resets all
         * state even if the platform throws, so a later register starts from nothing.
         */
        public void unRegisterMediaControlClient() {
            try {
                if (remoteControlClient != null) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.abandonAudioFocus(null);
                    // we release our listenable button
                    am.unregisterMediaButtonEventReceiver(eventReceiver);
                    am.unregisterRemoteControlClient(remoteControlClient);
                }
            } catch (Exception e) {
                Log.i("registerMediaControlClient", "Exception ");
            } finally {
                remoteControlClient = null;
                eventReceiver = null;
                currentPlayerIdx = -1;
                MediaControlIntentReceiver.playerFragment = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the playback notification so it does not outlive the activity.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        // If App closes, remove Audio Focus
        if (remoteControlClientManager != null) {
            remoteControlClientManager.unRegisterMediaControlClient();
        }
        // Cleared before the listeners go, so application code stops reaching a dying activity.
        CrossDJApplication.mainActivity = null;

        unregisterReceiver(headsetIntentReceiver);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // Native, automix and more-view callbacks are removed before references are nulled, so
        // none arrive on cleared fields.
        unRegisterNativeListeners();
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            automixEngine.unRegisterAutomixStateListener(this);
            automixEngine.unRegisterAutomixStateListener(mMoreView);
        }
        if (mMoreView != null) {
            mMoreView.unregisterNativeListeners();
        }

        headsetIntentReceiver = null;
        // Static fields are cleared so the next onCreate binds a new tutorial view and a new vu
        // meter listener.
        tutoView = null;
        volumesListener = null;
        getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;
        mHandler = null;
        mMoreContainer = null;
        mMoreView = null;
        mixerLeft = null;
        mixerRight = null;
        player1Area = null;
        player2Area = null;
        syncMeter = null;
        syncAndBeatMatcherLayout = null;
        beatMatcherView = null;
        crossfaderTouchListener = null;
        crossfader = null;
        automixLabel = null;
        mMoreContainer = null;
        additionalViewsButtons.clear();
        additionalViewsButtons = null;
        additionalViewsSwitchListener = null;
        slidingOverlay = null;
        pitchViewA = null;
        pitchViewB = null;
        // Nulling the runnable after mHandler is nulled means no pending delayed restore can be
        // re-posted.
        topLayoutRunnable = null;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The browse command callback exists only while the activity is in the foreground.
        // onResume registers it again.
        CrossDJApplication.cross.unRegisterListener(CBTarget.COLLECTION_COMMAND, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AutomixEngine automix = ((CrossDJApplication) getApplication()).automixEngine;
        if (automix != null) {
            // The crossfader look is resynced to the automix state, which may have changed while
            // the activity was paused.
            updateCrossFadeAutomix(automix.isAutomixStarted());
        }


        if (contentObserver != null) {
            // Media files changed while away trigger a background song resync.
            if (contentObserver.shouldResync()) {
                final SongsSynchronizer songsSynchro = new SongsSynchronizer(this);
                songsSynchro.execute();
            }
        }

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // Each resume solos the music stream once, and the counter records it so onTrimMemory
            // can undo every call.
            mgr.setStreamSolo(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {
            Log.i("solo", "Exception ");
        }
        soloCounter++;
        // The playback notification is reposted on each resume with the current notificationText.
        displayNotification(this);

        CrossDJApplication.cross
                .registerListener(CBTarget.COLLECTION_COMMAND,
                        "browse", "CrossDJActivity",
                        "openCollectionListener", "(I)V", this);
    }

    /**
     * Static helper for a cancelable dialog whose OK button only dismisses it.
     */
    public final static void showMessage(String title, String message,
                                         Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called by the framework on edits and directly by onCreate for the initial values. Each key
     * maps to one engine or UI setting, and each getter's default applies when the key was never
     * stored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals("crossfader_mode")) {
            // Mode values match OnCrossfaderTouchListener: 0 cut, 1 autofade, 2 touch. The default
            // is 1.
            crossfaderTouchListener.setCrossfaderMode(sharedPreferences.getInt(key, 1));
            // display autofading arrows if needed
            View autofadeL = findViewById(R.id.autoFadeLeft);
            View autofadeR = findViewById(R.id.autoFadeRight);
            if (autofadeL != null && autofadeR != null) {
                // The autofade arrows are shown only in mode 1, which is the only mode whose touch
                // handling fades.
                if (sharedPreferences.getInt("crossfader_mode", 1) == 1) {
                    autofadeL.setVisibility(View.VISIBLE);
                    autofadeR.setVisibility(View.VISIBLE);
                } else {
                    autofadeL.setVisibility(View.GONE);
                    autofadeR.setVisibility(View.GONE);
                }
            }
        } else if (key.equals("crossfader_cut")) {
            // Stored value 1 makes a cut tap jump to the opposite side; any other value jumps to
            // the middle.
            crossfaderTouchListener.setCrossfaderCutBehavior(((sharedPreferences.getInt(key, 0) == 1) ? true : false));
        } else if (key.equals("master_limiter")) {
            boolean isMasterLimited = sharedPreferences.getBoolean(key, false);
            CrossDJApplication.cross.setMasterLimiter(isMasterLimited);
        } else if (key.equals("eq_preset")) {
            CrossDJApplication.cross.setMixerParameter(MixerParameter.EQ_PRESET, sharedPreferences.getInt(key, 0));
        } else if (key.equals("sampler_quantize")) {
            CrossDJApplication.cross.setSamplerQuantize(sharedPreferences.getInt(key, 0));
        } else if (key.equals("auto_gain")) {
            boolean autoGainOn = sharedPreferences.getBoolean(key, false);
            CrossDJApplication.cross.setAutoGain(autoGainOn);
        } else if (key.equals("decoder_speed")) {
            // Any positive value turns on fast decoding. 0 turns it off, and the default is on.
            AudioCodec.highSpeedDecoding = sharedPreferences.getInt(key, 1) > 0;
        } else if (key.equals("google_decoder")) {
            AudioCodec.shouldUseGoogleDecoder = sharedPreferences.getInt(key, 0) > 0;
        } else if (key.equals("pitch_slider_range") && pitchViewA != null) {
            int pitchRange = sharedPreferences.getInt(key, 16);
            pitchViewA.setPitchRange(pitchRange);
            pitchViewB.setPitchRange(pitchRange);
        } else if (key.equals("quantize_on")) {
            CrossDJApplication.cross.setSnapAndQuantize(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("keylock_on")) {
            // The key lock setting is applied to both decks only when that pack has been bought.
            // Otherwise the preference has no effect.
            if (InAppBillingManager.isPackPurchased("key_lock")) {
                CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
                CrossDJApplication.cross.setPlayerParameter(1, PlayerParameter.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
            }
        } else if (key.equals("audio_mix_mode")) {
            // Mode 1 shows the cueing and monitor controls. Mode 2 hides the crossfader, the mixer
            // thumbs and the A/B gains and disables recording. Any other mode shows the
            // crossfader, thumbs and gains without cueing controls.
            int audioMixMode = sharedPreferences.getInt(key, 0);
            CrossDJApplication.cross.setMixerParameter(MixerParameter.MIX_MODE, audioMixMode); // changes audio routing

            mMoreView.setShowCueingControls(audioMixMode == 1); // changes UI in more view
            mixerLeft.setShowMonitorButton(audioMixMode == 1);
            mixerRight.setShowMonitorButton(audioMixMode == 1);

            mMoreView.setShowGainsAB(audioMixMode != 2);

            View crossfaderLayout = findViewById(R.id.crossFaderLayout);
            crossfaderLayout.setVisibility(audioMixMode == 2 ? View.GONE : View.VISIBLE);

            mixerLeft.setHideMixerThumbs(audioMixMode == 2);
            mixerRight.setHideMixerThumbs(audioMixMode == 2);

            if (CrossDJApplication.cross.getRecorder() != null) { // turning on or off recording
                // Recording is disabled exactly when the mode is 2 and enabled again for any other
                // mode.
                CrossDJApplication.cross.getRecorder().disableRecord(audioMixMode == 2); //disable direct if we are in split mode
            }

        } else if (key.equals("invert_split")) {
            CrossDJApplication.cross.setMixerParameter(MixerParameter.INVERT_SPLIT_MONO, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
        }
    }

    /**
     * Drives the beat matcher from jog scratches on decks whose state flag is 2. Example: starting
     * a scratch with the beat matcher hidden shows it and sets mode 1; releasing sets mode 2 and
     * schedules a restore 1 s later; scratching again within that second cancels the restore and
     * returns to mode 1.
     */
    @Override
    public void onJogScratchEvent(boolean scratchStart, int PlayerIdx) {
        if (!isInBeatmatcherView) { // accept scratch event only when not in beatmatcherView
            if (CrossDJApplication.deckStateFlags[PlayerIdx] == 2) {
                boolean beatMatcherVisible = (beatMatcherView.getVisibility() == View.VISIBLE);
                if (scratchStart && scratchMode == 0) {
                    if (!beatMatcherVisible) {
                        updateTopLayout();
                    }
                    scratchMode = 1;
                } else if (scratchMode == 1 && !scratchStart) {
                    scratchMode = 2;
                    if (beatMatcherVisible) {
                        // The restore is scheduled only if the beat matcher is visible; otherwise
                        // mode stays 2 until the next scratch starts.
                        mHandler.postDelayed(topLayoutRunnable, 1000);
                    }
                } else if (scratchStart && scratchMode == 2) {
                    mHandler.removeCallbacks(topLayoutRunnable);
                    scratchMode = 1;
                }
            }
        }
    }

    /**
     * Toggles the top layout back and returns the scratch state to idle once the delay passes
     * without a new scratch.
     */
    private Runnable topLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateTopLayout();
            scratchMode = 0;
        }
    };

    /**
     * Acts as a toggle: it reads the beat matcher's current visibility and asks the layout to show
     * it only if it is not visible now. Both decks then get that old visibility and a fade-in
     * animation. It does nothing once onDestroy has nulled the fields.
     */
    private void updateTopLayout() {
        if (beatMatcherView != null && syncAndBeatMatcherLayout != null) {
            int stripSearchVisibility = beatMatcherView.getVisibility();
            Animation a = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            syncAndBeatMatcherLayout.shouldShowBeatmatcher(stripSearchVisibility != View.VISIBLE);
            if (player1Area == null || player2Area == null) return;
            player1Area.setTopLayoutVisibility(stripSearchVisibility, a);
            player2Area.setTopLayoutVisibility(stripSearchVisibility, a);
        }
    }

    /**
     * Tutorial callback: selects only the locator button and switches the overlay instantly,
     * unless the locator page is already current.
     */
    @Override
    public void needToCallLocatorView() {
        for (View btn : additionalViewsButtons) {
            // Tags were set to slidingOverlay index constants in onCreate, so unboxing compares
            // them directly.
            if ((Integer) btn.getTag() == slidingOverlay.LOC_VIEW) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
        if (slidingOverlay.currentIndex != slidingOverlay.LOC_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.LOC_VIEW);
        }
    }

    /**
     * Same pattern as the locator case, for the mixer page.
     */
    @Override
    public void needToCallMixerView() {
        for (View btn : additionalViewsButtons) {
            if ((Integer) btn.getTag() == slidingOverlay.MIX_VIEW) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
        if (slidingOverlay.currentIndex != slidingOverlay.MIX_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.MIX_VIEW);
        }
    }

    /**
     * Same pattern, for the fx page.
     */
    @Override
    public void needToCallFxView() {
        for (View btn : additionalViewsButtons) {
            if ((Integer) btn.getTag() == slidingOverlay.FX_VIEW) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
        if (slidingOverlay.currentIndex != slidingOverlay.FX_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.FX_VIEW);
        }
    }

    /**
     * Tutorial callback: clears all switch buttons, shows the player page, closes any open sampler
     * instantly, and hides edit-beatgrid mode on both decks.
     */
    @Override
    public void needToCallPlayerView() {
        for (View btn : additionalViewsButtons) {
            btn.setSelected(false);
        }
        slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.PLAYER_VIEW);
        if (samplerBtn1 != null && (samplerBtn1.isSelected() || samplerBtn2.isSelected())) {
            if (samplerBtn1.isSelected()) {
                switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, false);
            }
            if (samplerBtn2.isSelected()) {
                switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, false);
            }
        }
        player1Area.manageEditBeatGridVisibility(false, false);
        player2Area.manageEditBeatGridVisibility(false, false);
    }

    /**
     * Attaches or detaches the more view instantly for a tutorial step, with no slide animation.
     * Ignored while the tutorial was launched automatically.
     */
    @Override
    public void needToCallMoreView(boolean isMoreBtnSelected) {
        if (!tutoLauchedAutomatically) {
            moreButton.setSelected(isMoreBtnSelected);
            if (isMoreBtnSelected) {
                if (mMoreView.getParent() == null) {
                    mMoreView.setY(0);
                    mMoreContainer.addView(mMoreView);
                }
            } else {
                if (mMoreView.getParent() != null) {
                    mMoreView.setY(-mMoreContainer.getHeight());
                    mMoreContainer.removeView(mMoreView);
                }
            }
        }
    }

    /**
     * Deck A only. Selected shows the master downbeat button in place of sync and marks cue
     * selected; otherwise the original buttons are restored.
     */
    @Override
    public void needToCallSetMasterDownBeatView(boolean isMasterDownBtnSelected) {
        View playerA = getPlayerFragment(0).getPlayerAreaView();
        if (playerA != null) {
            View cueButton = playerA.findViewById(R.id.cueBtn);
            View masterDownBeatBtn = playerA.findViewById(R.id.masterDownBeatBtn);
            View syncButton = playerA.findViewById(R.id.syncBtn);
            if (isMasterDownBtnSelected) {
                cueButton.setSelected(true);
                masterDownBeatBtn.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.GONE);
            } else {
                cueButton.setSelected(false);
                masterDownBeatBtn.setVisibility(View.GONE);
                syncButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the left mixer is affected. When the mix mode is 1, the monitor buttons are already
     * governed by the preference, so the tutorial leaves them alone.
     */
    @Override
    public void needToCallPrecueingView(boolean shouldDisplayPreCueButtons) {
        if (mixerLeft != null) {
            final SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            int audioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);
            if (audioMixMode != 1) {
                mixerLeft.setShowMonitorButton(shouldDisplayPreCueButtons);
            }
        }
    }

    /**
     * Phones recolour the default crossfader thumb, while tablets swap the thumb drawable. The
     * automix label is visible only while automix runs.
     */
    private void updateCrossFadeAutomix(boolean value) {
        if (crossfader != null) {
            if (!isLayoutTablet) {
                int colorCap, colorProgress;

                if (value) {
                    colorCap = 0xFFA4C739;
                } else {
                    colorCap = 0xFFE5E5E5;
                }
                colorProgress = value ? 0xFFE5E5E5 : 0xFF808080;
                crossfader.setDefaultThumbColors(colorProgress, colorCap);
            } else {
                if (value) {
                    crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader_automix));
                } else {
                    crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader));
                }
            }
            automixLabel.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Help method to start the Automix state. If both decks are empty or the
     * controller has no track, initWithFirstTrack() is called first. After
     * calling this method you can ask for the AutomixPlayDesc to update your UI.
     */
    public void startAutomix() {

        //Check if both decks are empty or the controller is not initialized
        boolean toInit = false;

        // Initialisation is needed when both deck flags are 0 or the controller holds no tracks. A
        // failed initialisation aborts without starting automix.
        if ((CrossDJApplication.deckStateFlags[0] == 0 && CrossDJApplication.deckStateFlags[1] == 0) || AutomixController.getInstance().getTrackNumber() <= 0) {
            toInit = true;
            if (!AutomixController.getInstance().initWithFirstTrack(this)) return;
        }

        // The start position and deck come from the controller, including right after
        // initialisation.
        final int startPosition = AutomixController.getInstance().getAutomixPositionStart();
        final int playerIdx = AutomixController.getInstance().getLastPlayerIndex();

        // The deck index chooses which loaded-track string CollectionActivity shows as the automix
        // track.
        CollectionActivity.trackAutomixPlayingStr = (playerIdx == 0) ? CollectionActivity.trackLoadedPlayerAStr : CollectionActivity.trackLoadedPlayerBStr;

        ((CrossDJApplication) getApplication()).automixEngine
                .startAutoMix(startPosition, playerIdx, toInit, this);

        //Toast for new song loaded
        String automixDesc = AutomixController.getInstance().getAutomixPlayDesc();

        // //Show toast for message
        Toast.makeText(this, automixDesc, Toast.LENGTH_LONG).show();
    }

    /**
     * Help method to stop the Automix state.
     */
    public void stopAutomix() {
        // Stop the controller then automix
        AutomixController.getInstance().stopPlaylist();

        ((CrossDJApplication) getApplication()).automixEngine.stopAutoMix();

        // Cleared after the engine stops, so the collection no longer shows an automix track.
        CollectionActivity.trackAutomixPlayingStr = null;
    }

    /**
     * Help method to set the shuffle mode to the Automix state.
     */
    public void shuffleAutomix(boolean shuffle) {
        ((CrossDJApplication) getApplication()).automixEngine.setShuffle(shuffle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_UI_HIDDEN or any higher level, every counted solo call is undone.
        // Example: three resumes without a trim give three unsolo calls, and the counter ends at
        // 0. An exception stops the loop and leaves the remaining count.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                while (soloCounter > 0) {
                    mgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
                    soloCounter--;
                }
            } catch (Exception e) {
                Log.i("solo", "Exception ");
            }

        }
    }


    /**
     * Crossfader touch handling. A touch on the thumb always drags. Away from the thumb, cut mode
     * jumps while held and returns on release, autofade mode starts a timed fade from a tap near
     * either edge, and touch mode drags from anywhere. Returning false lets the slider's own
     * handling move it.
     */
    private class OnCrossfaderTouchListener implements OnClickListener, OnTouchListener, InterpolatorEngine.Listener {
        private boolean isInMoveMode = false;
        private boolean wasInLeftSide = false;
        private boolean isOpposite = false;
        private int crossFaderMode = 0;
        /**
         * Values match the "crossfader_mode" preference read in onSharedPreferenceChanged.
         */
        final int modeCut = 0, modeAutofade = 1, modeTouch = 2;
        /**
         * Captured once at construction and used to decide which side the fader sat on before a
         * cut.
         */
        private int midProgress;
        private CrossSlider crossfader;
        /**
         * Produces the fade values over time and reports them through the interpolator callbacks
         * below.
         */
        InterpolatorEngine autoFadeEngine = new InterpolatorEngine(this);

        public OnCrossfaderTouchListener(CrossSlider crossfader) {
            super();
            midProgress = crossfader.getMidProgress();
            this.crossfader = crossfader;
        }

        public void setCrossfaderMode(int mode) {
            crossFaderMode = mode;
        }

        public void setCrossfaderCutBehavior(boolean isOpposite) {
            this.isOpposite = isOpposite;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnValue = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Grabbing the thumb switches to drag mode and stops any running autofade.
                    Rect thumbBounds = crossfader.getThumbRect();
                    if (thumbBounds.contains((int) event.getX(), (int) event.getY())) {
                        isInMoveMode = true;
                        if (autoFadeEngine.isFading) {
                            autoFadeEngine.stop(false);
                        }
                        break;
                    }
                    if (crossFaderMode == modeCut) {
                        float x = event.getX();
                        // Recorded before the jump so that release can return to the original
                        // side. Example: progress 200 with mid 500 counts as left; with isOpposite
                        // it jumps to maximum and goes back to minimum on release.
                        wasInLeftSide = crossfader.getProgress() < midProgress;
                        // Only taps over the track, widened by the thumb offset on each end,
                        // trigger a cut.
                        if (x >= crossfader.getPaddingLeft() - crossfader.getThumbOffset()
                                && x <= crossfader.getWidth() - crossfader.getPaddingRight() + crossfader.getThumbOffset()) {
                            if (isOpposite) {
                                if (wasInLeftSide) {
                                    crossfader.goToMaxProgress();
                                } else {
                                    crossfader.goToMinProgress();
                                }
                            } else {
                                crossfader.goToMidProgress();
                            }
                        }
                    } else if (crossFaderMode == modeAutofade) {
                        float density = getResources().getDisplayMetrics().density;
                        // Edge zones are 36 dp wide. At density 2 that is 72 px from each end, and
                        // taps between the zones do nothing.
                        if ((int) event.getX() < 36 * density) {
                            autoFadeToLeft();
                        } else if ((int) event.getX() > crossfader.getWidth() - 36 * density) {
                            autoFadeToRight();
                        }
                    } else if (crossFaderMode == modeTouch) {
                        isInMoveMode = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (isInMoveMode) {
                        // A drag ends without snapping. In cut mode a non-drag release returns the
                        // fader to the side recorded on touch-down.
                        isInMoveMode = false;
                    } else if (crossFaderMode == modeCut) {
                        if (wasInLeftSide) {
                            crossfader.goToMinProgress();
                        } else {
                            crossfader.goToMaxProgress();
                        }
                    }
                    returnValue = true;
                    break;
            }
            // While dragging, false hands the event to the slider so it follows the finger.
            // Otherwise the event is consumed and the slider does not move itself.
            if (isInMoveMode == true) {
                return false;
            } else {
                return returnValue;
            }
        }

        /**
         * Duration scales with the remaining distance. Example: the default
         * "automix_fade_duration" of 5 gives 5000 ms; from position 0.4, 0.6 × 5000 gives 3000 ms
         * to reach 1.
         */
        protected void autoFadeToRight() {
            autoFadeEngine.stop(true);
            double fadeInitialPos = crossfader.getProgress() / (double) crossfader.getMaxProgress();
            double fadeDuration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            fadeDuration *= Math.abs(1.0 - fadeInitialPos);

            autoFadeEngine.start(fadeInitialPos, 1, fadeDuration);
        }

        /**
         * Mirror of the right fade. Example: from 0.4 with 5 s, 0.4 × 5000 gives 2000 ms to reach
         * 0.
         */
        protected void autoFadeToLeft() {
            autoFadeEngine.stop(true);
            double fadeInitialPos = crossfader.getProgress() / (double) crossfader.getMaxProgress();
            double fadeDuration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            fadeDuration *= Math.abs(0.0 - fadeInitialPos);
            autoFadeEngine.start(fadeInitialPos, 0, fadeDuration);
        }

        @Override
        public void interpolatorNewValue(InterpolatorEngine interpolatorEngine, final double value) {
            // Each interpolated value is sent to the engine from the UI thread.
            CrossDJActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.CROSS_FADER, value);
                }
            });
        }

        @Override
        public void interpolatorFinished(InterpolatorEngine interpolatorEngine) {
            // The stop is posted to the main looper instead of run inside the engine's own
            // callback.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    autoFadeEngine.stop(false);
                }
            });
        }

        @Override
        public void interpolatorStopped(InterpolatorEngine interpolatorEngine) {

        }

        /**
         * Both arrow buttons share this listener, and the view id picks the fade direction.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.autoFadeLeft:
                    autoFadeToLeft();
                    break;
                case R.id.autoFadeRight:
                    autoFadeToRight();
                    break;
            }
        }
    }


    /**
     * Automix state changes from the engine are reflected on the crossfader and its label.
     */
    @Override
    public void automixChanged(boolean value) {
        updateCrossFadeAutomix(value);
    }
}
