/*
 * Crossfades between the two decks unattended. startAutoMix chooses the deck on air and queues the
 * following playlist track in the other deck. The engine's position callbacks watch the on-air
 * deck, and once it comes within the fade duration of its end, a runnable on the main looper
 * starts the other deck and moves the crossfader through an InterpolatorEngine. When that
 * finishes, the old deck pauses, onAirDeck flips and queueNext loads the next track into the deck
 * just left. started, transitionPending and nextReady are volatile because the position callbacks
 * read them.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mixes the AutomixController playlist by itself: one deck is on air while the next track waits
 * in the other deck; near the end of the track on air, the other deck starts and the crossfader
 * moves over to it in "automix_fade_duration" seconds, then the following track is loaded into
 * the deck just left.
 */
public class AutomixEngine implements InterpolatorEngine.Listener {

    public interface AutomixStateListener {
        void automixChanged(boolean isAutomixStarted);
    }

    /**
     * A copy-on-write list lets notifyListeners walk the listeners while one registers or
     * unregisters.
     */
    private final List<AutomixStateListener> listeners = new CopyOnWriteArrayList<AutomixStateListener>();
    /**
     * The position callbacks only post here, so startTransition and the crossfade start on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InterpolatorEngine crossfade = new InterpolatorEngine(this);
    private final Random random = new Random();
    private CrossDJActivity activity = null;
    private volatile boolean started = false;
    private volatile boolean transitionPending = false;
    private volatile boolean nextReady = false;
    /**
     * 0 or 1; the crossfader sits at 0 for deck 0 and at 1 for deck 1.
     */
    private volatile int onAirDeck = 0;
    private boolean shuffle = false;
    /**
     * True only while load runs, so the startAutoMix call that loading a deck triggers is ignored.
     */
    private boolean loadingNext = false;
    /**
     * Playlist index of the last track loaded.
     */
    private int position = 0;
    private String nextTrackId = null;

    public void registerAutomixStateListener(AutomixStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        listeners.remove(listener);
    }

    public void setActivityComponents(CrossDJActivity activity) {
        this.activity = activity;
    }

    public boolean isAutomixStarted() {
        return started;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    /**
     * Starts automix, or plans it again after a track was picked: playerIdx holds the playlist
     * track at startPosition. With toInit the playlist was just chosen and that track is loaded
     * first, into the other deck when one plays: the playing deck stays on air.
     */
    public void startAutoMix(int startPosition, int playerIdx, boolean toInit, CrossDJActivity activity) {
        // A deck this engine loads calls startAutomix again: that call is ours.
        if (loadingNext) {
            // Returning here keeps the position and onAirDeck that queueNext or this method
            // already set.
            return;
        }
        this.activity = activity;
        int playing = playingDeck();
        if (playerIdx != 0 && playerIdx != 1) {
            // For example -1 becomes the playing deck, or deck 0 when neither deck plays.
            playerIdx = playing >= 0 ? playing : 0;
        }
        position = startPosition;
        if (!started) {
            started = true;
            // The signature "(D)V" names a method taking one double and returning nothing,
            // matching positionListenerA and positionListenerB.
            CrossDJApplication.cross.registerListener(CBTarget.PLAYER_A, "position", "AutomixEngine", "positionListenerA", "(D)V", this);
            CrossDJApplication.cross.registerListener(CBTarget.PLAYER_B, "position", "AutomixEngine", "positionListenerB", "(D)V", this);
            notifyListeners(true);
        }
        // During a fade only the position changes, so the next track after the fade follows
        // startPosition.
        if (crossfade.isFading) {
            return;
        }
        if (toInit) {
            if (playing >= 0) {
                // The first track goes into the idle deck so the playing music is not cut.
                playerIdx = 1 - playing;
            }
            Intent data = AutomixController.getInstance().getTrackIntent(activity, Math.max(position, 0));
            if (data == null || !load(data, playerIdx)) {
                activity.stopAutomix();
                return;
            }
        }
        if (playing >= 0 && playing != playerIdx) {
            // The picked (or first) track waits as the next one.
            onAirDeck = playing;
            nextTrackId = activity.getPlayerFragment(playerIdx).getCurrentTrackId();
            // Any nonzero flag (loading or loaded) counts as ready.
            nextReady = CrossDJApplication.deckStateFlags[playerIdx] != 0;
        } else {
            goOnAir(playerIdx);
            queueNext();
        }
    }

    public void stopAutoMix() {
        // Drops a startTransition still waiting on the handler.
        handler.removeCallbacksAndMessages(null);
        crossfade.stop(true);
        transitionPending = false;
        nextReady = false;
        if (started) {
            started = false;
            CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_A, this);
            CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_B, this);
            notifyListeners(false);
        }
    }

    // Called by the engine with the deck's position in ms.
    public void positionListenerA(double positionMs) {
        checkEndOfTrack(0, positionMs);
    }

    public void positionListenerB(double positionMs) {
        checkEndOfTrack(1, positionMs);
    }

    private void checkEndOfTrack(int deck, double positionMs) {
        // Only the on-air deck triggers, and only once per transition, when a next track is ready.
        if (!started || deck != onAirDeck || crossfade.isFading || transitionPending || !nextReady || activity == null) {
            return;
        }
        PlayerFragment player = activity.getPlayerFragment(deck);
        double duration = player != null ? player.getSongDuration() : 0;
        // With a 200000 ms track and a 5 s fade, the transition triggers at 195000 ms or later; an
        // unknown duration of 0 never triggers.
        if (duration > 0 && positionMs >= duration - getFadeDurationMs()) {
            // Set before posting so later callbacks don't post again before the runnable runs.
            transitionPending = true;
            final double remainingMs = duration - positionMs;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startTransition(remainingMs);
                }
            });
        }
    }

    private void startTransition(double remainingMs) {
        transitionPending = false;
        if (!started || crossfade.isFading || !nextReady) {
            return;
        }
        int next = 1 - onAirDeck;
        CrossDJApplication.cross.setPlayerState(next, PlayerState.PLAY);
        // Falls back to the on-air deck's end of the crossfader; the slider's real position
        // replaces it when the slider has a range.
        double from = onAirDeck == 0 ? 0 : 1;
        CrossSlider crossfader = activity.getCrossfader();
        if (crossfader != null && crossfader.getMaxProgress() > 0) {
            from = crossfader.getProgress() / (double) crossfader.getMaxProgress();
        }
        // The fade fits into what is left of the track: at 195500 ms of 200000 ms it lasts 4500 ms
        // rather than 5000, and never less than 0.
        crossfade.start(from, next == 0 ? 0 : 1, Math.max(0, Math.min(getFadeDurationMs(), remainingMs)));
    }

    @Override
    public void interpolatorNewValue(InterpolatorEngine interpolatorEngine, double value) {
        CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, value);
    }

    @Override
    public void interpolatorFinished(InterpolatorEngine interpolatorEngine) {
        // Stopped first so the engine is idle before queueNext loads a deck.
        crossfade.stop(true);
        if (!started) {
            return;
        }
        int previous = onAirDeck;
        PlayerFragment player = activity.getPlayerFragment(previous);
        // The deck faded out is paused only if it still plays.
        if (player != null && player.isPlaying()) {
            CrossDJApplication.cross.setPlayerState(previous, PlayerState.PAUSE);
        }
        onAirDeck = 1 - previous;
        CollectionActivity.trackAutomixPlayingStr = nextTrackId;
        queueNext();
    }

    @Override
    public void interpolatorStopped(InterpolatorEngine interpolatorEngine) {
    }

    private void goOnAir(int deck) {
        onAirDeck = deck;
        PlayerFragment player = activity.getPlayerFragment(deck);
        if (player != null && !player.isPlaying()) {
            CrossDJApplication.cross.setPlayerState(deck, PlayerState.PLAY);
        }
        CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, deck == 0 ? 0 : 1);
    }

    /**
     * Loads the next playlist track (a random one in shuffle) into the deck off air; at the end of
     * the playlist automix stops.
     */
    private void queueNext() {
        AutomixController controller = AutomixController.getInstance();
        int count = controller.getTrackNumber();
        int next = position + 1;
        if (shuffle && count > 1) {
            // nextInt(count - 1) plus the shift below never returns the current index: with count
            // 5 and position 2, 0..3 becomes 0, 1, 3 or 4.
            next = random.nextInt(count - 1);
            if (next >= position) {
                next++;
            }
        }
        Intent data = controller.getTrackIntent(activity, next);
        // A null intent stops automix, and nextReady stays false so no transition starts.
        if (data == null) {
            nextReady = false;
            activity.stopAutomix();
            return;
        }
        position = next;
        nextTrackId = String.valueOf(controller.getCurrentTrackId());
        // nextReady follows the load result, so a failed load stops the next transition.
        nextReady = load(data, 1 - onAirDeck);
    }

    private boolean load(Intent data, int deck) {
        loadingNext = true;
        try {
            activity.loadTrackInDeck(data, deck);
        } finally {
            loadingNext = false;
        }
        // Read after loadTrackInDeck returns; 0 means the deck is empty or its load failed.
        return CrossDJApplication.deckStateFlags[deck] != 0;
    }

    private int playingDeck() {
        // Deck 0 is checked first, so 0 is returned when both decks play.
        for (int i = 0; i < 2; i++) {
            PlayerFragment player = activity != null ? activity.getPlayerFragment(i) : null;
            if (player != null && player.isPlaying()) {
                return i;
            }
        }
        return -1;
    }

    private double getFadeDurationMs() {
        // The preference is in seconds; the default 5 gives 5000.0 ms.
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("automix_fade_duration", 5) * 1000.0;
    }

    private void notifyListeners(boolean isStarted) {
        for (AutomixStateListener listener : listeners) {
            listener.automixChanged(isStarted);
        }
    }
}
