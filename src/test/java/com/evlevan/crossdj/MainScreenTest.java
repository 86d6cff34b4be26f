/*
 * Drives the main DJ screen under Robolectric, acting as a user would. Each test launches the
 * activity through Host, loads tracks written as WAV files in the music folder, and then uses
 * presses, taps, raw touch gestures, key events, broadcasts and preference changes. Results are
 * read back from view texts and selection states, from the static deckStateFlags array, and from
 * Spy objects that record the values the engine's callbacks receive. Most actions are followed by
 * idle so the main looper runs posted UI work before an assertion. Timed behaviour such as fades,
 * the beatmatcher timeout and automix is moved forward with idle of a given number of
 * milliseconds.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.Host.Spy;
import com.evlevan.crossdj.providers.CrossContentObserver;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.evlevan.crossdj.Host.idle;
import static com.evlevan.crossdj.Host.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the main screen, through the launched CrossDJActivity and the engine stand-in's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenTest {
    /**
     * Controller of the launched main activity. tearDown finishes it after each test, and a test
     * that finishes it itself sets it to null.
     */
    ActivityController<CrossDJActivity> c;
    /**
     * Activity taken from c by launch; the helpers look up the decks' views through it.
     */
    CrossDJActivity a;

    @After
    public void tearDown() throws Exception {
        Host.finish(c);
    }

    void launch() {
        c = Host.launchMain();
        a = c.get();
    }

    /**
     * Index 0 picks the first player area, and any other index picks the second.
     */
    View deck(int i) {
        return a.findViewById(i == 0 ? R.id.playerarea1 : R.id.playerarea2);
    }

    /**
     * Reads the text a deck view shows. A CrossButton gives the text it draws, and any other view
     * is cast to TextView, so an id of another view type throws ClassCastException.
     */
    String text(int deck, int id) {
        View v = deck(deck).findViewById(id);
        return v instanceof CrossButton ? ((CrossButton) v).getTextToDisplay() : ((TextView) v).getText().toString();
    }

    /** A track of the Music folder, as the collection screen answers a deck. */
    static Intent track(File file, String title, String artist) {
        // The id is the file name's hash as a decimal string, so the same file name always gives
        // the same id. 20000 is the duration in milliseconds, matching the 20 s files that load
        // writes.
        return Host.track(file, String.valueOf(file.getName().hashCode()), title, artist, 20000);
    }

    /** Loads a 20 s click track into the deck and waits for its analysis. */
    void load(int deck, double bpm, String title, String artist) throws Exception {
        // The file is named after the title, so loading the same title again rewrites the same
        // file. INAM and IART are the RIFF INFO tags for title and artist.
        File wav = Host.writeWav(new File(Host.musicDir(), title + ".wav"), 20, bpm, 250, "INAM", title, "IART", artist);
        Host.load(a, deck, track(wav, title, artist));
    }

    static void press(View v) {
        Host.press(v);
        // Running the looper lets the handlers posted by the press update the views before the
        // caller asserts.
        idle(0);
    }

    static void tap(View v) {
        v.performClick();
        idle(0);
    }

    /** Taps the deck's strip at a fraction of the track (the strip reads whole pixels: the one at or before it). */
    void seek(int deck, double fraction) {
        View strip = deck(deck).findViewById(R.id.stripSearch);
        // For example, with width 400, paddings 10 and 10 and fraction 0.52, the point is 10 + 380
        // × 0.52 = 207.6, cast to 207. On a 20 s track that lands near 10.4 s.
        float x = (int) (strip.getPaddingLeft() + (strip.getWidth() - strip.getPaddingLeft() - strip.getPaddingRight()) * fraction);
        // A down and an up at the same point make a tap 5 px below the strip's top.
        touch(strip, MotionEvent.ACTION_DOWN, x, 5);
        touch(strip, MotionEvent.ACTION_UP, x, 5);
        idle(0);
    }

    /** Touches the jog wheel at an angle (degrees, counterclockwise from 3 o'clock) and a radius from its centre. */
    static void jog(View jog, int action, double degrees, double radius) {
        // c is the wheel's centre on x. y is the centre minus the sine because screen y grows
        // downward, so 90 degrees at radius r lands at (c, height/2 − r), the top of the wheel,
        // and 0 degrees lands at (c + r, height/2).
        double c = jog.getWidth() / 2.0, r = Math.toRadians(degrees);
        touch(jog, action, (float) (c + radius * Math.cos(r)), (float) (jog.getHeight() / 2.0 - radius * Math.sin(r)));
    }

    double shownBpm(int deck) {
        idle(0);
        // The sync button's label holds the deck's shown BPM, such as "120.0", and is parsed after
        // the looper has run.
        return Double.parseDouble(text(deck, R.id.syncBtn));
    }

    static void prefs(String key, Object value) {
        // Writes to the application's default shared preferences, and commit writes synchronously.
        // A Boolean goes in with putBoolean; any other value is cast to Integer, so another type
        // throws ClassCastException.
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
                .getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putInt(key, (Integer) value)).commit();
    }

    /** Drags a slider from one fraction of its track to another (0 = min: left, or bottom when vertical). */
    static void drag(CrossSlider s, boolean vertical, double from, double to) {
        // p holds the down point in p[0] and p[1] and the end point in p[2] and p[3], x before y.
        float[] p = new float[4];
        for (int i = 0; i < 2; i++) {
            double f = i == 0 ? from : to;
            // The cross-axis coordinate is the slider's middle, so the touch lands on its track.
            float across = vertical ? s.getWidth() / 2f : s.getHeight() / 2f;
            // On a vertical slider, fraction 0 sits at the bottom padding and 1 at the top
            // padding. With height 200, bottom padding 20 and top padding 10, f = 0.25 gives 200 −
            // 20 − 0.25 × 170 = 137.5. Horizontally, fraction 0 is the left padding.
            float along = vertical ? (float) (s.getHeight() - s.getCrossPaddingBottom() - f * (s.getHeight() - s.getCrossPaddingBottom() - s.getPaddingTop()))
                    : (float) (s.getPaddingLeft() + f * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()));
            p[2 * i] = vertical ? across : along;
            p[2 * i + 1] = vertical ? along : across;
        }
        // One down, a single move straight to the end point, and an up. No idle follows, and
        // callers assert right after.
        touch(s, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(s, MotionEvent.ACTION_MOVE, p[2], p[3]);
        touch(s, MotionEvent.ACTION_UP, p[2], p[3]);
    }

    /** Opens the deck's collection and loads a track from it as the collection's lists do; returns the dialog shown. */
    AlertDialog loadFromCollection(int deck, String path) {
        // The collection button starts CollectionActivity. The intent it sent is taken from the
        // shadow and used to build that activity, so the activity sees the same extras, such as
        // the deck index.
        press(deck(deck).findViewById(R.id.collectionBtn));
        Intent started = shadowOf(a).getNextStartedActivity();
        ActivityController<CollectionActivity> cc = Robolectric.buildActivity(CollectionActivity.class, started).setup();
        try {
            CollectionActivity collection = cc.get();
            // Goes through the collection's own load path with the given file path and a fixed
            // title and artist.
            collection.loadTrack(path, 7, 20000, "Gone", "Nobody", null, null, -1, CrossMediaStore.Collection.CONTENT_URI.toString());
            // Robolectric does not hand a finished activity's result back to its caller, so the
            // result code and intent are delivered to the main activity by hand.
            if (collection.isFinishing())
                shadowOf(a).receiveResult(started, shadowOf(collection).getResultCode(), shadowOf(collection).getResultIntent());
            // Waits for the deck's flag to read 0, the value an empty deck shows in
            // opensOnTwoEmptyDecks, before the latest dialog is read.
            Host.waitFor(() -> CrossDJApplication.deckStateFlags[deck] == 0);
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            // The collection's controller is finished even when an assertion or the wait throws.
            Host.finish(cc);
        }
    }

    /**
     * Both decks start empty, an empty deck's play button hands off to the collection, and closing
     * the screen drops its media library observer.
     */
    @Test
    public void opensOnTwoEmptyDecks() {
        launch();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, CrossDJApplication.deckStateFlags[i]);
            assertEquals(View.VISIBLE, deck(i).findViewById(R.id.evlevanFlag).getVisibility());
            assertNotEquals(View.VISIBLE, deck(i).findViewById(R.id.layoutInfoAndStripSearch).getVisibility());
            assertEquals("", text(i, R.id.songTitle));
        }
        // an empty deck's play button opens the collection for that deck
        press(deck(1).findViewById(R.id.playBtn));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("PlayerIdx", -1));
        assertTrue(a.findViewById(R.id.crossFader).isShown());
        assertTrue(a.findViewById(R.id.toggleMoreButton).isShown());
        View meter = a.findViewById(R.id.masterMeter);
        // The laid-out height equals the measured height, so layout did not squeeze the master
        // meter.
        assertEquals(meter.getMeasuredHeight(), meter.getHeight());
        // closed, the screen no longer watches the media library
        Host.finish(c);
        // Cleared so tearDown does not finish the activity a second time.
        c = null;
        // Only observers on the media store's external audio URI are checked, and any
        // CrossContentObserver among them fails the test.
        for (Object o : shadowOf(a.getContentResolver()).getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
            assertFalse(o instanceof CrossContentObserver);
    }

    /**
     * Each deck gets its own track, tags, duration and BPM, and a pitch set on the engine carries
     * over to the BPM of the next track loaded.
     */
    @Test
    public void loadsATrackIntoEachDeck() throws Exception {
        launch();
        load(0, 120, "Beat", "DJ Test");
        // The strip's private peaks array is read by reflection so it can be compared after deck
        // B's analysis.
        byte[] peaksA = ReflectionHelpers.getField(deck(0).findViewById(R.id.stripBg), "peaks");
        load(1, 100, "Slow", "Other");
        // deck B's analysis leaves deck A's peak strip alone
        assertArrayEquals(peaksA, ReflectionHelpers.getField(deck(0).findViewById(R.id.stripBg), "peaks"));
        assertEquals("Beat", text(0, R.id.songTitle));
        assertEquals("DJ Test", text(0, R.id.songArtist));
        // Before playing, a 20 s track shows all of its time as remaining.
        assertEquals("-00:20", text(0, R.id.songDuration));
        assertEquals("Slow", text(1, R.id.songTitle));
        assertEquals("Other", text(1, R.id.songArtist));
        assertEquals("120.0", text(0, R.id.syncBtn));
        assertEquals("100.0", text(1, R.id.syncBtn));
        assertEquals(View.GONE, deck(0).findViewById(R.id.loadingAnalysisProgress).getVisibility());
        assertEquals(View.VISIBLE, deck(0).findViewById(R.id.layoutInfoAndStripSearch).getVisibility());
        // a pitched deck shows its next track's BPM pitched, even when that track's duration is no number
        CrossDJApplication.cross.setPlayerParameter(1, CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE, 0.45);
        idle(0);
        String pitched = text(1, R.id.syncBtn);
        assertNotEquals("100.0", pitched);
        // Reloads Slow.wav with id "77", a duration of 0 and a non-numeric duration extra. The
        // label is expected to stay the pitched one.
        Host.load(a, 1, Host.track(new File(Host.musicDir(), "Slow.wav"), "77", "Slow", "Other", 0).putExtra("duration", "unknown"));
        assertEquals(pitched, text(1, R.id.syncBtn));
    }

    /**
     * Play and pause, seeking, the time toggle, cue and sync each change the deck and its engine
     * player.
     */
    @Test
    public void deckControlsDriveTheEngine() throws Exception {
        launch();
        load(0, 120, "Beat", "DJ Test");
        load(1, 100, "Slow", "Other");
        PlayerFragment deckA = a.getPlayerFragment(0);
        View play = deck(0).findViewById(R.id.playBtn);
        press(play);
        assertTrue(deckA.isPlaying());
        assertTrue(play.isSelected());
        // playing, the deck moves on with the engine's clock
        Host.waitFor(() -> text(0, R.id.songDuration).equals("-00:19"));
        press(play);
        assertFalse(deckA.isPlaying());
        assertFalse(play.isSelected());

        // 0.52 of a 20 s track is about 10.4 s, which leaves at least 9 s, shown as −00:09.
        seek(0, 0.52);
        assertEquals("-00:09", text(0, R.id.songDuration));
        // The first tap switches the label to elapsed time, 00:10. The second tap switches it
        // back, so later checks read remaining time again.
        tap(deck(0).findViewById(R.id.songDuration));
        assertEquals("00:10", text(0, R.id.songDuration));
        tap(deck(0).findViewById(R.id.songDuration));

        // cue: paused away from the cue point, it sets the cue point here; playing, it goes back there and stops
        View cue = deck(0).findViewById(R.id.cueBtn);
        // The cue button is driven with raw touches because it acts on down and up separately; it
        // stays selected only while held.
        touch(cue, MotionEvent.ACTION_DOWN, 5, 5);
        idle(0);
        assertTrue(cue.isSelected());
        touch(cue, MotionEvent.ACTION_UP, 5, 5);
        idle(0);
        assertFalse(cue.isSelected());
        // 0.75 of 20 s is 15 s, which leaves 5 s.
        seek(0, 0.75);
        assertEquals("-00:05", text(0, R.id.songDuration));
        press(play);
        // Pressed while playing, cue goes back to the point set at 0.52, shown as −00:09, and
        // stops the deck.
        touch(cue, MotionEvent.ACTION_DOWN, 5, 5);
        touch(cue, MotionEvent.ACTION_UP, 5, 5);
        idle(0);
        assertFalse(deckA.isPlaying());
        assertEquals("-00:09", text(0, R.id.songDuration));

        // sync: deck B takes deck A's tempo
        deck(1).findViewById(R.id.syncBtn).performClick();
        idle(0);
        assertEquals("120.0", text(1, R.id.syncBtn));
    }

    /**
     * Three jog gestures (scratch, bend and tempo) are told apart by where they start and how they
     * move, plus a cancel and a double tap.
     */
    @Test
    public void jogScratchesBendsAndSetsTheTempo() throws Exception {
        launch();
        load(0, 120, "Beat", "DJ Test");
        seek(0, 0.5);
        View jog = deck(0).findViewById(R.id.jogWheel);
        View beatMatcher = a.findViewById(R.id.beatMatcherLayout);
        // ring is 37% of the wheel's smaller side, the radius used for every ring gesture. centre
        // is radius 0, the middle of the wheel.
        double ring = Math.min(jog.getWidth(), jog.getHeight()) * 0.37, centre = 0;

        // scratch: a quarter turn clockwise moves the track 720 ms on, and shows the beatmatcher for the time
        jog(jog, MotionEvent.ACTION_DOWN, 90, ring);
        jog(jog, MotionEvent.ACTION_MOVE, 45, ring);
        jog(jog, MotionEvent.ACTION_MOVE, 0, ring);
        idle(0);
        assertEquals(View.VISIBLE, beatMatcher.getVisibility());
        jog(jog, MotionEvent.ACTION_UP, 0, ring);
        assertEquals("-00:09", text(0, R.id.songDuration));
        // After a second with no touch, the beatmatcher is hidden again.
        idle(1000);
        assertNotEquals(View.VISIBLE, beatMatcher.getVisibility());

        // bend: from the centre out to the left slows the deck while held
        jog(jog, MotionEvent.ACTION_DOWN, 0, centre);
        // The bend starts in the middle and moves outward to the left past the ring. The BPM is
        // read while the touch is held and is back to exactly 120 after release.
        jog(jog, MotionEvent.ACTION_MOVE, 180, ring * 0.8);
        jog(jog, MotionEvent.ACTION_MOVE, 180, ring * 1.2);
        assertTrue(shownBpm(0) < 119);
        jog(jog, MotionEvent.ACTION_UP, 180, ring * 1.2);
        assertEquals(120.0, shownBpm(0), 0);

        // tempo: from the centre up, then round the ring clockwise, speeds the deck up
        idle(500);
        // Records each value that player A's pitch callback receives. (D)V is the JVM descriptor
        // of a method taking one double and returning nothing.
        Spy pitch = Spy.on(CBTarget.PLAYER_A, "pitch", "(D)V");
        jog(jog, MotionEvent.ACTION_DOWN, 0, centre);
        jog(jog, MotionEvent.ACTION_MOVE, 90, ring);
        // Falling degrees run clockwise: 35 moves, from 350 down to 10 in steps of 10.
        for (int deg = 350; deg >= 10; deg -= 10)
            jog(jog, MotionEvent.ACTION_MOVE, deg, ring);
        double before = pitch.value;
        // The move from 10 to 350 crosses 0 degrees while still going clockwise, and the pitch
        // must keep rising across that wrap.
        jog(jog, MotionEvent.ACTION_MOVE, 350, ring);
        assertTrue(pitch.value > before);
        jog(jog, MotionEvent.ACTION_UP, 350, ring);
        assertTrue(shownBpm(0) > 120);
        // the tempo mode starts past the arrow's inset; a cancelled gesture ends it
        idle(500);
        // The radius used is 2.5 dp inside radiusCircleWithin, scaled by the display density (5 px
        // at density 2). The test expects Pitch mode to start there.
        float inset = ReflectionHelpers.<Float>getField(jog, "radiusCircleWithin") - 2.5f * a.getResources().getDisplayMetrics().density;
        jog(jog, MotionEvent.ACTION_DOWN, 0, centre);
        jog(jog, MotionEvent.ACTION_MOVE, 90, inset);
        // currentJogMode is private, so it is read by reflection, and its toString names the mode.
        assertEquals("Pitch", ReflectionHelpers.getField(jog, "currentJogMode").toString());
        jog(jog, MotionEvent.ACTION_CANCEL, 90, inset);
        assertEquals("None", ReflectionHelpers.getField(jog, "currentJogMode").toString());
        // a double tap on the centre resets the tempo
        idle(500);
        // Two taps on the centre, 100 ms apart.
        jog(jog, MotionEvent.ACTION_DOWN, 0, centre);
        jog(jog, MotionEvent.ACTION_UP, 0, centre);
        idle(100);
        jog(jog, MotionEvent.ACTION_DOWN, 0, centre);
        jog(jog, MotionEvent.ACTION_UP, 0, centre);
        assertEquals(120.0, shownBpm(0), 0);
    }

    /**
     * The mix, loc and fx buttons switch both decks' sliding views, and the mixer's sliders send
     * their values to the engine.
     */
    @Test
    public void switchButtonsShowTheMixerWhoseSlidersDriveTheEngine() {
        launch();
        View mix = a.findViewById(R.id.mixViewBtn), loc = a.findViewById(R.id.locViewBtn), fx = a.findViewById(R.id.fxViewBtn);
        // Each deck has its own ViewAnimator. loc and fx switch both at once, and a second tap on
        // the selected fx returns both to child 0.
        ViewAnimator left = deck(0).findViewById(R.id.slidingViews), right = deck(1).findViewById(R.id.slidingViews);
        tap(loc);
        assertTrue(loc.isSelected());
        assertTrue(left.getCurrentView() instanceof LocatorLoopView);
        assertTrue(right.getCurrentView() instanceof LocatorLoopView);
        tap(fx);
        assertFalse(loc.isSelected());
        assertTrue(fx.isSelected());
        assertTrue(left.getCurrentView() instanceof FxView);
        tap(fx);
        assertFalse(fx.isSelected());
        assertEquals(0, left.getDisplayedChild());
        tap(mix);
        // Half a second lets the mixer view come fully into place before isShown is checked.
        idle(500);
        MixerView mixerA = (MixerView) left.getCurrentView();
        assertTrue(mixerA.isShown());

        // deck gain: the more panel's gain A follows the engine
        drag((CrossSlider) mixerA.findViewById(R.id.gainSlider), true, 1, 0.5);
        assertEquals(500, ((CrossSlider) a.mMoreView.findViewById(R.id.gainA)).getProgress(), 5);
        // EQ
        Spy bass = Spy.on(CBTarget.MIXER, "bassA", "(D)V");
        // Moving the low EQ from the middle to a quarter sends 0.25, within 0.01, to the mixer's
        // bassA callback.
        drag((CrossSlider) mixerA.findViewById(R.id.eqLowSlider), true, 0.5, 0.25);
        assertEquals(0.25, bass.value, 0.01);
        // headphone cue, shown in the cueing mix mode
        View monitor = mixerA.findViewById(R.id.cueMonitorButton);
        assertEquals(View.GONE, monitor.getVisibility());
        // The monitor button is hidden in the starting mix mode and shows as soon as
        // audio_mix_mode is committed as 1.
        prefs("audio_mix_mode", 1);
        assertEquals(View.VISIBLE, monitor.getVisibility());
        tap(monitor);
        assertTrue(monitor.isSelected());
        tap(monitor);
        assertFalse(monitor.isSelected());
        // turned on by the engine (a controller's button), a tap turns it off
        CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MONITOR_A, 1);
        idle(0);
        assertTrue(monitor.isSelected());
        tap(monitor);
        assertFalse(monitor.isSelected());
    }

    /**
     * The crossfader moves in each of its three modes (auto-fade, cut and touch) and follows the
     * engine while fading.
     */
    @Test
    public void crossfaderFollowsItsModeAndFades() {
        launch();
        // The engine takes 0 for full left and 1 for full right, as the assertions below show.
        Spy engine = Spy.on(CBTarget.MIXER, "cross_fader", "(D)V");
        CrossSlider xf = a.findViewById(R.id.crossFader);
        float w = xf.getWidth(), y = xf.getHeight() / 2f;
        View fadeLeft = a.findViewById(R.id.autoFadeLeft), fadeRight = a.findViewById(R.id.autoFadeRight);

        // drag from the thumb
        drag(xf, false, 0.5, 0.25);
        assertEquals(0.25, engine.value, 0.01);

        // auto-fade mode (the default): a tap near an end fades there in 5 s x the way to go
        assertEquals(View.VISIBLE, fadeLeft.getVisibility());
        // At x = 5 with the fader at 0.25, a quarter of the way remains, so the fade takes 0.25 ×
        // 5 s = 1.25 s, which idle(1300) covers.
        touch(xf, MotionEvent.ACTION_DOWN, 5, y);
        touch(xf, MotionEvent.ACTION_UP, 5, y);
        idle(1300);
        assertEquals(0, xf.getProgress());
        assertEquals(0, engine.value, 0);
        // and so does a fade button, moving the slider as the engine goes
        tap(fadeRight);
        idle(2500);
        assertEquals(500, xf.getProgress(), 20);
        assertEquals(engine.value * 1000, xf.getProgress(), 1);
        idle(2600);
        assertEquals(1000, xf.getProgress());
        assertEquals(1, engine.value, 0);

        // cut mode: a tap on the track cuts to the middle while held, then back to the side
        prefs("crossfader_mode", 0);
        assertEquals(View.GONE, fadeLeft.getVisibility());
        assertEquals(View.GONE, fadeRight.getVisibility());
        // With the fader at the right end, a touch at a quarter width sends 0.5 while held and 1
        // again on release. With crossfader_cut set to 1, the down sends 0 instead.
        touch(xf, MotionEvent.ACTION_DOWN, w / 4, y);
        assertEquals(0.5, engine.value, 0);
        touch(xf, MotionEvent.ACTION_UP, w / 4, y);
        assertEquals(1, engine.value, 0);
        prefs("crossfader_cut", 1);
        touch(xf, MotionEvent.ACTION_DOWN, w / 4, y);
        assertEquals(0, engine.value, 0);
        touch(xf, MotionEvent.ACTION_UP, w / 4, y);
        assertEquals(1, engine.value, 0);

        // touch mode: the fader goes where it is touched and stays
        prefs("crossfader_mode", 2);
        // In touch mode, a touch at a quarter width leaves the engine at 0.25.
        touch(xf, MotionEvent.ACTION_DOWN, w / 4, y);
        touch(xf, MotionEvent.ACTION_UP, w / 4, y);
        assertEquals(0.25, engine.value, 0.01);
        assertEquals(View.GONE, fadeLeft.getVisibility());
    }

    @Test
    public void volumeKeysMorePanelAndBack() {
        launch();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts one step below the maximum. The first up reaches the maximum, the second stays
        // there, and down returns to max − 1.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        CrossSlider master = a.mMoreView.findViewById(R.id.gainMaster);
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The master slider mirrors the volume on a 0 to 1000 scale. With a maximum of 15, that is
        // 1000 × 14 / 15 = 933 in integer arithmetic.
        assertEquals(1000 * (max - 1) / max, master.getProgress(), 1);

        // the more panel, whose master knob sets the volume too
        View more = a.findViewById(R.id.toggleMoreButton);
        ViewGroup container = a.findViewById(R.id.moreContainer);
        tap(more);
        idle(500);
        assertTrue(more.isSelected());
        assertSame(a.mMoreView, container.getChildAt(0));
        assertTrue(master.isShown());
        // Dragged from its current fraction to the middle, the slider sets the volume to max / 2
        // rounded down, which is 7 for a maximum of 15.
        drag(master, false, (max - 1) / (double) max, 0.5);
        assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // back closes the panel, then the open view, then asks to quit
        a.onBackPressed();
        idle(500);
        assertFalse(more.isSelected());
        assertEquals(0, container.getChildCount());
        View fx = a.findViewById(R.id.fxViewBtn);
        tap(fx);
        a.onBackPressed();
        idle(0);
        assertFalse(fx.isSelected());
        assertEquals(0, ((ViewAnimator) deck(0).findViewById(R.id.slidingViews)).getDisplayedChild());
        // No dialog has appeared yet, so the next back press is the first one to raise a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertEquals("You will quit Virtual DJ. Are you sure?", shadowOf(quit).getMessage().toString());
    }

    @Test
    public void headsetAndNotification() throws Exception {
        Host.start();
        prefs("audio_mix_mode", 1);
        launch();
        View monitor = a.mixerLeft.findViewById(R.id.cueMonitorButton);
        assertEquals(View.GONE, monitor.getVisibility());
        // A headset plug broadcast with state 1 shows the monitor and state 0 hides it. The
        // assertions expect a second plug to leave it hidden.
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertEquals(View.VISIBLE, monitor.getVisibility());
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertEquals(View.GONE, monitor.getVisibility());
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertEquals(View.GONE, monitor.getVisibility());

        // the notification tells what plays, and the media buttons play and pause that deck
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 carries this idle text before any track plays.
        assertEquals("Mix your Music !", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        load(0, 120, "Beat", "DJ Test");
        press(deck(0).findViewById(R.id.playBtn));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Beat", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CrossDJActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sends a play/pause key-down to the app's own package. Deck A, which is playing, pauses,
        // and the notification goes back to its idle text.
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(a.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle(0);
        assertFalse(a.getPlayerFragment(0).isPlaying());
        assertEquals("Mix your Music !", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Launches on a collection of a 6 s track, Alpha, and a 30 s one, Bravo (whose own end stays far off); returns Bravo's file. */
    File launchOnTwoTracks() throws Exception {
        Host.start();
        Host.writeWav(new File(Host.musicDir(), "Alpha.wav"), 6, 120, 250, "INAM", "Alpha", "IART", "DJ Test");
        File bravo = Host.writeWav(new File(Host.musicDir(), "Bravo.wav"), 30, 100, 250, "INAM", "Bravo", "IART", "DJ Test");
        launch();
        // Polls the collection provider until both files have been added as rows, closing the
        // cursor on each poll.
        Host.waitFor(() -> {
            Cursor q = a.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, null);
            int n = q.getCount();
            q.close();
            return n == 2;
        });
        return bravo;
    }

    /**
     * Automix loads and plays a playlist, hands over from deck A to deck B at the end of a track,
     * and stops when its button is tapped again.
     */
    @Test
    public void automixPlaysAPlaylistOfTwoTracks() throws Exception {
        launchOnTwoTracks();
        tap(a.findViewById(R.id.toggleMoreButton));
        View automix = a.mMoreView.findViewById(R.id.autoMixButton);
        // Starting automix puts the first two tracks in decks A and B, plays A, and sets the
        // crossfader full left.
        tap(automix);
        assertEquals("Automixing : all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(automix.isSelected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.automixLabel).getVisibility());
        assertEquals("Alpha", text(0, R.id.songTitle));
        assertEquals("Bravo", text(1, R.id.songTitle));
        assertTrue(a.getPlayerFragment(0).isPlaying());
        assertEquals(0, ((CrossSlider) a.findViewById(R.id.crossFader)).getProgress());

        // shuffle: as Alpha plays to its last 5 s, Bravo fades in, and a track is drawn again for deck A
        tap(a.mMoreView.findViewById(R.id.autoMixShuffleButton));
        // Alpha lasts 6 s, so its last 5 s begin about a second in. waitFor catches deck B
        // starting, and idle(5100) covers the 5 s fade, after which only deck B plays and the
        // crossfader is at 1000.
        Host.waitFor(() -> a.getPlayerFragment(1).isPlaying());
        idle(5100);
        assertTrue(a.getPlayerFragment(1).isPlaying());
        assertFalse(a.getPlayerFragment(0).isPlaying());
        assertEquals(1000, ((CrossSlider) a.findViewById(R.id.crossFader)).getProgress());
        assertTrue(automix.isSelected());

        // one observer keeps the playlist's count, however many tracks were fetched
        int counters = 0;
        // Counts observers on the collection URI whose class name begins with AutomixController's,
        // which also matches its nested and anonymous classes. Exactly one is expected.
        for (Object o : shadowOf(a.getContentResolver()).getContentObservers(CrossMediaStore.Collection.CONTENT_URI))
            if (o.getClass().getName().startsWith(AutomixController.class.getName()))
                counters++;
        assertEquals(1, counters);
        tap(automix);
        assertFalse(automix.isSelected());
        assertEquals(View.GONE, a.findViewById(R.id.automixLabel).getVisibility());
    }

    /**
     * A deck that is already playing when automix starts keeps its track and keeps playing.
     */
    @Test
    public void automixKeepsAPlayingDeckOnAir() throws Exception {
        File bravo = launchOnTwoTracks();
        // Bravo, 30 s long, is loaded and played on deck A by hand before automix starts, so that
        // deck is already on air.
        Host.load(a, 0, Host.track(bravo, "2", "Bravo", "DJ Test", 30000));
        press(deck(0).findViewById(R.id.playBtn));
        tap(a.findViewById(R.id.toggleMoreButton));
        tap(a.mMoreView.findViewById(R.id.autoMixButton));
        // the first track of the playlist waits in deck B
        assertEquals("Bravo", text(0, R.id.songTitle));
        assertTrue(a.getPlayerFragment(0).isPlaying());
        assertEquals("Alpha", text(1, R.id.songTitle));
        assertFalse(a.getPlayerFragment(1).isPlaying());
    }

    /**
     * A missing file and a non-audio file are refused with dialogs, and with track security on, a
     * playing deck asks before a new load and ignores seeks.
     */
    @Test
    public void refusesTracksThatCannotPlay() throws Exception {
        launch();
        File missing = new File(Host.musicDir(), "Missing.wav");
        AlertDialog d = loadFromCollection(0, missing.getAbsolutePath());
        assertEquals("Track error", shadowOf(d).getTitle().toString());
        assertEquals("The file cannot be read: " + missing.getAbsolutePath(), shadowOf(d).getMessage().toString());
        assertEquals(0, CrossDJApplication.deckStateFlags[0]);

        File text = new File(Host.musicDir(), "notes.txt");
        // The file holds plain text, which the assertions expect to be reported as an unsupported
        // format.
        java.nio.file.Files.write(text.toPath(), "not audio".getBytes());
        d = loadFromCollection(1, text.getAbsolutePath());
        assertEquals("Invalid Track", shadowOf(d).getTitle().toString());
        assertEquals("The format is not supported on Android", shadowOf(d).getMessage().toString());

        // track security: a playing deck asks before loading another track, and its strip does not seek
        load(0, 120, "Beat", "DJ Test");
        press(deck(0).findViewById(R.id.playBtn));
        // track_security is turned on only once deck A plays. Host.pick then offers the missing
        // file, and the negative button keeps Beat loaded.
        prefs("track_security", true);
        Host.pick(a, 0, track(missing, "Other", "Nobody"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trying to load a track while another track is playing in this player.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Beat", text(0, R.id.songTitle));
        seek(0, 0.5);
        // As strings, any time from −00:11 upward sorts after −00:10 while −00:09 sorts before it.
        // This checks that the tap at the middle did not move the playing deck to 10 s or less
        // remaining.
        assertTrue(text(0, R.id.songDuration).compareTo("-00:10") > 0);
    }

    /**
     * The tablet layout adds a pitch slider to each deck and shows the left and right mixers
     * together.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void tabletHasPitchSlidersAndTwoMixers() throws Exception {
        launch();
        load(0, 120, "Beat", "DJ Test");
        CrossSlider pitch = deck(0).findViewById(R.id.pitchSlider);
        // Dragging the pitch slider from the middle to three quarters shows 110.4 BPM, which is
        // 120 × 0.92.
        drag(pitch, true, 0.5, 0.75);
        assertEquals(110.4, shownBpm(0), 0);

        MixerView left = a.findViewById(R.id.mixerLeft), right = a.findViewById(R.id.mixerRight);
        assertTrue(left.isShown() && right.isShown());
    }
}
