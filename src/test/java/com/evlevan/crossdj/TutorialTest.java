/*
 * Tests of the tutorial overlay: they touch the buttons it draws and read its text through the
 * ShadowCanvas text history. start launches the main screen, opens the more panel, touches the
 * tutorial button and keeps CrossDJActivity.tutoView. A slide is recognised by its entry in
 * LAST_LINES, and VIEWS gives the child that deck A's slidingViews must show on it. The tests also
 * check state that only some slides switch on, and that exit, back or the last NEXT puts the
 * screen back.
 */
package com.evlevan.crossdj;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;

import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: the tutorial overlay, started from the more panel, drives the main screen slide by slide.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class TutorialTest {
    /**
     * Button indices; tap turns each into an x in the button row.
     */
    private static final int PREVIOUS = 0, EXIT = 1, NEXT = 2;
    /** The last line each slide draws: a slide missing a zone draws nothing (or stops) before it. */
    private static final String[] LAST_LINES = {"Hit Play", "To sync the 2 tempos, hit Sync",
            "To pitch bend, hold the jog's center,", "Library", "its length", "Move your finger around",
            "Tap to set a hot cue", "Tap to delete hot cues", "Crossfade between decks", "Select an effect",
            "Swipe your finger on the pad", "Hold button: keep the effect on", "Sync button turns into a",
            " and turn Pre-cueing on", "press the headphones button on EQs tab."};
    /** The view each slide shows over the decks: 0 player, 1 mixer, 2 loops and hot cues, 3 effects. */
    private static final String VIEWS = "000022221333001";

    private ActivityController<CrossDJActivity> main;
    private CrossDJActivity a;
    private DynamicTutoView tuto;

    @After
    public void tearDown() {
        // Null when the test failed before start launched anything.
        if (main != null) Host.finish(main);
    }

    @Test
    public void stepsThroughEverySlideSwitchingTheScreen() {
        start();
        for (int slide = 0; slide < LAST_LINES.length; slide++) {
            // One-based slide number for failure messages.
            String at = "slide " + (slide + 1);
            ShadowCanvas.TextHistoryEvent last = drawnLine(LAST_LINES[slide]);
            assertNotNull(at, last);
            // The digit's char minus '0' gives the child index, e.g. '2' gives 2.
            assertEquals(at, VIEWS.charAt(slide) - '0', shownView());
            // Each flag must hold on its own slide only: index 12 swaps sync for the master
            // downbeat button, 13 opens the more panel, 14 shows the cue monitor.
            assertEquals(at, slide == 12, deckA(R.id.masterDownBeatBtn).getVisibility() == View.VISIBLE);
            assertEquals(at, slide == 12, deckA(R.id.syncBtn).getVisibility() == View.GONE);
            assertEquals(at, slide == 13, morePanelShown());
            assertEquals(at, slide == 14, deckA(R.id.cueMonitorButton).getVisibility() == View.VISIBLE);
            if (slide == 13) {
                // The settings button's zone: the line starts one margin right of the button, level with it.
                int[] point = new int[2];
                View settingsButton = a.findViewById(R.id.settingsButton);
                settingsButton.getLocationInWindow(point);
                float margin = a.getResources().getDimension(R.dimen.default_margin);
                assertEquals(point[0] + settingsButton.getWidth() + margin, last.x, 0.5);
                assertTrue(last.y > point[1] && last.y < point[1] + settingsButton.getHeight());
            }
            // On the last slide, stepping back must reopen the more panel and hide the cue monitor
            // again before moving on.
            if (slide == 14) {
                tap(PREVIOUS);
                assertNotNull(drawnLine(LAST_LINES[13]));
                assertTrue(morePanelShown());
                assertEquals(View.GONE, deckA(R.id.cueMonitorButton).getVisibility());
                tap(NEXT);
            }
            tap(NEXT);
        }
        // The NEXT after the last slide ends the tutorial and restores the player view and the
        // open more panel.
        assertEquals(View.GONE, tuto.getVisibility());
        assertEquals(0, shownView());
        assertTrue(morePanelShown());
    }

    @Test
    public void exitInTheMiddleReturnsTheScreenToNormal() {
        start();
        // Five NEXT taps reach index 5, which shows view 2 with the loop view and slip buttons
        // selected.
        for (int i = 0; i < 5; i++) tap(NEXT);
        assertNotNull(drawnLine("Move your finger around"));
        assertEquals(2, shownView());
        assertTrue(a.findViewById(R.id.locViewBtn).isSelected());
        assertTrue(deckA(R.id.slipButton).isSelected());

        tap(EXIT);
        assertEquals(View.GONE, tuto.getVisibility());
        assertEquals(0, shownView());
        assertFalse(a.findViewById(R.id.locViewBtn).isSelected());
        assertFalse(deckA(R.id.slipButton).isSelected());
    }

    @Test
    public void backEndsTheTutorial() {
        start();
        // Twelve taps reach index 12, where the master downbeat button replaces sync.
        for (int i = 0; i < 12; i++) tap(NEXT);
        assertEquals(View.VISIBLE, deckA(R.id.masterDownBeatBtn).getVisibility());

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tuto.getVisibility());
        assertEquals(View.GONE, deckA(R.id.masterDownBeatBtn).getVisibility());
        assertEquals(View.VISIBLE, deckA(R.id.syncBtn).getVisibility());
        // Back must end the tutorial directly, with no confirmation alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens the more panel and touches its tutorial button. */
    private void start() {
        main = Host.launchMain();
        a = main.get();
        a.findViewById(R.id.toggleMoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(morePanelShown());
        a.findViewById(R.id.tutoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tuto = CrossDJActivity.tutoView;
        assertEquals(View.VISIBLE, tuto.getVisibility());
        assertFalse(morePanelShown());
    }

    private View deckA(int id) {
        return a.findViewById(R.id.playerarea1).findViewById(id);
    }

    private int shownView() {
        return ((ViewAnimator) deckA(R.id.slidingViews)).getDisplayedChild();
    }

    private boolean morePanelShown() {
        // Both parts are needed: settingsButton exists only while the panel's content is in the
        // layout.
        return a.findViewById(R.id.settingsButton) != null && a.findViewById(R.id.toggleMoreButton).isSelected();
    }

    /** Draws the tutorial and returns where it drew the line, or null. */
    private ShadowCanvas.TextHistoryEvent drawnLine(String line) {
        // A fresh canvas each call, so the history holds only this draw.
        Canvas canvas = new Canvas();
        tuto.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (line.equals(drawn.getDrawnTextEvent(i).text)) return drawn.getDrawnTextEvent(i);
        }
        return null;
    }

    /** Touches one of the buttons the tutorial draws in a row under its title (see its onLayout). */
    private void tap(int button) {
        // row is 5/16 of the width, floored to a multiple of 5: w = 1000 gives 62 × 5 = 310, so
        // PREVIOUS lies 4 px inside the row's left end, EXIT at its middle and NEXT 4 px inside
        // its right end, less the margin.
        int w = tuto.getWidth(), row = (w >> 4) * 5;
        float margin = a.getResources().getDimension(R.dimen.default_margin);
        float x = button == PREVIOUS ? w - row - margin + 4 : button == EXIT ? w - row / 2f - margin : w - margin - 4;
        // Height: one and a half tutorial button heights plus two margins.
        float y = a.getResources().getDimensionPixelSize(R.dimen.btn_tuto_height) * 1.5f + 2 * margin;
        tuto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tuto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the slide change the touch posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
