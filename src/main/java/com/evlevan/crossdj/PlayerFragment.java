/*
 * Drives one deck of a two-deck player. It inflates the deck's controls, turns touches into calls
 * on the native engine held in CrossDJApplication.cross, and repaints from engine callbacks that
 * are registered by class path, method name and JNI signature. setWaveFormView must come before
 * setPlayerIdx, and setSyncMeter before onActivityCreated, because both references are read
 * without null checks. A track arrives as a CollectionActivity result and goes through loadTrack;
 * analysisRunning and analysisDone then fill in peaks, BPM and cue points. Engine callbacks can
 * arrive off the main thread, so view changes are posted through mainThreadHandler.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PeakView;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveFormView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Listens to preference changes, so the sync mode and warning time apply live. It also receives
 * jog scratch events from the deck's JogWheel, which is wired up in setPlayerIdx.
 */
public class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, JogWheel.JogScratchListener, MV_View {

    /**
     * Converts BPM into beats per ms. For example, 120 BPM divided by 60000 is 0.002 beats per ms.
     */
    private static final int MS_PER_MINUTE = 60 * 1000;
    /**
     * Static, so both decks share one bundle. displayCollection hands it to CollectionActivity and
     * onActivityResult replaces it with the bundle that activity returns, even on cancel.
     * onDestroy of either deck clears it.
     */
    protected static Bundle fragmentState;
    /**
     * 0 for the first deck and 1 for the second. It selects the engine target (PLAYER_A or
     * PLAYER_B), the colour, which sync meter bar is driven and, for 1, the mirrored layout built
     * in setPlayerIdx.
     */
    private int PlayerIdx = 0;
    /**
     * Position in ms of the first beat, read from the player or the analyser or set by
     * masterBeatListener. The sync meter phase is measured from it, and analysisDone sends it to
     * the engine as the autocue position.
     */
    private double downBeat = 0f;
    /**
     * Shared click handler for evlevanFlag, which is the placeholder shown while no track info is
     * visible.
     */
    private View.OnClickListener displayCollectionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            displayCollection();

        }
    };
    /**
     * Gets a start event with the title and artist when it is registered during playback. It gets
     * a stop event on unregister when a track is loaded, or when asynchronous loading fails. When
     * null, nobody is told.
     */
    InfoMixListener infoMixListener = null;
    /**
     * Sync meter turns per ms, which is currentBpm / (numBeatForSyncMeter * 60000). It is
     * recomputed on every position update, so assigning it elsewhere only matters until the next
     * update.
     */
    private float syncMeterTurnsByMs = 0f;
    private SharedPreferences sharedPrefs;
    /**
     * Beats in one full turn of the sync meter. It is taken from the sync_mode preference, so the
     * turn rate changes as soon as the preference does.
     */
    private int numBeatForSyncMeter;
    private View playerArea;
    private CrossButton playButton;
    private CrossButton cueButton;
    private CrossButton syncButton;
    private CrossButton masterDownBeatButton;
    private CrossButton collectionButton;
    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private PeakView peakView;
    private StripSearchView stripSearch;
    private View layoutStripSearch;
    private View layoutInfoAndStripSearch;
    private View evlevanFlag;
    private ProgressBar analysisLoadingProgressWheel;
    /**
     * Remaining-time threshold in ms for the end warning. The warning_time preference overrides it
     * in onActivityCreated and on every change.
     */
    private int endWarningTime = 30000; // default value at 30s
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. Engine callbacks post their view updates through it.
     */
    private Handler mainThreadHandler = new Handler();
    private SyncMeter syncMeterRef = null;
    /**
     * false shows remaining time with a leading minus sign; true shows elapsed time. Tapping the
     * duration label toggles it.
     */
    private boolean shouldBeTimeElapsed = false;
    private WaveFormView waveFormView = null;
    private View editBeatgridFrame;
    private View jogArea;
    private View editBeatgridBtn;
    /**
     * Unpitched BPM, where 0 means unknown. While it is 0, pitchListener leaves the sync label
     * alone and analysisDone or bpmListener put the sync meter into indeterminate mode.
     */
    private float currentBpm = 0f;
    /**
     * Playback speed ratio reported by the engine. The sync button always shows currentBpm
     * multiplied by this value.
     */
    private double pitchFactor = 1.0f;
    /**
     * Set by bpmListener during a beat grid edit and cleared once endBeatGridEditListener has
     * saved the BPM, so each edit is saved once.
     */
    private boolean bpmModified = false;

    /**
     * Last seek value sent to the engine. It is reset to -1 at the start of each drag, so the
     * first value of a new drag is always sent.
     */
    private int lastProgressSent = -1;
    /**
     * Latest engine position in ms. The duration toggle and the warning_time preference handler
     * reuse it between position callbacks.
     */
    private double currentPositionMs = 0f;
    /**
     * Track length in ms. It is first taken from collection data, then replaced by the peak count
     * times 5 once peaks exist. A value of 1 or less disables the end warning.
     */
    private double totalSongDuration = 0f;
    /**
     * True while the end-warning blink is registered with BlinkingCentral. It lets checkEndWarning
     * register or unregister the blink once per crossing instead of on every position update.
     */
    private boolean isInEndWarning = false;

    /**
     * A null or empty id means the deck has no track. Touching play, the strip search or the jog
     * wheel then opens the collection instead of acting on the engine.
     */
    private String currentTrackUniqueId = "";
    private Uri currentTableUri = null;
    private String coverArtInfo = null;
    private boolean isPlaying = false;
    /**
     * Guards analysisDone against running more than once per load. loadTrack clears it before each
     * new analysis.
     */
    private boolean analysisAlreadyHandled = false;
    /**
     * Set at the start of onDestroy. Asynchronous work checks it through isBeingDestroyed before
     * touching views that onDestroy nulls.
     */
    private boolean mDestroying = false;
    /**
     * BlinkingCentral calls doBlink with alternating states. Each call fades the duration label's
     * background toward red or back over 200 ms, using the TransitionDrawable that
     * constructEndWarningDrawable installs, so that drawable must exist before any blink.
     */
    private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {

        @Override
        public void doBlink(boolean state) {
            if (durationView != null) {
                if (state) {
                    ((TransitionDrawable) durationView.getBackground()).startTransition(200);
                } else {
                    ((TransitionDrawable) durationView.getBackground()).reverseTransition(200);
                }
            }
        }

        // Snaps the background back to its transparent layer when blinking stops, so the label
        // does not stay red.
        @Override
        public void finishTransition() {
            ((TransitionDrawable) durationView.getBackground()).resetTransition();
        }
    };
    /**
     * Prevents a second registration when onStart runs again. Nothing unregisters in onStop, so
     * without this flag every start would add duplicate callbacks.
     */
    private boolean nativeListenerRegistered = false;
    /**
     * Created in setPlayerIdx, or by the restore task if it is still null. It receives cue, loop
     * and locator callbacks from the engine and persists the BPM and cue points of the current
     * track.
     */
    private CrossCollectionController collectionController;

    public View getPlayerAreaView() {
        return playerArea;
    }

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    /**
     * Replaces any earlier listener. When shouldSendInfo is true and the deck is playing, it
     * immediately reports a running mix with the current title and artist, so a late listener
     * still learns what is on air.
     */
    public void registerInfoMixListener(InfoMixListener listener, boolean shouldSendInfo) {
        this.infoMixListener = listener;
        if (this.infoMixListener != null && shouldSendInfo && isPlaying) {
            infoMixListener.onMixEvent(true, getStringFromTextView(titleView), getStringFromTextView(artistView));
        }
    }

    /**
     * Sends a stop event only if a listener exists, shouldSendInfo is true and a track is loaded.
     * It then drops the listener either way.
     */
    public void unregisterInfoMixListener(boolean shouldSendInfo) {
        if (this.infoMixListener != null) {
            if (shouldSendInfo && currentTrackUniqueId != null && !currentTrackUniqueId.isEmpty())
                this.infoMixListener.onMixEvent(false, getStringFromTextView(titleView), getStringFromTextView(artistView));
            this.infoMixListener = null;
        }
    }

    /**
     * Needs the views from onCreateView, the wave view from setWaveFormView and an attached
     * activity. It tags every deck sub-view with the index. For deck 1 it mirrors the layout by
     * clearing each rule with addRule(verb, 0) and adding the opposite rule.
     */
    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        // The jog wheel sits inside the main zone. Registering this fragment routes scratch start
        // events back to onJogScratchEvent.
        JogWheel jogWheel = (JogWheel) playerArea.findViewById(R.id.mainZonePlayerArea).findViewById(R.id.jogWheel);
        jogWheel.setPlayerIdx(this.PlayerIdx);
        jogWheel.addJogScratchListener(this);
        int colorDescription = CrossUtils.getPlayerColor(this.PlayerIdx);
        peakView.setPeakColor(colorDescription);
        stripSearch.setPlayerIdx(playerIdx);
        waveFormView.setPeakColor(colorDescription);
        durationView.setTextColor(colorDescription);

        SamplerView samplerView = (SamplerView) playerArea.findViewById(R.id.samplerView);
        if (samplerView != null)
            samplerView.setPlayerIdx(playerIdx);

        EditBeatGridView editView = (EditBeatGridView) playerArea.findViewById(R.id.editBeatgridView);
        if (editView != null)
            editView.setPlayerIdx(playerIdx);

        View playerTopLayout = playerArea.findViewById(R.id.playerTopLayout);
        if (playerTopLayout instanceof TopBarRelativeLayout) {
            ((TopBarRelativeLayout) playerTopLayout).setPlayerIdx(playerIdx);
        }

        playButton.setPlayerIdx(playerIdx);
        // The play arrow is redrawn whenever the button's size is about to change, so it stays
        // centred and proportional to the new bounds.
        playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // The arrow is a quarter of the height. For example, w=100 and h=80 give a size of
                // 20 and the rectangle (40, 30, 58, 50); the -4 pulls the right edge in by 2 px.
                int sizeArrow = h / 4;
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.BLACK, ArrowDrawable.Orientation.right);
                // A StateListDrawable returns the first state that matches. The empty state
                // matches everything, so it must be added last, or the black selected or pressed
                // arrow would never show.
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected},
                        arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed},
                        arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{},
                        arrowDrawable);
                playButton.setImageDrawable(arrowStateDrawable);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });
        cueButton.setPlayerIdx(playerIdx);
        syncButton.setPlayerIdx(playerIdx);
        masterDownBeatButton.setPlayerIdx(playerIdx);

        // A fresh controller is bound to this deck's index. Any earlier controller held by the
        // field is replaced.
        collectionController = new CrossCollectionController(playerIdx, getActivity().getContentResolver());

        // Deck 1 mirrors deck A: right-aligned controls, an inverted waveform, and the collection
        // button, title and duration swapped to the opposite sides.
        if (PlayerIdx == 1) {
            // Converts dp to pixels, so the 48dp tablet margin below scales with screen density.
            float dp = getResources().getDisplayMetrics().density;
            waveFormView.setInversion(true);

            LinearLayout bottomBar = (LinearLayout) playerArea.findViewById(R.id.bottomBar);
            bottomBar.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) playerArea.findViewById(R.id.controlBarSpaceRight)
                    .getLayoutParams();
            // A weight of 0 stops the right spacer from taking spare width in the bottom bar,
            // which now has right gravity.
            linearParams.weight = 0.f;

            RelativeLayout.LayoutParams lp;

            // deck B
            lp = (RelativeLayout.LayoutParams) collectionButton.getLayoutParams();
            // addRule with 0 as the anchor removes a rule. Each pair here clears the left-side
            // rule before adding the right-side one, because keeping both would stretch or
            // misplace the view.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.songSpacer);

            lp = (RelativeLayout.LayoutParams) artistView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.songDuration);

            lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.collectionBtn);

            // The tablet and phone layouts differ in where the beat grid button sits and in the
            // jog spacer widths, so each gets its own mirroring.
            if (CrossDJActivity.isLayoutTablet) {
                lp.leftMargin = (int) (48f * dp);
                lp.rightMargin = 0;

                lp = (RelativeLayout.LayoutParams) editBeatgridBtn.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Moves the button's existing right margin to its left side before zeroing the
                // right margin, keeping the same gap on the mirrored edge.
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = 0;
            } else {
                View jogLeftSpacer = playerArea.findViewById(R.id.jogLeftSpacer);
                lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.jogRightSpacer)
                        .getLayoutParams();

                lp.width = getResources().getDimensionPixelSize(R.dimen.zone_space);

                lp = (RelativeLayout.LayoutParams) jogLeftSpacer.getLayoutParams();
                lp.width = getResources().getDimensionPixelSize(R.dimen.zone_avoider_middle);

                lp = (RelativeLayout.LayoutParams) editBeatgridBtn.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            lp = (RelativeLayout.LayoutParams) evlevanFlag.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.collectionBtn);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.layoutInfoAndStripSearch);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.btn_switch_sampler)
                    .getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerComboBox)
                    .getLayoutParams();
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.switch_avoider);
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_sampler_switcher);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerVolumeSlider)
                    .getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = CrossDJActivity.isLayoutTablet ? 0 : getResources().getDimensionPixelSize(R.dimen.default_margin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.recordSampleBtn)
                    .getLayoutParams();
            lp.rightMargin = 0;
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.editSampleBtn)
                    .getLayoutParams();
            lp.rightMargin = 0;
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerGridPad)
                    .getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.samplerVolumeSlider);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.editSampleBtn);

            lp = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Removes both buttons and reinserts each at index 1. The master downbeat button ends
            // at index 1 and the sync button at index 2, which reverses their order for the
            // mirrored deck.
            ViewGroup viewParent = (ViewGroup) syncButton.getParent();
            viewParent.removeView(syncButton);
            viewParent.removeView(masterDownBeatButton);
            viewParent.addView(syncButton, 1);
            viewParent.addView(masterDownBeatButton, 1);

            // Reports the sync button's rectangle in window coordinates to the tutorial view after
            // every layout. Offsets relative to the parent would not line up with a full-window
            // overlay.
            syncButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {

                    int[] points = new int[2];
                    v.getLocationInWindow(points);

                    Rect syncBtnZone =
                            new Rect(points[0],
                                    points[1],
                                    points[0] + (right - left),
                                    points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setSyncBtnZone(syncBtnZone);
                }
            });
        } else {

            // Deck A reports the cue button's window rectangle to the tutorial view, refreshed on
            // each layout.
            cueButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {

                    int[] points = new int[2];
                    v.getLocationInWindow(points);

                    Rect cueBtnZone =
                            new Rect(points[0],
                                    points[1],
                                    points[0] + (right - left),
                                    points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setCueBtnZone(cueBtnZone);
                }
            });

            // On deck A the sync button's window rectangle is passed to setMasterDownBeatBtnZone.
            syncButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {

                    int[] points = new int[2];
                    v.getLocationInWindow(points);

                    Rect syncBtnZone =
                            new Rect(points[0],
                                    points[1],
                                    points[0] + (right - left),
                                    points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setMasterDownBeatBtnZone(syncBtnZone);
                }
            });
        }
    }

    /**
     * Puts the margin on the side facing the other deck: the right side for deck 0 and the left
     * side for deck 1. The opposite side is set to zero.
     */
    public void changeStripSearchMargin(int marginSize) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch
                .getLayoutParams();
        if (PlayerIdx == 0) {
            lp.leftMargin = 0;
            lp.rightMargin = marginSize;
        } else {
            lp.leftMargin = marginSize;
            lp.rightMargin = 0;
        }
    }

    /**
     * When track info is visible, it shows or hides the strip search row. Otherwise it shows or
     * hides the evlevanFlag placeholder, and the strip search row gets the same visibility with no
     * animation. The animation plays only when showing.
     */
    public void setTopLayoutVisibility(int visibility, Animation animation) {
        View viewToSwitch;
        if (layoutInfoAndStripSearch.getVisibility() == View.VISIBLE)
            viewToSwitch = layoutStripSearch;
        else {
            viewToSwitch = evlevanFlag;
            layoutStripSearch.setVisibility(visibility);
        }
        // Cancels an unfinished earlier animation first, so it cannot end on top of the new
        // visibility.
        Animation previousAnimation = viewToSwitch.getAnimation();
        if (previousAnimation != null)
            previousAnimation.cancel();
        if (visibility == View.VISIBLE)
            viewToSwitch.startAnimation(animation);

        viewToSwitch.setVisibility(visibility);
    }

    /**
     * Layer 0 is transparent and layer 1 is red at alpha 130 of 255, about half opaque.
     * endWarningBlink casts the background to TransitionDrawable, so this must run before any
     * blink.
     */
    private void constructEndWarningDrawable() {

        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(Color.TRANSPARENT);
        layers[1] = new ColorDrawable(Color.argb(130, 230, 20, 20));

        TransitionDrawable backgroundEndWarning = new TransitionDrawable(layers);

        durationView.setBackground(backgroundEndWarning);
    }

    /**
     * Calling the change handler with "sync_mode" pushes the stored sync mode to the engine and
     * sets the meter's beat count. That handler reads syncMeterRef, so setSyncMeter must have been
     * called by now. The state is restored after the listener is registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        onSharedPreferenceChanged(sharedPrefs, "sync_mode");
        endWarningTime = sharedPrefs.getInt("warning_time", 30000);

        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Native callbacks are registered on the first start only. Views such as stripSearch must
     * already exist, since they are passed as receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!nativeListenerRegistered)
            registerNativeListeners();
    }

    /**
     * Each call names an engine event, the receiver's class path under this package, the public
     * method to call and its JNI signature. (I)V takes an int, (D)V a double and ([FI)V a float
     * array plus an int, all returning void. Renaming a receiver method silently cuts its
     * callback.
     */
    protected void registerNativeListeners() {

        // Deck 0 listens to PLAYER_A and every other index to PLAYER_B. The same choice must be
        // made when unregistering.
        CBTarget target = PlayerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;

        CrossDJApplication.cross.registerListener(target, "play_state", "PlayerFragment", "playStateListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "cue_state", "PlayerFragment", "cueStateListener", "(I)V", this);
        // cue_pos fans out to three receivers, so the strip, the waveform and the stored cue
        // points all follow the same cue.
        CrossDJApplication.cross.registerListener(target, "cue_pos", "widgets/StripSearchView", "cuePosListener", "(D)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "cue_pos", "widgets/WaveFormView", "cuePosListener", "(D)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "cue_pos", "CrossCollectionController", "cuePosListener", "(D)V", collectionController);
        // positionListener drives the time label, seek bar, waveform scroll, end warning and sync
        // meter from one callback.
        CrossDJApplication.cross.registerListener(target, "position", "PlayerFragment", "positionListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "caching_progress", "widgets/StripSearchView", "cacheProgressListener", "(D)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "pitch", "widgets/WaveFormView", "pitchListener", "(D)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "pitch", "PlayerFragment", "pitchListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "loop", "widgets/StripSearchView", "loopListener", "([FI)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "loop", "widgets/WaveFormView", "loopListener", "([FI)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "loop", "CrossCollectionController", "loopListener", "([FI)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "loop_mode", "CrossCollectionController", "loopModeListener", "(I)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "locator_state", "widgets/StripSearchView", "locatorListener", "([FI)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "locator_state", "widgets/WaveFormView", "locatorListener", "([FI)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "locator_state", "CrossCollectionController", "locatorStateListener", "([FI)V", collectionController);
        // The beatgrid_bpm and beatgrid_end callbacks together let a grid edit update the BPM live
        // and save it once at the end.
        CrossDJApplication.cross.registerListener(target, "beatgrid_bpm", "PlayerFragment", "bpmListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "beatgrid_end", "PlayerFragment", "endBeatGridEditListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "master_down_beat", "PlayerFragment", "masterBeatListener", "(D)V", this);
        nativeListenerRegistered = true;
    }

    /**
     * Removes every callback for each receiver on this deck's target, plus this fragment's
     * ANALYSER callbacks, then allows registerNativeListeners to run again.
     */
    protected void unRegisterNativeListeners() {

        CBTarget target = PlayerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
        CrossDJApplication.cross.unRegisterListener(target, stripSearch);
        CrossDJApplication.cross.unRegisterListener(target, waveFormView);
        CrossDJApplication.cross.unRegisterListener(target, collectionController);
        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);

        nativeListenerRegistered = false;
    }

    /**
     * Marks the fragment as destroying before unregistering, so asynchronous work that finishes
     * late can skip its view updates. The per-deck analyser target is unregistered as well,
     * because restoreInstanceState may have registered there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroying = true;

        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);
        CBTarget target = (PlayerIdx == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B);
        CrossDJApplication.cross.unRegisterListener(target, this);
        unRegisterNativeListeners();
        // After this point, view fields are null. getStringFromTextView still returns null instead
        // of throwing, and the restore task and analysisDone check isBeingDestroyed.
        sharedPrefs = null;
        playerArea = null;
        playButton = null;
        cueButton = null;
        syncButton = null;
        masterDownBeatButton = null;
        collectionButton = null;
        mainThreadHandler = null;
        syncMeterRef = null;
        titleView = null;
        artistView = null;
        durationView = null;
        waveFormView = null;
        stripSearch = null;
        peakView = null;
        analysisLoadingProgressWheel = null;
        collectionController = null;
        layoutInfoAndStripSearch = null;
        layoutStripSearch = null;
        evlevanFlag = null;
        displayCollectionClick = null;
        endWarningBlink = null;
        // Clears the bundle shared by both decks, so the collection's saved state does not outlive
        // the fragment.
        fragmentState = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves nothing for an empty deck. The table URI is only saved together with a track id,
     * because the restore needs both.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentTrackUniqueId != null && !currentTrackUniqueId.isEmpty()) {
            outState.putString("track_id", currentTrackUniqueId);
            if (currentTableUri != null)
                outState.putString("tableUri", currentTableUri.toString());
        }
    }

    /**
     * Runs only while no track is known. It restores track info from the collection in the
     * background, peaks and BPM from the engine's player right away, and an in-progress analysis
     * by re-registering for its end.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {

        if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
            // First attempt to restore with track id loaded in native
            String applicationTrackId = CrossDJApplication.consumeIdLoaded(PlayerIdx);
            if (applicationTrackId != null && !applicationTrackId.isEmpty())
                currentTrackUniqueId = applicationTrackId;
            else
                currentTrackUniqueId = savedInstanceState.getString("track_id");

            // Without a table URI nothing else is restored. The track id may still have been set
            // above.
            String uriStr = savedInstanceState.getString("tableUri");

            if (uriStr != null) {
                try {
                    currentTableUri = Uri.parse(uriStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (currentTrackUniqueId != null && !currentTrackUniqueId.isEmpty()) {
                    // Queries the collection off the UI thread. The result is applied in
                    // onPostExecute only if the deck still holds the same track.
                    AsyncTask<String, Void, Cursor> restoreTrackInfoTask = new AsyncTask<String, Void, Cursor>() {

                        String asyncTrackIdStr;
                        ContentResolver contentResolver = null;
                        Uri asyncTableUri = null;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The resolver is taken on the UI thread in onPreExecute, while the
                            // activity is still available.
                            contentResolver = getActivity().getContentResolver();
                        }

                        @Override
                        protected Cursor doInBackground(String... params) {
                            // params[0] is the track id and params[1] the table URI string. A
                            // missing parameter, a missing resolver or an unparsable URI yields
                            // null and nothing is applied.
                            if (params != null && params.length >= 2 && contentResolver != null) {
                                asyncTrackIdStr = params[0];
                                try {
                                    asyncTableUri = Uri.parse(params[1]);
                                } catch (Exception e) {
                                    return null;
                                }
                                // The collection table is read with the song column projection,
                                // and any other table returns all columns.
                                Cursor c = contentResolver.query(asyncTableUri,
                                        asyncTableUri.equals(CrossMediaStore.Collection.CONTENT_URI) ?
                                                CollectionUtils.songsColumnsProjection : null,
                                        "track_id = ?", new String[]{asyncTrackIdStr},
                                        null);
                                // A cursor is returned only when it is positioned on a row; an
                                // empty cursor is closed here. onPostExecute takes ownership of
                                // the returned cursor and closes it.
                                if (c != null) {
                                    if (c.moveToFirst())
                                        return c;
                                    else
                                        c.close();
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Cursor result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                // Skips the result if another track was loaded while the query
                                // ran, since loadTrack replaces currentTrackUniqueId.
                                if (asyncTrackIdStr != null && asyncTrackIdStr.equals(currentTrackUniqueId)) {
                                    // Creates a controller if setPlayerIdx has not yet made one,
                                    // but only while the fragment is alive and attached.
                                    if (collectionController == null) {
                                        if (!isBeingDestroyed() && getActivity() != null) {
                                            collectionController = new CrossCollectionController(PlayerIdx,
                                                    getActivity().getContentResolver());
                                            collectionController.setCurrentTrackIdAndTable(asyncTrackIdStr, asyncTableUri);
                                        }
                                    } else
                                        collectionController.setCurrentTrackIdAndTable(asyncTrackIdStr, asyncTableUri);

                                    getInfoTracks(result);
                                }
                                result.close();
                            }
                        }
                    };

                    // Track id and table uri are both needed to query the track info
                    restoreTrackInfoTask.execute(currentTrackUniqueId, uriStr);

                    // Swaps the evlevanFlag placeholder for the track info area, just as loadTrack
                    // does for a new track.
                    if (layoutInfoAndStripSearch.getVisibility() != View.VISIBLE) {
                        evlevanFlag.setVisibility(View.GONE);
                        layoutInfoAndStripSearch.setVisibility(View.VISIBLE);
                    }

                    // Index 0 is the envelope used by the strip search and the wave outline; index
                    // 1 is the detailed wave peaks.
                    byte[] enveloppeArray = CrossDJApplication.cross.getPlayerPeakArray(PlayerIdx, 0);
                    byte[] wavePeakArray = CrossDJApplication.cross.getPlayerPeakArray(PlayerIdx, 1);

                    currentBpm = CrossDJApplication.cross.getPlayerBpm(PlayerIdx);
                    downBeat = CrossDJApplication.cross.getPlayerDownBeat(PlayerIdx);

                    // The sync label shows the BPM scaled by the current pitch.
                    updateSyncButton(currentBpm * pitchFactor);
                    peakView.preLoadPeakPoints(enveloppeArray);
                    waveFormView.generatePeakPoints(wavePeakArray);
                    waveFormView.generateEnveloppePoints(enveloppeArray);
                    waveFormView.setBpmAndDownBeat(currentBpm, (float) downBeat);

                    // Each envelope point covers 5 ms. For example, 36000 points give 180000 ms, a
                    // 3:00 track.
                    totalSongDuration = enveloppeArray.length * 5; // 5ms per point
                    stripSearch.setTrackDuration(totalSongDuration);
                    waveFormView.setSongDuration((float) totalSongDuration);
                    peakView.postInvalidate();

                    // Flag 1 means the analysis was still running when the state was saved. The
                    // analysis end and its progress are then watched on the per-deck analyser
                    // target. If registration fails, the deck is marked as finished (2).
                    if (CrossDJApplication.deckStateFlags[PlayerIdx] == 1) {
                        CBTarget target = (PlayerIdx == 0) ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B;
                        if (!CrossDJApplication.cross.registerListener(target, "end", "PlayerFragment", "analysisDone", "(I)V", this)) {
                            // Error case
                            CrossDJApplication.deckStateFlags[PlayerIdx] = 2;
                        } else
                            CrossDJApplication.cross.registerListener(target, "position", "PlayerFragment", "analysisRunning", "(D)V", this);
                    }
                }
            }
        }
    }

    /**
     * Fills the labels from a collection cursor already positioned on the track's row. A missing
     * or non-numeric duration leaves the length at 0. The cover starts as the default and is
     * replaced in the background when album_id is present.
     */
    protected void getInfoTracks(Cursor c) {
        if (!isBeingDestroyed()) {
            String durationStr = c.getString(c.getColumnIndex("duration"));
            totalSongDuration = 0.f;
            if (durationStr != null && !durationStr.equals("")) {
                try {
                    totalSongDuration = Double.parseDouble(durationStr);
                } catch (NumberFormatException e) {
                    Log.w("getInfoTracks", "Duration field is not a number");
                }
            }
            // In remaining-time mode the full length is shown with a minus sign, since nothing has
            // played yet.
            if (shouldBeTimeElapsed)
                durationView.setText(CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false));
            else
                durationView.setText("-" + CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false));
            waveFormView.setSongDuration((float) totalSongDuration);
            String title = c.getString(c.getColumnIndex("title"));
            titleView.setText(title);
            String artist = c.getString(c.getColumnIndex("artist"));
            artistView.setText(artist);
            Drawable defaultCover = CrossUtils.getDefaultCover(getActivity());
            collectionButton.setImageDrawable(defaultCover);

            // album_id may hold a numeric id, a network URL or a file path; AsyncCoverLoader
            // handles all three.
            String albumStr = c.getString(c.getColumnIndex("album_id"));
            if (albumStr != null && !albumStr.isEmpty()) {
                AsyncCoverLoader coverLoader = new AsyncCoverLoader(getActivity(), defaultCover, collectionButton);
                coverLoader.execute(albumStr);

            }
        }
    }

    /**
     * Reads the current state before asking the engine to flip it. Pausing starts the cue button
     * blinking and playing stops it. The isPlaying field itself only changes later, in
     * playStateListener.
     */
    public void togglePlayPause() {

        if (isPlaying())
            BlinkingCentral.blinkingCentral.registerClient(cueButton);
        else
            BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);

        CrossDJApplication.cross.setPlayerState(PlayerIdx,
                isPlaying() ? CrossInstanceAbstraction.PlayerState.PAUSE : CrossInstanceAbstraction.PlayerState.PLAY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the deck and wires touch handling. waveFormView is not looked up here; it comes
        // from setWaveFormView.
        playerArea = inflater.inflate(R.layout.player_area, container, false);
        collectionButton = (CrossButton) playerArea.findViewById(R.id.collectionBtn);

        playButton = (CrossButton) playerArea.findViewById(R.id.playBtn);
        // Acts on ACTION_DOWN for immediate response. With no track loaded it opens the collection
        // and consumes the touch. Otherwise it returns false so the button keeps its own touch
        // handling.
        playButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
                        displayCollection();
                        return true;
                    }
                    togglePlayPause();
                }
                return false;
            }
        });

        layoutStripSearch = playerArea.findViewById(R.id.layoutStripSearch);
        layoutInfoAndStripSearch = playerArea.findViewById(R.id.layoutInfoAndStripSearch);
        evlevanFlag = playerArea.findViewById(R.id.evlevanFlag);
        evlevanFlag.setOnClickListener(displayCollectionClick);

        cueButton = (CrossButton) playerArea.findViewById(R.id.cueBtn);
        // Cue is held: down turns cue on, up turns it off. Sliding from cue onto play starts or
        // pauses once per gesture. Returning true keeps the whole gesture on this button.
        cueButton.setOnTouchListener(new View.OnTouchListener() {
            boolean playWasSelected = false;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // unRegisterClient reports whether the cue button was blinking, which
                        // means the deck had been paused or moved since the last cue.
                        boolean wasBlinking = BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
                        cueButton.setPressed(true);
                        boolean on = CrossDJApplication.cross.setCueState(PlayerIdx, CrossInstanceAbstraction.CueState.ON);
                        // When the engine refuses cue ON while the deck is paused after a move,
                        // the sync button gives way to the master downbeat button until the finger
                        // lifts.
                        if (!on && !isPlaying && wasBlinking) {
                            syncButton.setVisibility(View.GONE);
                            masterDownBeatButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        cueButton.setPressed(false);
                        CrossDJApplication.cross.setCueState(PlayerIdx, CrossInstanceAbstraction.CueState.OFF);
                        // Resets the once-per-gesture guard, so the next cue press can slide onto
                        // play again.
                        playWasSelected = false;
                        syncButton.setVisibility(View.VISIBLE);
                        masterDownBeatButton.setVisibility(View.GONE);
                        break;
                    // Touch coordinates are relative to the cue button; adding its hit rect origin
                    // puts them in the parent's space, where play's hit rect lives. Example: cue
                    // left 200 plus x 150 gives 350, inside a play rect spanning 300 to 400.
                    // ACTION_MOVE falls through to default.
                    case MotionEvent.ACTION_MOVE:
                        if (!playWasSelected) {
                            Rect playButtonRect = new Rect(), cueButtonRect = new Rect();
                            cueButton.getHitRect(cueButtonRect);
                            playButton.getHitRect(playButtonRect);
                            int intersectX = (int) (cueButtonRect.left + event.getX());
                            int intersectY = (int) (cueButtonRect.top + event.getY());
                            if (playButtonRect.contains(intersectX, intersectY)) {
                                CrossDJApplication.cross.setPlayerState(
                                        PlayerIdx,
                                        isPlaying ? CrossInstanceAbstraction.PlayerState.PAUSE
                                                : CrossInstanceAbstraction.PlayerState.PLAY);
                                playWasSelected = true;
                                syncButton.setVisibility(View.VISIBLE);
                                masterDownBeatButton.setVisibility(View.GONE);
                            }
                        }
                    default:
                        break;
                }
                // Always consuming keeps later MOVE and UP events coming to this listener.
                return true;
            }
        });

        syncButton = (CrossButton) playerArea.findViewById(R.id.syncBtn);
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CrossDJApplication.cross.syncPlayer(PlayerIdx);
            }
        });

        masterDownBeatButton = (CrossButton) playerArea.findViewById(R.id.masterDownBeatBtn);
        masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossDJApplication.cross.setMasterDownBeat(PlayerIdx);
            }
        });

        titleView = (TextView) playerArea.findViewById(R.id.songTitle);
        artistView = (TextView) playerArea.findViewById(R.id.songArtist);
        durationView = (TextView) playerArea.findViewById(R.id.songDuration);
        constructEndWarningDrawable();
        // Toggles between elapsed and remaining time. The label is redrawn only once playback has
        // moved past 0; before that it keeps the track length.
        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldBeTimeElapsed = !shouldBeTimeElapsed;
                if (currentPositionMs <= 0f)
                    return;
                String timeStr;
                if (shouldBeTimeElapsed) {
                    timeStr = CollectionUtils.convertTimeToPresentableString((long) currentPositionMs, false);
                    durationView.setText(timeStr);
                } else {
                    // Math.abs keeps the label positive if the reported position overshoots the
                    // track length.
                    timeStr = "-" + CollectionUtils.convertTimeToPresentableString(Math.abs((long) (totalSongDuration - currentPositionMs)), false);
                    durationView.setText(timeStr);
                }
            }
        });

        stripSearch = (StripSearchView) playerArea.findViewById(R.id.stripSearch);

        // The seek bar's progress is in ms, the same unit as setTrackDuration and
        // positionListener. Only user moves to a new value are sent to the engine as SEEK_TO.
        stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgressSent = -1;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && progress != lastProgressSent) {
                    lastProgressSent = progress;
                    CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.SEEK_TO, progress);
                    // Seeking while paused moves away from the cue point, so the cue button starts
                    // blinking.
                    if (!isPlaying)
                        BlinkingCentral.blinkingCentral.registerClient(cueButton);
                }
            }
        });

        // Returning true blocks the seek bar: either no track is loaded and the collection opens,
        // or track_security is on while playing. Otherwise false lets the seek bar handle the
        // touch.
        stripSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // if no track is loaded and strip search is touched
                // display collection
                if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty())
                    displayCollection();

                    // if track security is enabled and the deck is playing
                    // block the seek position of the strip search
                else
                    return (sharedPrefs != null && sharedPrefs.getBoolean("track_security", false) && isPlaying);
                return true;
            }
        });

        // The peak strip is the background behind the strip search and is fed with the envelope
        // peaks.
        peakView = (PeakView) playerArea.findViewById(R.id.stripBg);
        collectionButton.setOnTouchListener(new View.OnTouchListener() {

            // Opens on ACTION_UP and returns false, so the button still shows its pressed state.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    displayCollection();
                return false;
            }
        });

        editBeatgridFrame = playerArea.findViewById(R.id.editBeatgridFrame);
        jogArea = playerArea.findViewById(R.id.jogArea);

        editBeatgridBtn = playerArea.findViewById(R.id.editBeatGridBtn);
        editBeatgridBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state mirrors whether the editor is open, so each click
                // flips it.
                manageEditBeatGridVisibility(!v.isSelected(), true);
            }
        });

        analysisLoadingProgressWheel = (ProgressBar) playerArea.findViewById(R.id.loadingAnalysisProgress);

        View playerTopLayout = playerArea.findViewById(R.id.playerTopLayout);
        // Sets the top bar background to alpha 102 of 255, about 40 percent opaque.
        playerTopLayout.getBackground().setAlpha(102);

        return playerArea;
    }

    /**
     * Switches between the jog area and the beat grid editor by animating only the jog area's
     * alpha. The start action shows the target view and the end action hides the other one. A
     * duration of 0 still runs both actions, so the visibility stays consistent without animation.
     */
    protected void manageEditBeatGridVisibility(boolean shouldBeVisible, boolean shouldAnimate) {
        final View viewToShow, viewToHide;
        if (shouldBeVisible) {
            viewToShow = editBeatgridFrame;
            viewToHide = jogArea;
        } else {
            viewToShow = jogArea;
            viewToHide = editBeatgridFrame;
        }

        // Showing the editor fades the jog area to 0; hiding it fades the jog area back to 1.
        float alpha = shouldBeVisible ? 0 : 1;

        jogArea.animate().withLayer()
                .alpha(alpha).withStartAction(new Runnable() {

            @Override
            public void run() {
                viewToShow.setVisibility(View.VISIBLE);
            }
        }).withEndAction(new Runnable() {

            @Override
            public void run() {
                viewToHide.setVisibility(View.GONE);
            }
        }).setDuration(shouldAnimate ? 200 : 0).start();

        if (editBeatgridBtn != null)
            editBeatgridBtn.setSelected(shouldBeVisible);

        // The sampler switch is hidden while the editor is open, because both use the same area.
        View samplerBtn = playerArea.findViewById(R.id.btn_switch_sampler);
        if (samplerBtn != null) {
            if (shouldBeVisible) {
                samplerBtn.setVisibility(View.GONE);
            } else
                samplerBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses PlayerIdx as the request code, so each deck's onActivityResult only acts on its own
     * result. The shared fragmentState lets the collection reopen where it was left.
     */
    public void displayCollection() {
        Intent collectionIntent = new Intent(getActivity(), CollectionActivity.class);
        collectionIntent.putExtra("PlayerIdx", PlayerIdx);
        collectionIntent.putExtra("fragmentState", fragmentState);
        startActivityForResult(collectionIntent, PlayerIdx);
    }

    /**
     * Engine callback in which any positive state means playing. Blinking changes run on the main
     * thread, directly or posted. On pause while the play button is selected, the cue button
     * starts blinking.
     */
    public void playStateListener(final int state) {
        isPlaying = state > 0;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isPlaying)
                BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
            else if (playButton.isSelected())
                BlinkingCentral.blinkingCentral.registerClient(cueButton);
        } else
            mainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (isPlaying)
                        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
                    else if (playButton.isSelected())
                        BlinkingCentral.blinkingCentral.registerClient(cueButton);
                }
            });

        // Playing adds the track to the session history and pushes its title to the remote
        // control; pausing clears the notification title by passing null.
        playButton.postSelected(isPlaying);
        String title = null;
        if (isPlaying) {
            SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
            title = getStringFromTextView(titleView);
            if (title != null)
                ((CrossDJActivity) getActivity()).remoteControlClientManager.setInfo(PlayerIdx, title);
        }

        ((CrossDJActivity) getActivity()).remoteControlClientManager.setRemoteMediaControlState(
                PlayerIdx, isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING
                        : RemoteControlClient.PLAYSTATE_PAUSED);
        ((CrossDJActivity) getActivity()).updateNotificationText(isPlaying ? title : null);
        CrossDJActivity.displayNotification(getActivity());
    }

    /**
     * Catches Throwable, so a null view after onDestroy, or a text that fails to convert, yields
     * null instead of an exception.
     */
    private String getStringFromTextView(TextView textView) {
        String s = null;
        try {
            if (textView.getText() != null)
                s = textView.getText().toString();
        } catch (Throwable ignore) {
        }
        return s;
    }

    public String getTrackTitle() {
        return getStringFromTextView(titleView);
    }

    /**
     * Engine callback: any nonzero state lights the cue button.
     */
    public void cueStateListener(final int state) {
        cueButton.postSelected(state != 0);
    }

    /**
     * Runs on the main thread: directly when already there, otherwise posted.
     */
    private void postAnalysisLoading(final int visibility) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            analysisLoadingProgressWheel.setVisibility(visibility);
        } else
            mainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    analysisLoadingProgressWheel.setVisibility(visibility);

                }
            });
    }

    /**
     * Analyser end callback. A result below 1 or a repeated call does nothing. It loads the
     * analysed peaks, BPM and downbeat into the views, saves the BPM, sets the autocue, loads
     * stored cues and loops, and marks the deck as analysed (2).
     */
    public void analysisDone(int ok) {
        if (isBeingDestroyed() || isRemoving())
            return;

        if (ok < 1 || analysisAlreadyHandled)
            return;
        analysisAlreadyHandled = true;
        // The analyser is shared: the other deck's next analysis is not this deck's.
        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);

        if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE)
            postAnalysisLoading(View.GONE);

        // The analyser keeps the same layout as the player arrays: index 0 is the envelope, index
        // 1 the wave peaks.
        byte[] enveloppeArray = CrossDJApplication.cross.getAnalysedPeakArray(0);
        byte[] wavePeakArray = CrossDJApplication.cross.getAnalysedPeakArray(1);

        waveFormView.generateEnveloppePoints(enveloppeArray);
        waveFormView.generatePeakPoints(wavePeakArray);
        currentBpm = CrossDJApplication.cross.getAnalysedBpm();
        downBeat = CrossDJApplication.cross.getAnalysedDownBeat();
        waveFormView.setBpmAndDownBeat(currentBpm, (float) downBeat);

        // The BPM is saved only when a meter is attached and the BPM is nonzero; a BPM of 0
        // switches the meter to indeterminate.
        if (syncMeterRef != null) {
            if (currentBpm != 0f) {
                collectionController.saveBpm(currentBpm);

                // Example: 128 BPM with 4 beats per turn gives 128 / 240000, about 0.000533 turns
                // per ms.
                syncMeterTurnsByMs = currentBpm / (numBeatForSyncMeter * MS_PER_MINUTE);
                syncMeterRef.setIndeterminate(false);
                updateSyncButton(currentBpm * pitchFactor);

            } else // didn't manage to find BPM, put sync meter to indeterminate
                syncMeterRef.setIndeterminate(true);
        }
        peakView.preLoadPeakPoints(enveloppeArray);

        // The beat grid button appears only while the strip search row is hidden and the sampler
        // view is not shown.
        if (layoutStripSearch.getVisibility() != View.VISIBLE && editBeatgridBtn != null) {
            final View samplerViewFrame = getPlayerAreaView().findViewById(R.id.samplerViewStub);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (samplerViewFrame == null || samplerViewFrame.getVisibility() != View.VISIBLE)
                    editBeatgridBtn.setVisibility(View.VISIBLE);
            } else
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (samplerViewFrame == null || samplerViewFrame.getVisibility() != View.VISIBLE)
                            editBeatgridBtn.setVisibility(View.VISIBLE);
                    }
                });
        }
        // The envelope length replaces the length from collection data. For example, 48000 points
        // give 240000 ms.
        totalSongDuration = enveloppeArray.length * 5; // 5ms per point
        stripSearch.setTrackDuration(totalSongDuration);
        peakView.postInvalidate();
        // The analysed downbeat becomes the autocue position, so cueing lands on the first beat,
        // unless the track's stored cue, restored next, replaces it.
        CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.AUTOCUE_POS_MS, downBeat);
        // Loads stored cues and loops after the autocue is set, so a stored cue is applied last.
        readInfoTrack();

        // 2 marks the analysis as finished; restoreInstanceState then no longer re-registers for
        // it.
        CrossDJApplication.deckStateFlags[PlayerIdx] = 2;
    }

    public double getSongDuration() {
        return totalSongDuration;
    }

    /**
     * Analyser progress callback. It hides the spinner once data flows and redraws the strip from
     * the partial envelope, so the peaks fill in while the analysis runs.
     */
    public void analysisRunning(double position) {
        if (analysisLoadingProgressWheel != null) {
            if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE)
                postAnalysisLoading(View.GONE);

            byte[] peaksArray = CrossDJApplication.cross.getAnalysedPeakArray(0);
            peakView.preLoadPeakPoints(peaksArray);
            peakView.postInvalidate();
        }
    }

    /**
     * Acts only on this deck's request code. A result without a track id changes nothing but the
     * shared fragmentState.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PlayerIdx) {
            if (resultCode == Activity.RESULT_OK) {
                String currentTrackUniqueStr = data.getStringExtra("trackUniqueId");
                // Loading is asynchronous only while automix is stopped. With automix running the
                // track is loaded in place and automix is restarted.
                final boolean automixStarted = ((CrossDJApplication) getActivity().getApplication()).automixEngine.isAutomixStarted();
                fragmentState = data.getBundleExtra("fragmentState");
                if (currentTrackUniqueStr != null && !currentTrackUniqueStr.isEmpty()) {
                    // check preference of track security
                    if (sharedPrefs.getBoolean("track_security", false) && isPlaying) {
                        // With track_security on and the deck playing, the track is loaded only
                        // after the user confirms. Any other button dismisses the dialog without
                        // loading.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        loadTrack(data, !automixStarted);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        alertDialog.setMessage("Trying to load a track while another track is playing in this player.")
                                .setPositiveButton("Load anyway", dialogClickListener)
                                .setNegativeButton("Don't load", dialogClickListener).show();
                    } else
                        loadTrack(data, !automixStarted);

                    // Runs right after loading starts or the dialog opens, without waiting for the
                    // user's answer.
                    if (automixStarted)
                        ((CrossDJActivity) getActivity()).startAutomix();
                }
            } else {
                // A cancelled or failed pick still keeps the returned bundle, or clears it when
                // the activity returned no data.
                if (data != null)
                    fragmentState = data.getBundleExtra("fragmentState");
                else
                    fragmentState = null;
            }
        }
    }

    /**
     * Engine position callback that may run off the main thread. The text change is posted, while
     * the other updates happen here.
     */
    public void positionListener(final double positionMs) {

        currentPositionMs = positionMs;

        // Example: a 200000 ms track at 185000 ms leaves 15000 ms, which is under the default
        // 30000 ms threshold, so the label blinks.
        long remainingTime = (long) (totalSongDuration - currentPositionMs);

        if (totalSongDuration > 1.0) {

            checkEndWarning(remainingTime);

        }

        final String timeStr;
        if (shouldBeTimeElapsed) {
            timeStr = CollectionUtils.convertTimeToPresentableString((long) currentPositionMs, false);
        } else {
            timeStr = "-" + CollectionUtils.convertTimeToPresentableString(remainingTime, false);
        }

        // Posts only when the text changes and playback is past 0, so most updates at millisecond
        // resolution post nothing.
        if (!timeStr.equals(durationView.getText().toString()) && currentPositionMs > 0f)
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (durationView != null)
                        durationView.setText(timeStr);
                }
            });

        stripSearch.setProgress((int) positionMs);

        // The wave view is updated only after it has been laid out.
        if (waveFormView.getWidth() > 0)
            waveFormView.updateWaves(positionMs);

        computeSyncMeterProgress(positionMs);
    }

    /**
     * Registers the blink when entering the warning window and removes it when leaving, for
     * example after seeking back. A remaining time equal to the threshold counts as inside.
     */
    private void checkEndWarning(long remainingTime) {

        if (!isInEndWarning && remainingTime <= endWarningTime) {
            isInEndWarning = true;
            BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);
        } else if (isInEndWarning && remainingTime > endWarningTime) {
            isInEndWarning = false;
            BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        }
    }

    /**
     * The collection controller applies the stored cue points and loops of the current track.
     */
    private void readInfoTrack() {
        collectionController.loadCueLoops();
    }

    /**
     * Example: 128 BPM at a pitch of 1.05 shows 134.4. While the BPM is unknown, only the factor
     * is stored.
     */
    public void pitchListener(double pitch) {
        pitchFactor = pitch;
        if (currentBpm != 0f) {
            double pitchedBpm = currentBpm * pitchFactor;
            updateSyncButton(pitchedBpm);
        }
    }

    /**
     * Shows 0.0 on the sync button until the new track's BPM arrives.
     */
    public void resetBpm() {
        currentBpm = 0f;
        updateSyncButton(0d);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isBeingDestroyed() {
        return mDestroying;
    }

    /**
     * Loads the picked track unless it is already on this deck. Deck state is reset before the
     * engine is asked to load, and the analyser callbacks are registered before loading, so no
     * analysis event is missed.
     */
    protected void loadTrack(Intent data, boolean shouldBeAsynchronous) {
        String currentTrackUniqueIdStr = data.getStringExtra("trackUniqueId");
        if (currentTrackUniqueIdStr != null && !currentTrackUniqueIdStr.isEmpty() && !currentTrackUniqueIdStr.equals(currentTrackUniqueId)) {
            // The outgoing track is closed in the history, and reference info for the new one is
            // recorded, even if the table URI check below then stops the load.
            SessionManager.getInstance(getActivity()).updateHistorySessionWithEndingTrack(PlayerIdx, false);
            String tableUriStr = data.getStringExtra("tableUri");
            long referenceId = data.getLongExtra("reference_id", -1);
            SessionManager.getInstance(getActivity()).setReferenceInfo(referenceId, tableUriStr, PlayerIdx);

            // Without a table URI the collection controller cannot find the track again, so
            // nothing changes.
            if (tableUriStr == null || tableUriStr.isEmpty())
                return;

            try {
                currentTableUri = Uri.parse(tableUriStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The id is set before any loading, so the play and strip touch handlers treat the
            // deck as loaded from here on.
            currentTrackUniqueId = currentTrackUniqueIdStr;
            if (layoutInfoAndStripSearch.getVisibility() != View.VISIBLE) {
                evlevanFlag.setVisibility(View.GONE);
                layoutInfoAndStripSearch.setVisibility(View.VISIBLE);
            }

            String trackPath = data.getStringExtra("trackPath");
            collectionController.setCurrentTrackIdAndTable(currentTrackUniqueId, currentTableUri);
            String durationStr = data.getExtras().getString("duration");

            // Parsed the same way as in getInfoTracks: a bad or empty duration leaves 0, which
            // keeps the end warning off until peaks give a length.
            totalSongDuration = 0.f;
            if (durationStr != null && !durationStr.equals("")) {
                try {
                    totalSongDuration = Double.parseDouble(durationStr);
                } catch (NumberFormatException e) {
                    Log.w("loadTrack", "Duration field is not a number");
                }
            }

            if (shouldBeTimeElapsed) {
                durationView.setText(CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false));
            } else {
                durationView.setText("-" + CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false));
            }
            waveFormView.setSongDuration((float) totalSongDuration);

            String title = data.getExtras().getString("title");
            titleView.setText(title);

            String artist = data.getExtras().getString("artist");
            artistView.setText(artist);

            resetBpm();

            Drawable defaultCover = CrossUtils.getDefaultCover(getActivity());
            collectionButton.setImageDrawable(defaultCover);

            coverArtInfo = data.getExtras().getString("album");
            if (coverArtInfo != null && !coverArtInfo.isEmpty()) {
                AsyncCoverLoader coverLoader = new AsyncCoverLoader(getActivity(), defaultCover,
                        collectionButton);
                coverLoader.execute(coverArtInfo);
            }

            stripSearch.setTrackDuration(totalSongDuration);

            // Clears the previous track's peaks, locators and loops before the new ones arrive.
            peakView.resetPeak();
            waveFormView.resetPeak();
            stripSearch.resetLocatorsAndLoops();

            analysisLoadingProgressWheel.setVisibility(View.VISIBLE);

            // The values 2 and 0 are what remote tracks use. Local tracks get a mode from
            // MemoryUtils, and a negative mode means the format cannot be played.
            int cachingMode = 2;
            long maxSizeAllowedForAudioCachingOnSSD = 0;
            if (!shouldBeAsynchronous) {
                if (CrossUtils.isRemoteTrack(trackPath)) {
                    maxSizeAllowedForAudioCachingOnSSD = MemoryUtils
                            .maxSizeAllowedForAudioCachingOnSSD(getActivity());
                } else {
                    cachingMode = MemoryUtils.getCachingMode(getActivity(), trackPath,
                            totalSongDuration);
                    if (cachingMode < 0) {
                        CrossDJActivity.showMessage("Invalid Track",
                                "The format is not supported on Android", getActivity());
                        return;
                    }
                }

                // Flag 1 marks the analysis as running and is read by restoreInstanceState.
                // Clearing the guard lets analysisDone run for this load.
                CrossDJApplication.deckStateFlags[PlayerIdx] = 1;
                analysisAlreadyHandled = false;
                CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "position", "PlayerFragment",
                        "analysisRunning", "(D)V", this);
                CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "end", "PlayerFragment",
                        "analysisDone", "(I)V", this);

            }

            // LoadAudioAsyncTask performs the load off the UI thread and calls back the hooks
            // below before and after it.
            if (shouldBeAsynchronous) {
                CrossUtils.LoadAudioAsyncTask loadTrackAsyncTask = new CrossUtils.LoadAudioAsyncTask(getActivity(),
                        trackPath, currentTrackUniqueId, PlayerIdx, totalSongDuration) {
                    @Override
                    public void doSomeStuffBeforeLoadingTrack() {
                        CrossDJApplication.deckStateFlags[PlayerIdx] = 1;
                        analysisAlreadyHandled = false;
                        CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "position", "PlayerFragment",
                                "analysisRunning", "(D)V", PlayerFragment.this);
                        CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "end", "PlayerFragment",
                                "analysisDone", "(I)V", PlayerFragment.this);
                    }

                    @Override
                    public void doSomeStuffAfterLoadingTrack(boolean isTrackLoaded) {
                        // A failed load removes the analyser callbacks and marks the deck as empty
                        // (0), so no stale analysis end is acted on.
                        if (!isTrackLoaded) {
                            CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, PlayerFragment.this);
                            CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, PlayerFragment.this);
                            CrossDJApplication.deckStateFlags[PlayerIdx] = 0;
                        }
                    }

                    // Reports the error and tells the mix listener that this track is not playing.
                    @Override
                    protected void doGUIOnWrongResult() {
                        CrossDJActivity.showMessage(errorTitle, errorMessage, getActivity());
                        analysisLoadingProgressWheel.setVisibility(View.GONE);
                        if (infoMixListener != null) {
                            infoMixListener.onMixEvent(false, getTrackTitle(), getStringFromTextView(artistView));
                        }
                    }
                };
                loadTrackAsyncTask.launch();

            } else {
                // A synchronous load. If the engine rejects the track, the analyser callbacks are
                // removed, the engine's error text is shown and the deck is marked as empty.
                if (!CrossDJApplication.cross.setPlayerTrack(PlayerIdx, trackPath, currentTrackUniqueId,
                        cachingMode, maxSizeAllowedForAudioCachingOnSSD)) {

                    CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);
                    CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);

                    String errorStr = CrossDJApplication.cross.getLoadingErrorText(PlayerIdx);
                    CrossDJActivity.showMessage("Track error", errorStr, getActivity());
                    CrossDJApplication.deckStateFlags[PlayerIdx] = 0;
                }
            }
            // Puts the seek bar at the start for the new track.
            stripSearch.setProgress(0);

        }
    }

    public String getCurrentTrackId() {
        return currentTrackUniqueId;
    }

    /**
     * Always posted, so any thread may call it. The label uses one decimal with a dot separator
     * whatever the locale.
     */
    public void updateSyncButton(final double bpmToDisplay) {

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (syncButton != null) {
                    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
                    decimalFormat.setDecimalFormatSymbols(symbols);
                    decimalFormat.applyPattern("#0.0");
                    // HALF_DOWN rounds exact ties toward zero: 128.25 shows as 128.2, while 128.26
                    // shows as 128.3.
                    decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
                    syncButton.setTextToDisplay("" + decimalFormat.format(bpmToDisplay));
                }
            }
        });

    }

    /**
     * Must be set before onActivityCreated, which computes the meter progress and reads this
     * reference without a null check.
     */
    public void setSyncMeter(SyncMeter aSyncMeterRef) {
        syncMeterRef = aSyncMeterRef;
    }

    /**
     * The only place waveFormView is assigned. It must come before setPlayerIdx and before onStart
     * registers it with the engine.
     */
    public void setWaveFormView(WaveFormView aWaveFormViewRef) {
        waveFormView = aWaveFormViewRef;
    }

    @Override
    public boolean addListener(MV_View.Listener listener, String param) {
        return false;
    }

    @Override
    public boolean removeListener() {
        return false;
    }

    @Override
    public float getParameter(String param) {
        return 0;
    }

    /**
     * Called by the preference framework and once directly from onActivityCreated.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("sync_mode")) {

            // The sync mode is both sent to the engine and used as the beats per meter turn; 4 is
            // used when the preference is unset.
            int syncMode = sharedPreferences.getInt("sync_mode", 4);
            CrossDJApplication.cross.setSyncMode(syncMode);
            setNumBeatForSyncMeter(syncMode);

            computeSyncMeterProgress(currentPositionMs);
        }

        // The new threshold applies at once, so the blink may start or stop without waiting for
        // the next position update.
        if (key.equals("warning_time")) {
            endWarningTime = sharedPreferences.getInt("warning_time", 30000);

            if (totalSongDuration > 1.0) {
                double remainingTime = totalSongDuration - currentPositionMs;
                checkEndWarning((long) remainingTime);
            }
        }
    }

    private void computeSyncMeterProgress(double currentPositionMs) {
        // Sync meter phase in degrees. syncMeterTurnsByMs is turns per ms, so (position -
        // downBeat) times it counts turns since the downbeat, and the fractional part times 360 is
        // the angle. Example: 120 BPM, 4 beats per turn gives 120 / (4 * 60000) = 0.0005; at 3000
        // ms with the downbeat at 500 ms that is 1.25 turns, so 0.25 * 360 = 90 degrees.
        syncMeterTurnsByMs = currentBpm / (numBeatForSyncMeter * MS_PER_MINUTE);
        // An indeterminate meter shows no phase, so nothing is set.
        if (!syncMeterRef.isIndeterminate()) {
            double totalPhase = (currentPositionMs - downBeat) * syncMeterTurnsByMs;
            float phase = (float) (totalPhase - (int) (totalPhase)) * 360f;

            // One meter serves both decks: deck 0 drives the primary progress and deck 1 the
            // secondary.
            if (PlayerIdx == 0)
                syncMeterRef.setProgress(phase);
            else
                syncMeterRef.setSecondaryProgress(phase);
        }
    }

    private void setNumBeatForSyncMeter(final int _numBeatForSyncMeter) {
        numBeatForSyncMeter = _numBeatForSyncMeter;
    }

    /**
     * Engine callback from beat grid editing. It updates the BPM live and marks it as modified;
     * saving waits for endBeatGridEditListener.
     */
    public void bpmListener(double value) {
        currentBpm = (float) value;
        bpmModified = true;
        waveFormView.setBpm(currentBpm);
        if (syncMeterRef != null) {
            if (currentBpm != 0f) {

                syncMeterTurnsByMs = currentBpm / (numBeatForSyncMeter * MS_PER_MINUTE);
                syncMeterRef.setIndeterminate(false);
                updateSyncButton(currentBpm * pitchFactor);

            } else // didn't manage to find BPM, put sync meter to indeterminate
                syncMeterRef.setIndeterminate(true);
        }
    }

    /**
     * Engine callback for a new master downbeat in ms; only the waveform is told. The sync meter
     * picks it up at its next update.
     */
    public void masterBeatListener(double value) {
        downBeat = value;
        waveFormView.setMasterBeat(downBeat);
    }

    /**
     * Saves the edited BPM once per edit, and only if it changed and is nonzero.
     */
    public void endBeatGridEditListener(int unused) {
        if (currentBpm != 0f && bpmModified) {
            bpmModified = false;
            collectionController.saveBpm(currentBpm);
        }
    }

    /**
     * A scratch on an empty deck opens the collection. On a paused deck it moves away from the
     * cue, so the cue button blinks.
     */
    @Override
    public void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx) {
        if (hasStartedScratch) {
            if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty())
                displayCollection();
            else if (!isPlaying)
                BlinkingCentral.blinkingCentral.registerClient(cueButton);
        }
    }

    /**
     * Told when this deck's track starts being mixed in or leaves the mix, with its title and
     * artist.
     */
    public interface InfoMixListener {
        void onMixEvent(boolean isMixStarted, String trackTitle, String trackArtist);
    }

    /**
     * Static, so it does not hold the fragment. It decodes a cover for the button, sized to the
     * view, and returns a cross-fade from the default cover that starts as soon as it is shown.
     */
    private static class AsyncCoverLoader extends AsyncTask<String, Void, TransitionDrawable> {

        Context context;
        Drawable defaultDrawable;
        ImageView associatedView;

        public AsyncCoverLoader(Context context, Drawable defaultDrawable, ImageView associatedView) {
            this.context = context;
            this.defaultDrawable = defaultDrawable;
            this.associatedView = associatedView;
        }

        @Override
        protected TransitionDrawable doInBackground(String... params) {

            // A null source or view cancels the task, and onPostExecute is then not called.
            if (params[0] == null || associatedView == null) {
                cancel(true);
                return null;
            }

            Bitmap bmp = null;
            try {
                // A numeric parameter is an album id. Any other value throws NumberFormatException
                // and is treated as a URL or a file path.
                long albumId = Long.parseLong(params[0]);
                bmp = CollectionUtils.getAlbumArt(albumId, context, associatedView.getWidth(),
                        associatedView.getHeight());
            } catch (NumberFormatException e) {
                if (URLUtil.isNetworkUrl(params[0]))
                    bmp = CollectionUtils.getArtworkFromUri(params[0], context,
                            associatedView.getWidth(), associatedView.getHeight());
                else {
                    // First reads only the image bounds, to choose a power-of-two sample size so a
                    // large file is not decoded at full size.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(params[0], options);
                    if (associatedView.getHeight() > 0)
                        options.inSampleSize = CollectionUtils.calculateInSampleSize(options,
                                associatedView.getWidth(), associatedView.getHeight());
                    else {
                        // Before the view is measured, its height is 0, so a 100dp square is used
                        // as the target size instead.
                        float dp = context.getResources().getDisplayMetrics().density;
                        options.inSampleSize = CollectionUtils.calculateInSampleSize(options, (int) (100f * dp),
                                (int) (100f * dp));
                    }

                    options.inJustDecodeBounds = false;

                    // Any failure during the full decode, including running out of memory, ends
                    // with no cover.
                    try {
                        bmp = BitmapFactory.decodeFile(params[0], options);
                    } catch (Throwable ignore) {
                        return null;
                    }
                }
            }

            if (bmp == null)
                return null;

            // The default cover is the first layer so the fade starts from what the button already
            // shows.
            Drawable coverBmp = new BitmapDrawable(context.getResources(), bmp);
            Drawable[] layers = new Drawable[2];
            layers[0] = defaultDrawable;
            layers[1] = coverBmp;

            TransitionDrawable finalDrawable = new TransitionDrawable(layers);
            finalDrawable.setCrossFadeEnabled(true);
            finalDrawable.startTransition(250);

            return finalDrawable;
        }

        @Override
        protected void onPostExecute(TransitionDrawable result) {
            // A null result leaves the default cover in place.
            if (result != null)
                associatedView.setImageDrawable(result);
        }
    }
}
