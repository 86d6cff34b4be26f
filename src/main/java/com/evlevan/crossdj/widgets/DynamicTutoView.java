/*
 * Shows a fifteen-step tutorial overlay on top of the player screen. Each step dims the whole view
 * except for holes cut over real controls and writes a title box and hint text next to those
 * holes. The host passes in the positions of those controls through the setters, which store
 * rectangles and build the circle, rounded-rect and triangle paths used as holes. onDraw picks the
 * step from currentSlideIndex and then paints the three navigation buttons by hand. onTouchEvent
 * sends touches to those buttons, whose handlers call manageIndex or finishTutorial. Those methods
 * change the index, ask the listeners to switch the host UI to the panel the step explains, then
 * re-layout and redraw.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The three CrossButtons are never added as child views, so this view lays them out in onLayout,
 * paints them in onDraw and forwards touches to them in onTouchEvent.
 */
public class DynamicTutoView extends View {

    /**
     * Not final: the constructor overwrites this static with a greeting chosen from the package
     * name, so every instance shows whichever greeting the most recently constructed instance
     * picked.
     */
    private static String TUTO_WELCOME = "Welcome to Virtual DJ!";
    private static final String TUTO_LOAD_TRACK = "First, load a tune in the player";
    private static final String TUTO_SCRATCH = "Scratch the vinyl";
    private static final String TUTO_PLAY = "Hit Play";
    private static final String TUTO_SYNC = "To sync the 2 tempos, hit Sync";
    private static final String TUTO_SWIPE = "swipe up, and turn around the jog";
    private static final String TUTO_SWIPE_BEND = "swipe left or right";
    private static final String TUTO_PITCH = "To pitch, hold the jog's center,";
    private static final String TUTO_BEND = "To pitch bend, hold the jog's center,";
    private static final String TUTO_CROSSFADER = "Crossfade between decks";
    private static final String TUTO_MOVE_FINGER = "Move your finger around";
    private static final String TUTO_VOLUME = "volume";
    private static final String TUTO_ADJUST = "Adjust";
    private static final String TUTO_ADJUST_LOW_MID = "Adjust low, mid";
    private static final String TUTO_ADJUST_HI = " & high frequencies";
    private static final String TUTO_HOLD_FX_1 = "Hold button: keep the effect on";
    private static final String TUTO_HOLD_FX_2 = "when you release your finger";
    private static final String TUTO_SYNC_CHANGE_1 = "Sync button turns into a";
    private static final String TUTO_SYNC_CHANGE_2 = "\"Set master down beat button\"";
    private static final String TUTO_SYNC_CHANGE_3 = "Press it, you're done !";
    private static final String TUTO_LIBRARY = "Library";
    private static final String TUTO_LOOP = "Loops & ";
    private static final String TUTO_HOT_CUES = "Hot Cues";
    private static final String TUTO_SETTINGS = "Settings";
    private static final String TUTO_EQS = "EQs";
    private static final String TUTO_FX = "Effects";
    private static final String TUTO_TAP_HOLD = "Tap and hold";
    private static final String TUTO_TAP_CHANGE_LOOP_1 = "Tap the triangles to";
    private static final String TUTO_TAP_CHANGE_LOOP_2 = "increase or decrease";
    private static final String TUTO_TAP_CHANGE_LOOP_3 = "its length";
    private static final String TUTO_PRESS_CUE_1 = "Press & hold Cue";
    private static final String TUTO_PRESS_CUE_2 = "(only works if your are NOT";
    private static final String TUTO_PRESS_CUE_3 = "already on the existing Cue point)";
    private static final String TUTO_TAP_SLIP_BTN_1 = "Tap to enable";
    private static final String TUTO_TAP_SLIP_BTN_2 = "loop slip mode";
    private static final String TUTO_MASTER_DOWN_BEAT_1 = "To modify the master down-beat:";
    private static final String TUTO_MASTER_DOWN_BEAT_2 = "- Turn Quantize off";
    private static final String TUTO_MASTER_DOWN_BEAT_3 = "- Pause the track";
    private static final String TUTO_PRECUEING_1 = "Plug an audio Split Cable to your device.";
    private static final String TUTO_PRECUEING_2 = "Go to :";
    private static final String TUTO_PRECUEING_3 = " and turn Pre-cueing on";
    private static final String TUTO_PRECUEING_4 = "To pre-cue one deck,";
    private static final String TUTO_PRECUEING_5 = "press the headphones button on EQs tab.";
    private static final String TUTO_SELECT_FX = "Select an effect";
    private static final String TUTO_FX_PAD = "Swipe your finger on the pad";
    private static final String TUTO_TAP_LOOP = "Tap to set a loop";
    private static final String TUTO_TAP_HOT_CUE = "Tap to set a hot cue";
    private static final String TUTO_TAP_CALL_HOT_CUE = "Tap again to call the hot cue";
    private static final String TUTO_TAP_DELETE_HOT_CUE = "Tap to delete hot cues";
    /**
     * Step indices run from 0 to 14 with no gaps. manageIndex moves between them with ++ and --
     * and bounds them by FIRST_SLIDE and FIFTEENTH_SLIDE, and onDraw's switch maps each one to one
     * draw method, so inserting a step means renumbering every constant after it.
     */
    private static final int FIRST_SLIDE = 0;
    private static final int SECOND_SLIDE = 1;
    private static final int THIRD_SLIDE = 2;
    private static final int FORTH_SLIDE = 3;
    private static final int FIFTH_SLIDE = 4;
    private static final int SIXTH_SLIDE = 5;
    private static final int SEVENTH_SLIDE = 6;
    private static final int EIGHTH_SLIDE = 7;
    private static final int NINTH_SLIDE = 8;
    private static final int TENTH_SLIDE = 9;
    private static final int ELEVENTH_SLIDE = 10;
    private static final int TWELTH_SLIDE = 11;
    private static final int THIRTEENTH_SLIDE = 12;
    private static final int FORTEENTH_SLIDE = 13;
    private static final int FIFTEENTH_SLIDE = 14;

    /**
     * Side length in pixels of a square anchored at (0,0). The first and fourth steps leave this
     * square undimmed, and text is placed relative to its right and bottom edges.
     */
    int collectionBtnZone;
    /**
     * Stored as the references passed in. The first step dereferences vinylZonePlayerA and
     * playBtnZone, and the second and third steps dereference vinylZonePlayerA;
     * setVinylZonePlayerA also derives vinylPath and both pitch-edit zones from it.
     */
    Rect vinylZonePlayerA, vinylZonePlayerB, playBtnZone;
    /**
     * May be null: drawFifthSlide draws nothing at all, not even the dimming, until
     * setTimeLoopZone supplies a zone.
     */
    Rect timeLoopZone;
    /**
     * Created in onSizeChanged from the view width. Every step draws the title here, so a step
     * drawn before the first size change hits the NullPointerException that onDraw catches.
     */
    Rect titleRect;
    Path vinylPath;
    /**
     * Shared by all steps. Text alignment sticks on the paint between calls, so each step sets
     * CENTER for its title and then switches to whatever alignment its hints need.
     */
    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    Paint titleRectPaint;
    /**
     * Read from resources in the constructor and used both as padding between hint lines and as
     * the gap around the navigation buttons.
     */
    private float defaultMargin;
    /**
     * All three listeners are set to null in onDetachedFromWindow. After a detach they must be set
     * again, or step changes stop reaching the host.
     */
    TutoListener tutoListener;
    TutoForLocLoopListener tutoForLocLoopListener;
    TutoForFxListener tutoForFxListener;
    /**
     * Rebuilt on every draw of the second or third step, from pitchEditZoneA or pitchEditZoneB
     * respectively.
     */
    Path vinylPitchEditPath = new Path();
    /**
     * Both zones are filled only by setVinylZonePlayerA. They stay empty (all zeros) until it
     * runs, and an empty hole leaves the whole screen dimmed.
     */
    RectF pitchEditZoneA = new RectF();
    RectF pitchEditZoneB = new RectF();
    /**
     * Triangle holes for the loop-length arrows on the fifth step, built by the two path setters
     * below.
     */
    Path timeLessLoopZonePath = new Path(), timeMoreLoopZonePath = new Path();
    Path btnToggleMorePath = new Path();
    /**
     * Preallocated Rects start empty, so a zone that was never set clips nothing away and the step
     * is simply fully dimmed there.
     */
    Rect killLocatorBtnZone = new Rect();
    Rect slipLoopZone = new Rect();
    /**
     * Nullable. The thirteenth and fourteenth steps check their zones for null and return early,
     * while the second step uses syncBtnZone unchecked.
     */
    Rect syncBtnZone;
    private Rect settingsBtnZone, locatorBtnZone, cueBtnZone, masterDownBeatBtnZone, monitorBtnZone;
    Rect sliptLoopBtnZone = new Rect();
    /**
     * monitorBtnPath starts null and gets a Path only when manageIndex enters the fifteenth step.
     * It is nulled again on entering the fourteenth step and in finishTutorial, and
     * drawFifteenthSlide returns early while it is null.
     */
    private Path locSwitchBtnPath = new Path(), mixSwitchBtnPath = new Path(), fxSwitchBtnPath = new Path(), monitorBtnPath = null;

    /**
     * Kept so labels can be placed beside the circular holes that the matching setters build from
     * these rectangles.
     */
    private Rect locSwitchBtnZone, mixSwitchBtnZone, fxSwitchBtnZone;
    /**
     * Circle of the toggle-more button. The fourth step cuts it out and writes the Settings label
     * centred one radius plus a margin above its centre.
     */
    private int btnToggleMoreCenterX, btnToggleMoreCenterY, btnToggleMoreRadius;
    /**
     * The only mixer zone kept as the caller's reference rather than copied. It stays null until
     * setCrossfaderZone runs, and the ninth step reads it directly.
     */
    private RectF crossfaderZone;
    private Path crossfaderPath = new Path();
    private RectF volumeZone = new RectF();
    private Path volumePath = new Path();
    private RectF hiEqZone = new RectF();
    private Path hiEqPath = new Path();
    private RectF midEqZone = new RectF();
    private Path midEqPath = new Path();
    private RectF lowEqZone = new RectF();
    private Path lowEqPath = new Path();
    private Rect selectFxBtnZone = new Rect();
    private Rect fxPadZone = new Rect();
    private Rect holdFxBtnZone = new Rect();

    private CrossButton skipTutoBtn, previousTutoBtn, nextTutoBtn;
    /**
     * Stays within FIRST_SLIDE..FIFTEENTH_SLIDE outside manageIndex. finishTutorial resets it to
     * FIRST_SLIDE, so the overlay restarts from the first step each time it is shown again.
     */
    int currentSlideIndex = FIRST_SLIDE;
    /**
     * Scratch rectangle reused by the second step to measure text without allocating during draw.
     */
    private Rect textBounds = new Rect();


    public DynamicTutoView(Context context) {
        this(context, null);
    }

    public DynamicTutoView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicTutoView(final Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Converts dp to pixels. For example, at a density of 2.0 the 18dp text becomes 36px.
        final float DPI = getResources().getDisplayMetrics().density;
        String playerPackage = getContext().getPackageName();
        // Substring checks on the package name. A package containing both "free" and "hero" takes
        // the first branch.
        if (playerPackage.contains("free")) {
            TUTO_WELCOME = "Welcome to Virtual DJ Free !";
        } else if (playerPackage.contains("hero"))
            TUTO_WELCOME = "Welcome to Virtual DJ Hero !";
        else
            TUTO_WELCOME = "Welcome to Virtual DJ !";
        textPainter.setColor(Color.WHITE);
        textPainter.setTextSize(18 * DPI);
        // Grey opaque fill behind the title text of every step.
        titleRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titleRectPaint.setColor(0xff666666);
        skipTutoBtn = new CrossButton(context);
        skipTutoBtn.setTextToDisplay("Exit tutorial");
        skipTutoBtn.setIsDefaultButton(false);
        skipTutoBtn.setTextColor(Color.WHITE);
        // The skip button uses player colour 0, while the previous and next buttons use player
        // colour 1.
        skipTutoBtn.setBackground(new ColorDrawable(CrossUtils.getPlayerColor(0)));
        // Down marks the button pressed and invalidates this view, because the button is only ever
        // painted from this view's onDraw. Up clears the pressed state and ends the tutorial.
        // Returning false lets dispatchTouchEvent go on to the button's own onTouchEvent.
        skipTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    invalidate();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    finishTutorial();
                }
                return false;
            }
        });
        previousTutoBtn = new CrossButton(context);
        previousTutoBtn.setIsDefaultButton(false);
        previousTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeight) {

            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                // Centres an arrow box whose width is a quarter of the button height, spanning the
                // middle half vertically. For example, a 200x80 button gives Rect(90, 20, 110,
                // 60).
                Rect arrowRect = new Rect(newWidth / 2 - newHeight / 8, newHeight / 4, newWidth / 2 + newHeight / 8, newHeight / 4 * 3);
                ArrowDrawable drawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.left);
                previousTutoBtn.setImageDrawable(drawable);
            }
        });
        previousTutoBtn.setBackground(new ColorDrawable(CrossUtils.getPlayerColor(1)));
        // Same press handling as the skip button, but the up event steps back one step through
        // manageIndex(false).
        previousTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    invalidate();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    manageIndex(false);
                }
                return false;
            }
        });
        nextTutoBtn = new CrossButton(context);
        // Only the next button sets a scale type. The previous button keeps CrossButton's default
        // for its arrow drawable.
        nextTutoBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        nextTutoBtn.setIsDefaultButton(false);
        nextTutoBtn.setBackground(new ColorDrawable(CrossUtils.getPlayerColor(1)));
        nextTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeight) {

            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                Rect arrowRect = new Rect(newWidth / 2 - newHeight / 8, newHeight / 4, newWidth / 2 + newHeight / 8, newHeight / 4 * 3);
                ArrowDrawable drawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);
                nextTutoBtn.setImageDrawable(drawable);
            }
        });
        // On up, manageIndex(true) advances one step. From the last step that call ends the
        // tutorial.
        nextTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    invalidate();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    manageIndex(true);
                }
                return false;
            }
        });

        // Read after the buttons are built but before any layout pass, so onLayout and
        // onSizeChanged always see the final margin.
        defaultMargin = getResources().getDimension(R.dimen.default_margin);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listeners after the super call means callbacks fired after detach, for
        // example from a late button release, reach no host.
        super.onDetachedFromWindow();
        tutoListener = null;
        tutoForLocLoopListener = null;
        tutoForFxListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Lays the buttons out as one row under the title box, across the right 5/16 of the width. For
     * example, with w=1600, margin 16 and button height 80: btnLayoutRight=500 and the row spans y
     * 112..192. On the first step, skip spans x 1084..1459 and next spans 1475..1584. On later
     * steps, previous takes 1084..1193 and skip shrinks to 1209..1459.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        // Integer math: (w >> 4) * 5 floors w/16 first. For w=1600 that gives 500, and for w=1610
        // it also gives 500.
        final int btnLayoutRight = (getWidth() >> 4) * 5;
        int btnLayoutBottom = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        // The previous button is only laid out after the first step. Any bounds it kept from
        // earlier fall inside the first-step skip span, and skip is both painted after it and
        // hit-tested before it.
        if (currentSlideIndex > FIRST_SLIDE) {
            previousTutoBtn.layout((int) (w - btnLayoutRight - defaultMargin), (int) (btnLayoutBottom + defaultMargin * 2), (int) (w - (btnLayoutRight >> 2) * 3 - defaultMargin * 2), (int) (btnLayoutBottom * 2 + defaultMargin * 2));
            // On the last step, skip stretches to the right margin over the next button's slot.
            // Skip is drawn after next and checked first in onTouchEvent, so the tap lands on
            // skip.
            if(currentSlideIndex == FIFTEENTH_SLIDE)
                skipTutoBtn.layout((int) (w - (btnLayoutRight >> 2) * 3 - defaultMargin), (int) (btnLayoutBottom + defaultMargin * 2), (int) (w- defaultMargin), (int) (btnLayoutBottom * 2 + defaultMargin * 2));
            else
            skipTutoBtn.layout((int) (w - (btnLayoutRight >> 2) * 3 - defaultMargin), (int) (btnLayoutBottom + defaultMargin * 2), (int) (w - (btnLayoutRight >> 2) - defaultMargin), (int) (btnLayoutBottom * 2 + defaultMargin * 2));
        } else {
            skipTutoBtn.layout((int) (w - btnLayoutRight - defaultMargin), (int) (btnLayoutBottom + defaultMargin * 2), (int) (w - (btnLayoutRight >> 2) - defaultMargin), (int) (btnLayoutBottom * 2 + defaultMargin * 2));
        }
        // Next's left edge subtracts no margin, unlike the other buttons, so it sits margin-width
        // closer to skip than previous does.
        nextTutoBtn.layout((w - (btnLayoutRight >> 2)), (int) (btnLayoutBottom + defaultMargin * 2), (int) (w - defaultMargin), (int) (btnLayoutBottom * 2 + defaultMargin * 2));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The title box uses the same height resource as the buttons. With w=1600 and margin 16 it
        // becomes (1084, 16, 1584, 96), so its left edge lines up with the button row and the row
        // starts one margin below it.
        int titleRectHeight = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        titleRect = new Rect((int) ((w >> 4) * 11 - defaultMargin), (int) defaultMargin, (int) (w - defaultMargin),
                (int) (defaultMargin + titleRectHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A step that dereferences a zone not yet supplied throws a NullPointerException. Catching
        // it here still lets the three buttons be drawn below, so the user can leave the tutorial.
        try {
            switch (currentSlideIndex) {
                case FIRST_SLIDE:
                    drawFirstSlide(canvas);
                    break;
                case SECOND_SLIDE:
                    drawSecondSlide(canvas);
                    break;
                case THIRD_SLIDE:
                    drawThirdSlide(canvas);
                    break;
                case FORTH_SLIDE:
                    drawForthSlide(canvas);
                    break;
                case FIFTH_SLIDE:
                    drawFifthSlide(canvas);
                    break;
                case SIXTH_SLIDE:
                    drawSixthSlide(canvas);
                    break;
                case SEVENTH_SLIDE:
                    drawSeventhSlide(canvas);
                    break;
                case EIGHTH_SLIDE:
                    drawEighthSlide(canvas);
                    break;
                case NINTH_SLIDE:
                    drawNinthSlide(canvas);
                    break;
                case TENTH_SLIDE:
                    drawTenthSlide(canvas);
                    break;
                case ELEVENTH_SLIDE:
                    drawEleventhSlide(canvas);
                    break;
                case TWELTH_SLIDE:
                    drawTwelthSlide(canvas);
                    break;
                case THIRTEENTH_SLIDE:
                    drawThirteenthSlide(canvas);
                    break;
                case FORTEENTH_SLIDE:
                    drawForteenthSlide(canvas);
                    break;
                case FIFTEENTH_SLIDE:
                    drawFifteenthSlide(canvas);
                    break;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // The buttons are painted after the step's dimming so they sit above it. Each button's
        // draw works in its own coordinates, hence translating to its left/top and restoring
        // afterwards.
        canvas.save();
        canvas.translate(previousTutoBtn.getLeft(), previousTutoBtn.getTop());
        previousTutoBtn.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(nextTutoBtn.getLeft(), nextTutoBtn.getTop());
        nextTutoBtn.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(skipTutoBtn.getLeft(), skipTutoBtn.getTop());
        skipTutoBtn.draw(canvas);
        canvas.restore();
    }

    /**
     * Cuts three holes (the vinyl circle, the top-left square and the play button), then fills the
     * rest with black at alpha 200 (about 78% opaque). drawARGB obeys the clip, so the holes stay
     * clear, and restore drops the clip for the buttons drawn later.
     */
    private void drawFirstSlide(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        float leading = textPainter.getFontSpacing();
        canvas.clipPath(vinylPath, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(playBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        // Vertical centring of the title baseline. For example, title box 16..96, text size 36 and
        // metrics bottom 8 give (96 + 16 + 36 - 8) / 2 = 70.
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("ESSENTIALS", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        // The welcome line's baseline sits one descent above the square's vertical middle, and the
        // next line sits one descent below it plus the font spacing. For a 120px square the two
        // lines straddle y=60.
        canvas.drawText(TUTO_WELCOME, collectionBtnZone + defaultMargin, (collectionBtnZone >> 1) - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_LOAD_TRACK, collectionBtnZone + defaultMargin, (collectionBtnZone >> 1) + fontsMetrics.descent + leading, textPainter);
        // Placed one margin right of the vinyl, with its baseline at the vinyl's vertical centre.
        canvas.drawText(TUTO_SCRATCH, vinylZonePlayerA.right + defaultMargin, vinylZonePlayerA.exactCenterY(), textPainter);
        canvas.drawText(TUTO_PLAY, playBtnZone.right + defaultMargin, playBtnZone.exactCenterY(), textPainter);
        canvas.restore();
    }

    /**
     * Cuts a rounded 5dp-radius hole over pitchEditZoneA plus the sync button, then labels both on
     * a dimmed background.
     */
    private void drawSecondSlide(Canvas canvas) {
        canvas.save();
        final float DPI = getResources().getDisplayMetrics().density;
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        vinylPitchEditPath.reset();
        vinylPitchEditPath.addRoundRect(pitchEditZoneA, 5 * DPI, 5 * DPI, Path.Direction.CW);
        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);
        canvas.clipRect(syncBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("TEMPO" + " " + "1/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        // The ascent from FontMetrics is negative, so adding it, and subtracting the font spacing,
        // lifts the pitch line one line above the swipe line. Both sit above the vinyl's top edge.
        canvas.drawText(TUTO_SWIPE, vinylZonePlayerA.left, vinylZonePlayerA.top - fontsMetrics.descent - defaultMargin, textPainter);
        canvas.drawText(TUTO_PITCH, vinylZonePlayerA.left, vinylZonePlayerA.top + fontsMetrics.ascent - textPainter.getFontSpacing() - defaultMargin, textPainter);
        // Text is left aligned here, so the measured width (bounds.right - bounds.left) is
        // subtracted to make the sync hint end exactly at the sync button's left edge.
        textPainter.getTextBounds(TUTO_SYNC, 0, TUTO_SYNC.length(), textBounds);
        // Adds half of (text size minus descent) to the button's centre Y to roughly centre the
        // text vertically on the button.
        canvas.drawText(TUTO_SYNC, syncBtnZone.left - textBounds.right + textBounds.left, syncBtnZone.exactCenterY() + (textPainter.getTextSize() - fontsMetrics.descent) / 2, textPainter);
        canvas.restore();
    }

    /**
     * Same as the second step but with pitchEditZoneB as the hole and no sync button hole.
     */
    private void drawThirdSlide(Canvas canvas) {
        canvas.save();
        final float DPI = getResources().getDisplayMetrics().density;
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        vinylPitchEditPath.reset();
        vinylPitchEditPath.addRoundRect(pitchEditZoneB, 5 * DPI, 5 * DPI, Path.Direction.CW);
        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("TEMPO" + " " + "2/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);
        // Zone B's top is (top + centerY) / 2 of the vinyl, so these two lines sit just above the
        // hole. For a vinyl spanning 0..400 vertically they end one margin above y=100.
        canvas.drawText(TUTO_SWIPE_BEND, vinylZonePlayerA.left, (vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2 - defaultMargin, textPainter);
        canvas.drawText(TUTO_BEND, vinylZonePlayerA.left, (vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2 - defaultMargin + fontsMetrics.ascent - textPainter.getFontSpacing(), textPainter);
        canvas.restore();
    }

    /**
     * Uses integer font metrics, unlike the other steps. Cuts five holes: three switch circles,
     * the top-left square and the toggle-more circle.
     */
    private void drawForthSlide(Canvas canvas) {
        canvas.save();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
        canvas.clipPath(btnToggleMorePath, Region.Op.DIFFERENCE);
        Paint.FontMetricsInt fontsMetrics = textPainter.getFontMetricsInt();
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("NAVIGATE", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        // The EQs label depends on mixSwitchBtnZone, while the loop and FX labels below read their
        // zones without a check.
        if (mixSwitchBtnZone != null)
            canvas.drawText(TUTO_EQS, mixSwitchBtnZone.exactCenterX(), mixSwitchBtnZone.bottom - fontsMetrics.ascent + defaultMargin, textPainter);
        canvas.drawText(TUTO_SETTINGS, btnToggleMoreCenterX, btnToggleMoreCenterY - btnToggleMoreRadius - fontsMetrics.descent - defaultMargin, textPainter);

        // Right alignment makes the two loop/hot-cue lines end at the loc switch's right edge. The
        // second line is pushed down by descent plus font spacing.
        textPainter.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(TUTO_LOOP, locSwitchBtnZone.right, locSwitchBtnZone.bottom + defaultMargin - fontsMetrics.ascent, textPainter);
        canvas.drawText(TUTO_HOT_CUES, locSwitchBtnZone.right, locSwitchBtnZone.bottom + defaultMargin - fontsMetrics.ascent + fontsMetrics.descent + textPainter.getFontSpacing(), textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(TUTO_FX, fxSwitchBtnZone.left, fxSwitchBtnZone.bottom - fontsMetrics.ascent + defaultMargin, textPainter);
        // Placed at the left margin, one margin under the top-left square.
        canvas.drawText(TUTO_LIBRARY, defaultMargin, collectionBtnZone - fontsMetrics.ascent + defaultMargin, textPainter);
        canvas.restore();
    }

    private void drawFifthSlide(Canvas canvas) {
        // The whole step, dimming included, is skipped until the loop zone is known, so the user
        // sees the panel undimmed rather than a dim screen with no hole.
        if (timeLoopZone != null) {
            Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
            //bg clipping for the loop section
            canvas.save();
            canvas.clipRect(timeLoopZone, Region.Op.DIFFERENCE);
            canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
            canvas.clipPath(timeLessLoopZonePath, Region.Op.DIFFERENCE);
            canvas.clipPath(timeMoreLoopZonePath, Region.Op.DIFFERENCE);
            canvas.drawARGB(200, 0, 0, 0);
            textPainter.setTextAlign(Paint.Align.CENTER);
            canvas.drawRect(titleRect, titleRectPaint);
            float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
            canvas.drawText("LOOPS 1/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
            // Still CENTER aligned from the title. The first hint sits one margin above the loop
            // zone, and each following line steps down by one text height (minus ascent) plus one
            // margin.
            canvas.drawText(TUTO_TAP_LOOP, timeLoopZone.exactCenterX(), timeLoopZone.top - defaultMargin, textPainter);
            canvas.drawText(TUTO_TAP_CHANGE_LOOP_1, timeLoopZone.exactCenterX(), timeLoopZone.bottom - fontsMetrics.ascent + defaultMargin, textPainter);
            canvas.drawText(TUTO_TAP_CHANGE_LOOP_2, timeLoopZone.exactCenterX(), timeLoopZone.bottom - fontsMetrics.ascent * 2 + defaultMargin * 2, textPainter);
            canvas.drawText(TUTO_TAP_CHANGE_LOOP_3, timeLoopZone.exactCenterX(), timeLoopZone.bottom - fontsMetrics.ascent * 3 + defaultMargin * 3, textPainter);
            canvas.restore();
        }
    }

    /**
     * Holes for the loc switch, the slip pad area and the slip button. None of these are
     * null-checked: the two Rects are preallocated and the path was created at field
     * initialisation.
     */
    private void drawSixthSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(slipLoopZone, Region.Op.DIFFERENCE);
        canvas.clipRect(sliptLoopBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("LOOPS 2/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        // The two slip-button lines are split around the button's centre Y: the first ends half a
        // margin plus a descent above it, and the second starts half a margin below it.
        canvas.drawText(TUTO_TAP_SLIP_BTN_1, sliptLoopBtnZone.right + defaultMargin, sliptLoopBtnZone.exactCenterY() - defaultMargin / 2 - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_TAP_SLIP_BTN_2, sliptLoopBtnZone.right + defaultMargin, sliptLoopBtnZone.exactCenterY() + defaultMargin / 2 - fontsMetrics.ascent, textPainter);
        // Two lines below the slip zone, each one margin plus one text height lower than the one
        // before.
        canvas.drawText(TUTO_TAP_HOLD, slipLoopZone.left, slipLoopZone.bottom + defaultMargin - fontsMetrics.ascent, textPainter);
        canvas.drawText(TUTO_MOVE_FINGER, slipLoopZone.left, slipLoopZone.bottom + defaultMargin * 2 - fontsMetrics.ascent * 2, textPainter);
        canvas.restore();
    }

    /**
     * Leaves the locator button and loc switch clear. locatorBtnZone is dereferenced directly, so
     * it must be set before this step.
     */
    private void drawSeventhSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(locatorBtnZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("HOT CUES 1/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        // Lines are stacked upward from the button top. "Tap again to call" is nearest the button,
        // and "Tap to set" sits one margin and one ascent above it, so it reads first.
        canvas.drawText(TUTO_TAP_CALL_HOT_CUE, locatorBtnZone.left, locatorBtnZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_TAP_HOT_CUE, locatorBtnZone.left, locatorBtnZone.top - (defaultMargin * 2) - fontsMetrics.descent + fontsMetrics.ascent, textPainter);
        canvas.restore();
    }

    /**
     * Adds the kill-locator hole to the seventh step's holes. The delete hint stays CENTER aligned
     * under that zone.
     */
    private void drawEighthSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(locatorBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(killLocatorBtnZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("HOT CUES 2/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        canvas.drawText(TUTO_TAP_DELETE_HOT_CUE, killLocatorBtnZone.exactCenterX(), killLocatorBtnZone.bottom + defaultMargin - fontsMetrics.ascent, textPainter);
        canvas.restore();
    }

    /**
     * Six holes cover the mixer: the mix switch, volume, three EQ bands and the crossfader. Labels
     * are placed only above volume, mid EQ and crossfader.
     */
    private void drawNinthSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(volumePath, Region.Op.DIFFERENCE);
        canvas.clipPath(hiEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(midEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(lowEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(crossfaderPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText(TUTO_EQS, (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        // Two-line labels are built bottom-up: the second word goes one margin above the zone and
        // the first word one more line above it, so "Adjust" reads over "volume".
        canvas.drawText(TUTO_VOLUME, volumeZone.centerX(), volumeZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_ADJUST, volumeZone.centerX(), volumeZone.top - (defaultMargin * 2) - fontsMetrics.descent + fontsMetrics.ascent, textPainter);

        canvas.drawText(TUTO_ADJUST_HI, midEqZone.centerX(), midEqZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_ADJUST_LOW_MID, midEqZone.centerX(), midEqZone.top - (defaultMargin * 2) - fontsMetrics.descent + fontsMetrics.ascent, textPainter);

        // crossfaderZone must have been set via setCrossfaderZone before this step, since it
        // starts null.
        canvas.drawText(TUTO_CROSSFADER, crossfaderZone.centerX(), crossfaderZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.restore();
    }

    /**
     * The first effects step leaves the FX switch, the pad and the effect selector clear and
     * labels only the selector.
     */
    private void drawTenthSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("EFFECTS 1/3", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        canvas.drawText(TUTO_SELECT_FX, selectFxBtnZone.exactCenterX(), selectFxBtnZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.restore();
    }

    /**
     * Same holes as the tenth step minus the selector, with the hint centred above the pad.
     */
    private void drawEleventhSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("EFFECTS 2/3", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        canvas.drawText(TUTO_FX_PAD, fxPadZone.exactCenterX(), fxPadZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.restore();
    }

    /**
     * Adds the hold button hole. The two hint lines are stacked upward above it, so "Hold
     * button..." reads over "when you release...".
     */
    private void drawTwelthSlide(Canvas canvas) {
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("EFFECTS 3/3", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        canvas.drawText(TUTO_HOLD_FX_2, holdFxBtnZone.exactCenterX(), holdFxBtnZone.top - defaultMargin - fontsMetrics.descent, textPainter);
        canvas.drawText(TUTO_HOLD_FX_1, holdFxBtnZone.exactCenterX(), holdFxBtnZone.top - (defaultMargin * 2) - fontsMetrics.descent + fontsMetrics.ascent, textPainter);
        canvas.restore();
    }

    /**
     * Returns before save and before any dimming, so with either zone missing the host shows
     * through untouched for this step.
     */
    private void drawThirteenthSlide(Canvas canvas) {
        if (masterDownBeatBtnZone == null || cueBtnZone == null)
            return;
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(masterDownBeatBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(cueBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("BEATGRID", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        // The first block of text starts at a quarter of the view height, at the left margin.
        int currentY = getHeight() >> 2;

        textPainter.setTextAlign(Paint.Align.LEFT);
        float masterdownBeatOffset = masterDownBeatBtnZone.right + defaultMargin;
        canvas.drawText(TUTO_MASTER_DOWN_BEAT_1, defaultMargin, currentY, textPainter);
        // Each following line is one margin plus one text height lower. The third line uses twice
        // that step from currentY.
        canvas.drawText(TUTO_MASTER_DOWN_BEAT_2, defaultMargin, currentY - fontsMetrics.ascent + defaultMargin, textPainter);
        canvas.drawText(TUTO_MASTER_DOWN_BEAT_3, defaultMargin, currentY + (defaultMargin - fontsMetrics.ascent) * 2, textPainter);
        // The cue lines are laid out bottom-up: the last line sits three margins above the cue
        // button, and each earlier line adds one ascent and one more margin above.
        canvas.drawText(TUTO_PRESS_CUE_3, defaultMargin, cueBtnZone.top - (defaultMargin * 3), textPainter);
        canvas.drawText(TUTO_PRESS_CUE_2, defaultMargin, cueBtnZone.top + (fontsMetrics.ascent - defaultMargin * 4), textPainter);
        canvas.drawText(TUTO_PRESS_CUE_1, defaultMargin, cueBtnZone.top + (fontsMetrics.ascent * 2 - defaultMargin * 5), textPainter);

        // The sync-change lines are stacked upward from the view's bottom edge, starting one
        // margin to the right of the master down-beat button.
        canvas.drawText(TUTO_SYNC_CHANGE_3, masterdownBeatOffset, getHeight() - defaultMargin, textPainter);
        canvas.drawText(TUTO_SYNC_CHANGE_2, masterdownBeatOffset, getHeight() + fontsMetrics.ascent - defaultMargin * 2, textPainter);
        canvas.drawText(TUTO_SYNC_CHANGE_1, masterdownBeatOffset, getHeight() + fontsMetrics.ascent * 2 - defaultMargin * 3, textPainter);
        canvas.restore();
    }

    /**
     * Leaves only the settings button clear. Without that zone the step shows nothing, dimming
     * included.
     */
    private void drawForteenthSlide(Canvas canvas) {
        if(settingsBtnZone == null)
            return;
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(settingsBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("PRE-CUEING 1/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);
        // "Go to :" sits one margin above the settings button and the cable line one line above
        // that. The " and turn Pre-cueing on" continuation is placed right of the button and
        // centred on it.
        canvas.drawText(TUTO_PRECUEING_2, defaultMargin, settingsBtnZone.top - defaultMargin, textPainter);
        canvas.drawText(TUTO_PRECUEING_1, defaultMargin, settingsBtnZone.top + fontsMetrics.ascent - defaultMargin *2, textPainter);
        canvas.drawText(TUTO_PRECUEING_3, settingsBtnZone.right + defaultMargin, settingsBtnZone.exactCenterY() + (textPainter.getTextSize() - fontsMetrics.descent) / 2, textPainter);

        canvas.restore();
    }

    /**
     * Both the zone and a non-null path are required. The path exists only after manageIndex
     * enters this step, so drawing this index by any other route shows nothing.
     */
    private void drawFifteenthSlide(Canvas canvas) {
        if(monitorBtnZone == null || monitorBtnPath == null)
            return;
        Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
        monitorBtnPath.reset();
        // Rebuilt each draw as a circle whose diameter is the zone's width, centred on the zone.
        monitorBtnPath.addCircle(monitorBtnZone.exactCenterX(), monitorBtnZone.exactCenterY(), (monitorBtnZone.right - monitorBtnZone.left) / 2, Path.Direction.CCW);
        canvas.save();
        canvas.clipPath(monitorBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        float textYPos = (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2;
        canvas.drawText("PRE-CUEING 2/2", (titleRect.left + titleRect.right) / 2, textYPos, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);
        // Two left-aligned lines below the monitor button. The second is one extra margin plus one
        // text height lower.
        canvas.drawText(TUTO_PRECUEING_4, monitorBtnZone.left, monitorBtnZone.bottom + defaultMargin - fontsMetrics.ascent, textPainter);
        canvas.drawText(TUTO_PRECUEING_5, monitorBtnZone.left, monitorBtnZone.bottom + (defaultMargin - fontsMetrics.ascent) * 2, textPainter);

        canvas.restore();

    }

    public void setCollectionBtnZone(int collectionBtnZone) {
        this.collectionBtnZone = collectionBtnZone;
    }

    /**
     * The vinyl becomes a circle of radius half its width, since the int subtraction is halved
     * before widening to float. For a vinyl Rect(0,0,400,400) with centre 200: zone A is
     * (100,0,300,300), the middle half horizontally down to three quarters of the height. Zone B
     * is (0,100,400,300), the full width between a quarter and three quarters of the height.
     */
    public void setVinylZonePlayerA(Rect vinylZonePlayerA) {
        this.vinylZonePlayerA = vinylZonePlayerA;
        vinylPath = new Path();
        vinylPath.addCircle(vinylZonePlayerA.exactCenterX(), vinylZonePlayerA.exactCenterY(), (vinylZonePlayerA.right - vinylZonePlayerA.left) / 2, Path.Direction.CW);
        pitchEditZoneA.set((vinylZonePlayerA.left + vinylZonePlayerA.centerX()) / 2,
                vinylZonePlayerA.top,
                (vinylZonePlayerA.right + vinylZonePlayerA.centerX()) / 2,
                (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
        pitchEditZoneB.set(vinylZonePlayerA.left, (vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2,
                vinylZonePlayerA.right,
                (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
    }

    public void setVinylZonePlayerB(Rect vinylZonePlayerB) {
    }

    public void setPlayBtnZone(Rect playBtnZone) {
        this.playBtnZone = playBtnZone;
    }

    public void setSyncBtnZone(Rect syncBtnZone) {
        this.syncBtnZone = syncBtnZone;
    }

    public void setCueBtnZone(Rect cueBtnZone) {
        this.cueBtnZone = cueBtnZone;
    }

    public void setMasterDownBeatBtnZone(Rect masterDownBeatBtnZone) {
        this.masterDownBeatBtnZone = masterDownBeatBtnZone;
    }

    public void setLocSwitchBtnZone(Rect locSwitchBtnZone) {
        // Shift binds looser than minus, so the radius is (right - left) / 2. For example, a
        // 90px-wide zone gives a 45px circle. The argument must not be null.
        this.locSwitchBtnZone = locSwitchBtnZone;
        locSwitchBtnPath.reset();
        locSwitchBtnPath.addCircle(locSwitchBtnZone.exactCenterX(), locSwitchBtnZone.exactCenterY(), locSwitchBtnZone.right - locSwitchBtnZone.left >> 1, Path.Direction.CW);
    }

    public void setMixSwitchBtnZone(Rect mixSwitchBtnZone) {
        this.mixSwitchBtnZone = mixSwitchBtnZone;
        mixSwitchBtnPath.reset();
        mixSwitchBtnPath.addCircle(mixSwitchBtnZone.exactCenterX(), mixSwitchBtnZone.exactCenterY(), mixSwitchBtnZone.right - mixSwitchBtnZone.left >> 1, Path.Direction.CW);
    }

    public void setFxSwitchBtnZone(Rect fxSwitchBtnZone) {
        this.fxSwitchBtnZone = fxSwitchBtnZone;
        fxSwitchBtnPath.reset();
        fxSwitchBtnPath.addCircle(fxSwitchBtnZone.exactCenterX(), fxSwitchBtnZone.exactCenterY(), fxSwitchBtnZone.right - fxSwitchBtnZone.left >> 1, Path.Direction.CW);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && changedView == this) {
            if (tutoListener != null) {
                tutoListener.needToCallPlayerView();
            }
        }
    }

    /**
     * Builds a clockwise circle hole from centre and radius. reset makes a repeated call replace
     * the circle instead of adding a second one.
     */
    public void setBtnToggleMoreZone(int centerX, int centerY, int radius) {
        btnToggleMoreCenterY = centerY;
        btnToggleMoreCenterX = centerX;
        btnToggleMoreRadius = radius;
        btnToggleMorePath.reset();
        btnToggleMorePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
    }

    /**
     * Keeps the caller's RectF reference, unlike the other mixer setters, and builds a rounded
     * hole with a 5dp corner radius from it.
     */
    public void setCrossfaderZone(RectF crossfaderZone) {
        final float DPI = getResources().getDisplayMetrics().density;
        this.crossfaderZone = crossfaderZone;
        crossfaderPath.reset();
        crossfaderPath.addRoundRect(crossfaderZone, 5 * DPI, 5 * DPI, Path.Direction.CW);
    }

    /**
     * Copies the coordinates into the preallocated zone, so later changes to the caller's values
     * have no effect, then rebuilds the 5dp rounded hole. The three EQ setters below follow the
     * same pattern.
     */
    public void setVolumeZone(float left, float top, float right, float bottom) {
        final float DPI = getResources().getDisplayMetrics().density;
        volumeZone.set(left, top, right, bottom);
        volumePath.reset();
        volumePath.addRoundRect(volumeZone, 5 * DPI, 5 * DPI, Path.Direction.CW);
    }

    public void setHiEqZone(float left, float top, float right, float bottom) {
        final float DPI = getResources().getDisplayMetrics().density;
        hiEqZone.set(left, top, right, bottom);
        hiEqPath.reset();
        hiEqPath.addRoundRect(hiEqZone, 5 * DPI, 5 * DPI, Path.Direction.CW);
    }

    public void setMidEqZone(float left, float top, float right, float bottom) {
        final float DPI = getResources().getDisplayMetrics().density;
        midEqZone.set(left, top, right, bottom);
        midEqPath.reset();
        midEqPath.addRoundRect(midEqZone, 5 * DPI, 5 * DPI, Path.Direction.CW);
    }

    public void setLowEqZone(float left, float top, float right, float bottom) {
        final float DPI = getResources().getDisplayMetrics().density;
        lowEqZone.set(left, top, right, bottom);
        lowEqPath.reset();
        lowEqPath.addRoundRect(lowEqZone, 5 * DPI, 5 * DPI, Path.Direction.CW);
    }

    /**
     * Steps the index one way or the other and bounds it below at FIRST_SLIDE. Stepping past the
     * last step ends the tutorial; otherwise it tells the host which panel and state the new step
     * needs. For example, next on the fourth step yields index 4: the host shows the locator view
     * with only isTimeLooped true, which the fifth step's loop holes rely on.
     */
    private void manageIndex(boolean isIncrement) {
        if (isIncrement) {
            currentSlideIndex++;
        } else {
            currentSlideIndex--;
        }
        if (currentSlideIndex < FIRST_SLIDE)
            currentSlideIndex = FIRST_SLIDE;
        // finishTutorial resets the index to FIRST_SLIDE and hides the view. The requestLayout and
        // invalidate below still run afterwards.
        if (currentSlideIndex > FIFTEENTH_SLIDE) {
            finishTutorial();
        } else {
            // Some cases also undo what the following step turned on, so stepping back restores
            // the host. For example, the fourteenth-step case turns the pre-cueing view off, which
            // the fifteenth-step case had turned on.
            switch (currentSlideIndex) {
                case FIRST_SLIDE:
                case SECOND_SLIDE:
                case THIRD_SLIDE:
                case FORTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallPlayerView();
                    break;
                case FIFTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if(tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, true, false);
                    break;
                case SIXTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if(tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(true, false, false, false);
                    break;
                case SEVENTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if(tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, true);
                    break;
                case EIGHTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();

                    if(tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, true, false, true);
                    break;
                case NINTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallMixerView();
                    if(tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
                    break;
                case TENTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallFxView();
                    if(tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(true, false);
                    break;
                case ELEVENTH_SLIDE:
                    if (tutoListener != null)
                        tutoListener.needToCallFxView();
                    if(tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(false, false);
                    break;
                case TWELTH_SLIDE:
                    if (tutoListener != null) {
                        tutoListener.needToCallFxView();
                        // The master down-beat view is turned off here so that stepping back from
                        // the thirteenth step hides it again.
                        tutoListener.needToCallSetMasterDownBeatView(false);
                    }
                    if(tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(false, true);
                    break;
                case THIRTEENTH_SLIDE:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                        tutoListener.needToCallSetMasterDownBeatView(true);
                        tutoListener.needToCallMoreView(false);
                    }
                    break;
                case FORTEENTH_SLIDE:
                    if (tutoListener != null) {
                        tutoListener.needToCallSetMasterDownBeatView(false);
                        tutoListener.needToCallMoreView(true);
                        tutoListener.needToCallPrecueingView(false);
                    }
                    // Dropping the path makes drawFifteenthSlide return early until the
                    // fifteenth-step case creates a new one.
                    monitorBtnPath = null;
                    break;
                case FIFTEENTH_SLIDE:
                    if(tutoListener != null){
                        tutoListener.needToCallMixerView();
                        tutoListener.needToCallMoreView(false);
                        tutoListener.needToCallPrecueingView(true);
                    }
                    monitorBtnPath = new Path();
                    break;
            }
        }
        // requestLayout re-runs onLayout so the button row matches the new index: previous appears
        // after the first step, and skip widens on the last one.
        requestLayout();
        invalidate();
    }

    /**
     * The buttons are laid out in this view's coordinates, so their hit rects can be compared
     * directly with the event's x/y. Skip is tested first, which lets it win where it overlaps
     * next on the last step. Only events that land inside a button are forwarded to it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        Rect buttonHitRect = new Rect();
        skipTutoBtn.getHitRect(buttonHitRect);
        if (buttonHitRect.contains(x, y)) {
            return skipTutoBtn.dispatchTouchEvent(ev);
        } else {
            previousTutoBtn.getHitRect(buttonHitRect);
            if (buttonHitRect.contains(x, y)) {
                return previousTutoBtn.dispatchTouchEvent(ev);
            } else {
                nextTutoBtn.getHitRect(buttonHitRect);
                if (buttonHitRect.contains(x, y)) {
                    return nextTutoBtn.dispatchTouchEvent(ev);
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Public and also reached from the skip button and from stepping past the last step. It resets
     * the index and puts the host back in normal mode: player view, more view shown, master
     * down-beat and pre-cueing hidden, and both specific layouts cleared. It then hides the view
     * with GONE.
     */
    public void finishTutorial() {
        currentSlideIndex = FIRST_SLIDE;
        if (tutoListener != null) {
            tutoListener.needToCallPlayerView();
            tutoListener.needToCallMoreView(true);
            tutoListener.needToCallSetMasterDownBeatView(false);
            tutoListener.needToCallPrecueingView(false);
        }
        if(tutoForLocLoopListener != null){
            tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
        }
        if(tutoForFxListener != null){
            tutoForFxListener.needToCallSpecificLayout(false, false);
        }
        monitorBtnPath = null;
        setVisibility(GONE);
    }

    public void setTutoListener(TutoListener listener) {
        this.tutoListener = listener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener tutoForLocLoopListener) {
        this.tutoForLocLoopListener = tutoForLocLoopListener;
    }

    public void setTutoForFxListener(TutoForFxListener tutoForFxListener){
        this.tutoForFxListener= tutoForFxListener;
    }

    /**
     * Stored as given. null is allowed and makes the fifth step draw nothing.
     */
    public void setTimeLoopZone(Rect zone) {
        timeLoopZone = zone;
    }

    /**
     * A left-pointing triangle with its tip at startX, halfway between startY and endY; the
     * fifth slide cuts it out as a hole.
     */
    public void setTimeLessLoopZonePath(float startX, float startY, float endX, float endY, float midElemLeftPosition) {
        // reset makes each call replace the previous triangle rather than append to it.
        timeLessLoopZonePath.reset();
        timeLessLoopZonePath.moveTo(endX, startY);
        timeLessLoopZonePath.lineTo(startX, (endY + startY) / 2);
        timeLessLoopZonePath.lineTo(endX, endY);
        timeLessLoopZonePath.close();
    }

    /**
     * A right-pointing triangle with its tip at endX, halfway between startY and endY.
     */
    public void setTimeMoreLoopZonePath(float startX, float startY, float endX, float endY, float midElemRightPosition) {
        timeMoreLoopZonePath.reset();
        timeMoreLoopZonePath.moveTo(startX, startY);
        timeMoreLoopZonePath.lineTo(endX, (endY + startY) / 2);
        timeMoreLoopZonePath.lineTo(startX, endY);
        timeMoreLoopZonePath.close();
    }

    public void setSettingsBtnZone(Rect settingsBtnZone) {
        this.settingsBtnZone = settingsBtnZone;
    }

    public void setLocatorBtnZone(Rect locatorBtnZone) {
        this.locatorBtnZone = locatorBtnZone;
    }

    /**
     * Copied into the preallocated Rect. This and the following int-based setters accept any
     * values, and an unset zone stays empty.
     */
    public void setKillLocatorBtnZone(int left, int top, int right, int bottom) {
        killLocatorBtnZone.set(left, top, right, bottom);
    }

    public void setSlipLoopZone(int left, int top, int right, int bottom) {
        slipLoopZone.set(left, top, right, bottom);
    }

    public void setSlipBtnZone(int left, int top, int right, int bottom) {
        sliptLoopBtnZone.set(left, top, right, bottom);
    }

    public void setSelectFxBtnZone(int left, int top, int right, int bottom) {
        selectFxBtnZone.set(left, top, right, bottom);
    }

    public void setFxPadZone(int left, int top, int right, int bottom) {
        fxPadZone.set(left, top, right, bottom);
    }

    public void setFxHoldBtnZone(int left, int top, int right, int bottom) {
        holdFxBtnZone.set(left, top, right, bottom);
    }

    /**
     * Only read by the fifteenth step, which rebuilds its circular hole from this zone on each
     * draw.
     */
    public void setMonitorBtnZone(Rect monitorBtnZone) {this.monitorBtnZone = monitorBtnZone;}

    /**
     * Callbacks the overlay uses to switch the host screen to the panel each step explains. The
     * boolean methods show or hide the named view.
     */
    public interface TutoListener {
        void needToCallPlayerView();

        void needToCallMixerView();

        void needToCallFxView();

        void needToCallLocatorView();

        void needToCallSetMasterDownBeatView(boolean isMasterDownbeatViewVisible);

        void needToCallMoreView(boolean isMoreViewVisible);

        void needToCallPrecueingView(boolean isPrecueingViewVisible);
    }

    /**
     * Called once per locator step with the flags that step needs the loop/locator panel to show.
     * All false, as sent by the ninth step and finishTutorial, returns it to normal.
     */
    public interface TutoForLocLoopListener {
        void needToCallSpecificLayout(boolean slipBtnClicked, boolean isLooped, boolean isTimeLooped,
                                      boolean isPlaying);
    }

    /**
     * Called by the effects steps and by finishTutorial. Both false, as sent on the eleventh step
     * and on finish, means no pad swipe and no held effect.
     */
    public interface TutoForFxListener{
        void needToCallSpecificLayout(boolean swipeOnPad, boolean holdFxClicked);
    }
}
