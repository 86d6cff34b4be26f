/*
 * Exercises deck A's effects pad, hot cues, auto loop, slip loops and beat grid editor by touching
 * real views of the main screen under Robolectric. Each test launches the main screen through
 * Host, opens a deck panel with its switch button, then checks either the views or what the engine
 * reports through Spy listeners registered on an engine path. Purchases are simulated by adding
 * SKUs to IabHelper.ownedForTests, which Host clears at each launch. Saved BPMs are read back from
 * the collection provider for the track_id that loadTrack passes.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.Host.Spy;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.widgets.CrossButton;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static com.evlevan.crossdj.Host.idle;
import static com.evlevan.crossdj.Host.press;
import static com.evlevan.crossdj.Host.touch;
import static org.junit.Assert.*;

/**
 * Effects, hot cues, loops and beat grid editing of deck A, through the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class DeckFxLoopTest {
    /**
     * Set by launch, and null if a test fails before launching; Host.finish accepts null.
     */
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    /**
     * Deck A's area; every panel and button lookup below is scoped to it because ids repeat per
     * deck.
     */
    private View deck;

    @After
    public void tearDown() {
        Host.finish(controller);
    }

    private void launch() {
        controller = Host.launchMain();
        activity = controller.get();
        // playerarea1 is deck A; the panel switch buttons sit on the activity, outside the deck.
        deck = activity.findViewById(R.id.playerarea1);
    }

    /**
     * Shows the view of both decks that the switch button opens; returns deck A's.
     */
    private <T extends View> T open(int switchButton, Class<T> type) {
        activity.findViewById(switchButton).performClick();
        // Lets the switch's posted work run on the main looper before the panel is looked up.
        idle(1000);
        ViewGroup views = deck.findViewById(R.id.slidingViews);
        // Returns the first child of the requested class; the AssertionError names the class when
        // the switch did not add one.
        for (int i = 0; i < views.getChildCount(); i++)
            if (type.isInstance(views.getChildAt(i)))
                return type.cast(views.getChildAt(i));
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Loads the 120 BPM click track on deck A the way the collection hands it back.
     */
    private void loadTrack(File wav) {
        // Track id "1" is the id savedBpm queries; the 20000 ms matches the 20-second file.
        Host.load(activity, 0, Host.track(wav, "1", "Beat", "DJ Test", 20000));
    }

    private static File beatWav() throws Exception {
        // 120 BPM puts a beat every 500 ms from 250 ms, which the analysis reads back as about 120
        // BPM.
        return Host.writeWav(new File(Host.musicDir(), "DJ Test - Beat.wav"), 20, 120, 250, "INAM", "Beat", "IART", "DJ Test");
    }

    private static int positionOf(ListView list, String name) {
        // Matches by the item's toString, the name shown in the list.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(adapter.getItem(i).toString()))
                return i;
        throw new AssertionError(name);
    }

    private static void clickItem(ListView list, String name) {
        int position = positionOf(list, name);
        // A null view with the position used as id; the adapter's listener is expected to act on
        // position alone.
        list.performItemClick(null, position, position);
    }

    @Test
    public void selectsAnEffectAndPlaysTheXyPad() {
        launch();
        // Owning the beat pack before the sync refresh unlocks "Roll" in the list.
        IabHelper.ownedForTests.add("fx_pack_beat");
        CrossDJApplication.iabManager.getInAppDetailsSync();
        FxView fx = open(R.id.fxViewBtn, FxView.class);
        TextView name = fx.findViewById(R.id.toggleFxList);
        ListView list = fx.findViewById(R.id.fxList);
        assertEquals("Low-Pass", name.getText().toString());
        name.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        clickItem(list, "Roll");
        assertEquals("Roll", name.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // Spies hold the latest value the engine reports for FX A, so each assertion sees the
        // state after that touch.
        Spy enabled = Spy.on(CBTarget.FX_A, "fx_enabled", "(I)V");
        Spy xy = Spy.on(CBTarget.FX_A, "xy", "([FI)V");
        View pad = fx.findViewById(R.id.fxSurfaceView);
        float w = pad.getWidth(), h = pad.getHeight();
        assertTrue(w > 0 && h > 0);
        // At (w/4, h/4), x maps to 0.25 and y is flipped to 1 - 0.25 = 0.75, so up is high.
        touch(pad, MotionEvent.ACTION_DOWN, w / 4, h / 4);
        assertEquals(1, enabled.value, 0);
        assertArrayEquals(new float[]{0.25f, 0.75f}, xy.values, 0.01f);
        // Moving to the bottom middle gives (0.5, 0): y = h maps to 0.
        touch(pad, MotionEvent.ACTION_MOVE, w / 2, h);
        assertArrayEquals(new float[]{0.5f, 0f}, xy.values, 0.01f);
        touch(pad, MotionEvent.ACTION_UP, w / 2, h);
        assertEquals(0, enabled.value, 0);
        touch(pad, MotionEvent.ACTION_DOWN, w / 4, h / 4);
        // A cancelled touch disables the effect just like a release.
        touch(pad, MotionEvent.ACTION_CANCEL, w / 4, h / 4);
        assertEquals(0, enabled.value, 0);

        View hold = fx.findViewById(R.id.toggleHoldOn);
        // With hold on, lifting the finger leaves the effect enabled.
        hold.performClick();
        touch(pad, MotionEvent.ACTION_DOWN, w, 0);
        touch(pad, MotionEvent.ACTION_UP, w, 0);
        assertEquals(1, enabled.value, 0);
        // Turning hold off disables the effect that was left on.
        hold.performClick();
        assertEquals(0, enabled.value, 0);
    }

    @Test
    public void lockedEffectStartsAnUnpaidPurchaseThenTheBoughtPackSortsFirst() {
        launch();
        FxView fx = open(R.id.fxViewBtn, FxView.class);
        TextView name = fx.findViewById(R.id.toggleFxList);
        ListView list = fx.findViewById(R.id.fxList);
        // Nothing is owned here, since Host cleared ownership at launch, so the paid entries are
        // locked.
        name.performClick();
        int biFilter = positionOf(list, "Bi-Filter");
        // Rows of unowned effects are rendered disabled.
        assertFalse(list.getAdapter().getView(biFilter, null, list).isEnabled());
        // Clicking a locked effect leaves the selection and the open list unchanged.
        clickItem(list, "Bi-Filter");
        assertEquals("Low-Pass", name.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(list.getAdapter().getView(biFilter, null, list).isEnabled());
        assertEquals(0, positionOf(list, "Low-Pass"));

        // Marked as owned, the pack unlocks on the next click, which also reorders the list.
        IabHelper.ownedForTests.add("fx_pack_delayfilter");
        clickItem(list, "Bi-Filter");
        // The bought effect moves to the top, ahead of the free ones in their usual order.
        String[] sorted = {"Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake"};
        for (int i = 0; i < sorted.length; i++)
            assertEquals(sorted[i], list.getAdapter().getItem(i).toString());
        assertTrue(list.getAdapter().getView(0, null, list).isEnabled());
        // The selected effect keeps its item: Low-Pass moved from 0 to 1, and currentPosition
        // followed it.
        assertEquals(1, ((FxView.FxArrayAdapter) list.getAdapter()).currentPosition);
        assertEquals("Low-Pass", name.getText().toString());
        // shown again, the view keeps its effect
        ViewGroup parent = (ViewGroup) fx.getParent();
        parent.removeView(fx);
        parent.addView(fx);
        assertEquals("Low-Pass", name.getText().toString());
    }

    @Test
    public void setsTriggersAndDeletesHotCues() throws Exception {
        File wav = beatWav();
        launch();
        loadTrack(wav);
        LocatorLoopView loc = open(R.id.locViewBtn, LocatorLoopView.class);
        // The first pad of the first hot cue row.
        View cue = ((ViewGroup) loc.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        // Reports deck A's play position, so jumps show up as value changes.
        Spy position = Spy.on(CBTarget.PLAYER_A, "position", "(D)V");
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 4000);
        // An empty pad stores the current 4000 ms and lights up.
        press(cue);
        assertTrue(cue.isSelected());
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 9000);
        // From 9000 ms, pressing a set pad jumps back to its 4000 ms.
        press(cue);
        assertEquals(4000, position.value, 1);

        // another track clears the pads: a touch sets a cue there instead of jumping
        Host.load(activity, 0, Host.track(wav, "2", "Beat", "DJ Test", 20000));
        assertFalse(cue.isSelected());
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 4000);
        press(cue);
        assertTrue(cue.isSelected());
        // The position stays at the seeked 4000 ms; touching the empty pad set a cue there instead
        // of jumping.
        assertEquals(4000, position.value, 1);

        // With kill armed, the next pad press deletes the cue: the pad goes dark and no jump
        // happens.
        loc.findViewById(R.id.killButton).performClick();
        press(cue);
        assertFalse(cue.isSelected());
        assertEquals(4000, position.value, 1);
    }

    @Test
    public void autoLoopTogglesAndRunsFromAThirtySecondToThirtyTwoBeats() {
        launch();
        LocatorLoopView loc = open(R.id.locViewBtn, LocatorLoopView.class);
        CrossButton loop = loc.findViewById(R.id.timeLoopButton);
        // Touching down starts the loop right away, showing the default length of four beats.
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(loop.isSelected());
        assertEquals(" 4 ", loop.getTextToDisplay());
        touch(loop, MotionEvent.ACTION_UP, 1, 1);
        // A second press toggles the loop off.
        press(loop);
        assertFalse(loop.isSelected());

        View more = loc.findViewById(R.id.moreTimeLoopButton), less = loc.findViewById(R.id.lessTimeLoopButton);
        // Each click doubles the length: 4, 8, 16, then 32.
        for (int i = 0; i < 4; i++)
            more.performClick();
        assertEquals(" 32 ", loop.getTextToDisplay());
        // Halving from 32 reaches 1/32 after ten clicks (16, 8, 4, 2, 1, 1/2, 1/4, 1/8, 1/16,
        // 1/32), so the eleventh is already clamped.
        for (int i = 0; i < 11; i++)
            less.performClick();
        assertEquals(" 1/32 ", loop.getTextToDisplay());
        // Another step below the minimum leaves the length unchanged.
        less.performClick();
        assertEquals(" 1/32 ", loop.getTextToDisplay());
    }

    @Test
    public void slipPadLoopsWhileHeld() {
        launch();
        LocatorLoopView loc = open(R.id.locViewBtn, LocatorLoopView.class);
        Spy loop = Spy.on(CBTarget.PLAYER_A, "loop", "([FI)V");
        Spy mode = Spy.on(CBTarget.PLAYER_A, "loop_mode", "(I)V");
        View slip = loc.findViewById(R.id.slipButton);
        ViewGroup pads = loc.findViewById(R.id.slipLoopLayout);
        // Slip mode swaps the loop buttons for the pads and sets the engine's loop mode to 1.
        slip.performClick();
        assertEquals(View.VISIBLE, pads.getVisibility());
        assertEquals(View.GONE, loc.findViewById(R.id.loopLayout).getVisibility());
        assertEquals(1, mode.value, 0);

        // The fourth pad is the two-beat one, as the length id asserted below shows.
        View twoBeats = pads.getChildAt(3);
        touch(twoBeats, MotionEvent.ACTION_DOWN, 1, 1);
        // In the engine's loop report, values[2] is the length id and values[3] is 1 while the
        // loop runs.
        assertEquals(CrossInstanceAbstraction.AutoLoopLengthId.beat2.ordinal(), loop.values[2], 0);
        assertEquals(1, loop.values[3], 0);
        assertTrue(twoBeats.isSelected());
        // Releasing the pad stops the loop and the pad's highlight.
        touch(twoBeats, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, loop.values[3], 0);
        assertFalse(twoBeats.isSelected());

        // Leaving slip mode sets loop mode 0 and puts the loop length back to four beats.
        slip.performClick();
        assertEquals(0, mode.value, 0);
        assertEquals(CrossInstanceAbstraction.AutoLoopLengthId.beat4.ordinal(), loop.values[2], 0);
        assertEquals(View.VISIBLE, loc.findViewById(R.id.loopLayout).getVisibility());
    }

    @Test
    public void editsTheBeatGridAndSavesTheBpmWhenTheEditEnds() throws Exception {
        File wav = beatWav();
        launch();
        loadTrack(wav);
        // The sync meter opens the beat matcher, which holds deck A's edit button.
        press(activity.findViewById(R.id.syncMeter));
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.beatMatcherLayout).getVisibility());
        View edit = deck.findViewById(R.id.editBeatGridBtn);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, deck.findViewById(R.id.editBeatgridFrame).getVisibility());

        CrossInstanceAbstraction cross = CrossDJApplication.cross;
        // Detected from the 120 BPM clicks, so within 1 BPM of 120.
        float bpm = cross.getPlayerBpm(0);
        assertEquals(120, bpm, 1);
        cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 1000);
        // The downbeat is set at the current 1000 ms play position.
        deck.findViewById(R.id.setDownBeatBtn).performClick();
        assertEquals(1000, cross.getPlayerDownBeat(0), 0.1);
        // Each shift step moves the downbeat by 5 ms, right adds and left subtracts.
        press(deck.findViewById(R.id.shiftRightBeatgridBtn));
        assertEquals(1005, cross.getPlayerDownBeat(0), 0.1);
        press(deck.findViewById(R.id.shiftLeftBeatgridBtn));
        assertEquals(1000, cross.getPlayerDownBeat(0), 0.1);
        // a cancelled hold stops; released and pressed again within the repeat delay, it repeats once per step
        View right = deck.findViewById(R.id.shiftRightBeatgridBtn);
        // The first touch down steps once; after the cancel, a second of idling adds no repeat
        // steps.
        touch(right, MotionEvent.ACTION_DOWN, 5, 5);
        touch(right, MotionEvent.ACTION_CANCEL, 5, 5);
        idle(1000);
        assertEquals(1005, cross.getPlayerDownBeat(0), 0.1);
        // Traced: a down and up gives 1010, the second down 1015, and one repeat within the 200 ms
        // gives 1020.
        touch(right, MotionEvent.ACTION_DOWN, 5, 5);
        touch(right, MotionEvent.ACTION_UP, 5, 5);
        touch(right, MotionEvent.ACTION_DOWN, 5, 5);
        idle(200);
        touch(right, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(1020, cross.getPlayerDownBeat(0), 0.1);

        // Narrowing raises the BPM by 0.02 and saves it to the collection row at once.
        press(deck.findViewById(R.id.narrowBeatgridBtn));
        assertEquals(bpm + 0.02, savedBpm(), 0.001);
        press(deck.findViewById(R.id.enlargeBeatgridBtn));
        // Enlarging undoes that step; the check reads the engine's BPM here rather than the saved
        // one.
        assertEquals(bpm, cross.getPlayerBpm(0), 0.001);
        // Doubling and then halving are each saved, so the stored BPM goes 2 × bpm and then back
        // to bpm.
        press(deck.findViewById(R.id.doubleBpmBtn));
        assertEquals(2 * bpm, savedBpm(), 0.001);
        press(deck.findViewById(R.id.halfBpmBtn));
        assertEquals(bpm, savedBpm(), 0.001);
    }

    /**
     * Reads the BPM column of the collection row with track_id "1", the id loadTrack uses; fails
     * when that row is missing.
     */
    private double savedBpm() {
        try (Cursor c = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{CrossMediaStore.Collection.MediaColumns.BPM}, "track_id = ?", new String[]{"1"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getDouble(0);
        }
    }
}
