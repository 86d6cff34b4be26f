/*
 * Builds one deck's locator-and-loop panel: two rows of locator pads with a remove-mode toggle, an
 * auto-loop pad with shorter/longer arrows, and a slip mode that swaps these for momentary loop
 * pads. setPlayerIdx wires every child to the deck, and for deck 1 it mirrors the layout rules.
 * Touches go out through CrossDJApplication.cross as locatorAction and setPlayerParameter calls.
 * Engine callbacks come back through loopListener and stateListener, which are registered while
 * the view is attached; they update isLoopActive, currentLoopId and button states on the UI
 * thread. For deck 0 it also reports button zones to the tutorial view, and it lets that view
 * force button states through needToCallSpecificLayout.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

public class LocatorLoopView extends RelativeLayout implements View.OnClickListener, DynamicTutoView.TutoForLocLoopListener {

    /**
     * Deck this panel drives: 0 selects PLAYER_A callbacks and the tutorial hooks, 1 triggers the
     * mirrored layout in setPlayerIdx; registration reads it at attach time, so it should be set
     * before the view is attached.
     */
    int playerIdx;

    /**
     * Sent as the LOOP parameter in place of a length ordinal; the code sends it to release an
     * active loop, and from slip pads to start one before a length is set.
     */
    static final int TRIG_LOOP = -1;

    static final boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;

    /**
     * The two panels onClick swaps: oldView slides in over currentView, and the references trade
     * places when the animation ends, so both must be non-null before a click.
     */
    ViewGroup currentView, oldView;

    /**
     * Locator pad rows; the remove-mode loop reads child i of both, so the second row needs at
     * least as many children as the first.
     */
    ViewGroup firstLocatorButtonsLayout = null, secondLocatorButtonsLayout = null;
    /**
     * Null until initLoopView runs; loopListener tests it to drop callbacks that arrive before the
     * pads exist.
     */
    CrossButton timeLoopButton = null;

    private ViewGroup slipLoopLayout;

    /**
     * Created on the first onClick and reused, so its start and end offsets come from the sizes at
     * that first click.
     */
    TranslateAnimation switchingAnimation = null;
    /**
     * isLoopActive mirrors the engine through loopListener; isInSlipLoopMode is set by the slip
     * button and stops loopListener from overwriting currentLoopId while slip pads change the
     * length.
     */
    boolean isInRemoveLocatorMode = false, isLoopActive = false, isInSlipLoopMode = false;

    /**
     * Changed only by loopListener; the arrow buttons ask the engine for a neighbouring length and
     * wait for the callback rather than setting this themselves.
     */
    CrossInstanceAbstraction.AutoLoopLengthId currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.beat4;
    /**
     * Scale and scaled width are computed in the loop button's size callback and read by
     * adjustLoopPicto; both stay 0 until that callback has run.
     */
    float marginLoopDrawable, scaleLoopDrawable, widthLoopDrawableScaled;

    public LocatorLoopView(Context context) {
        this(context, null);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps a length id to its pad label, padded with a space on each side, e.g. beat4 gives " 4 ";
     * any id not listed gives "". The padding counts in adjustLoopPicto's text width, so it also
     * widens the gap before the loop icon.
     */
    public String getStringDescFromAutoloopId(CrossInstanceAbstraction.AutoLoopLengthId autoLoopId) {
        String textRet = "";
        switch (autoLoopId) {
            case thirtySecondthBeat:
                textRet = " 1/32 ";
                break;
            case sixteenthBeat:
                textRet = " 1/16 ";
                break;
            case eighthBeat:
                textRet = " 1/8 ";
                break;
            case quarterBeat:
                textRet = " 1/4 ";
                break;
            case halfBeat:
                textRet = " 1/2 ";
                break;
            case singleBeat:
                textRet = " 1 ";
                break;
            case beat2:
                textRet = " 2 ";
                break;
            case beat4:
                textRet = " 4 ";
                break;
            case beat8:
                textRet = " 8 ";
                break;
            case beat16:
                textRet = " 16 ";
                break;
            case beat32:
                textRet = " 32 ";
                break;
        }
        return textRet;
    }

    /**
     * initLoopView must run before the rule changes below, because it assigns slipLoopLayout,
     * which both layout branches read.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        initLocatorView();
        initLoopView();
        // Deck 1 mirrors the deck 0 layout. Passing 0 as an anchor clears a RelativeLayout rule,
        // so each ALIGN_PARENT_* rule is cleared before its opposite is added.
        if (1 == this.playerIdx) {

            if (CrossDJActivity.isLayoutTablet) {

                View loopLayout = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (LayoutParams) loopLayout.getLayoutParams();
                // On tablets the loop area sits between the kill button and the slip button.
                lp.addRule(RIGHT_OF, R.id.killButton);
                lp.addRule(LEFT_OF, R.id.slipButton);

                View slipButton = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp2 = (LayoutParams) slipButton.getLayoutParams();
                lp2.addRule(ALIGN_PARENT_LEFT, 0);
                lp2.addRule(ALIGN_PARENT_RIGHT);
                // Swapping margins keeps the spacing mirrored, e.g. left 10 / right 4 becomes left
                // 4 / right 10.
                int bufferLeftMar = lp2.leftMargin;
                lp2.leftMargin = lp2.rightMargin;
                lp2.rightMargin = bufferLeftMar;

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp3 = (LayoutParams) killButton.getLayoutParams();
                lp3.addRule(ALIGN_PARENT_RIGHT, 0);
                lp3.addRule(ALIGN_PARENT_LEFT);
                // Kill now hugs the left edge, so it takes the old right margin and its right
                // margin drops to 0.
                lp3.leftMargin = lp3.rightMargin;
                lp3.rightMargin = 0;

                View groupLocators = findViewById(R.id.locatorsGroupLayout);
                RelativeLayout.LayoutParams lp4 = (LayoutParams) groupLocators.getLayoutParams();
                bufferLeftMar = lp4.leftMargin;
                lp4.leftMargin = lp4.rightMargin;
                lp4.rightMargin = bufferLeftMar;

                // The slip pads move to the left edge, just before the relocated slip button.
                RelativeLayout.LayoutParams lp5 = (LayoutParams) slipLoopLayout.getLayoutParams();
                lp5.addRule(ALIGN_PARENT_RIGHT, 0);
                lp5.addRule(ALIGN_PARENT_LEFT);
                lp5.addRule(LEFT_OF, R.id.slipButton);
                bufferLeftMar = lp5.leftMargin;
                lp5.leftMargin = lp5.rightMargin;
                lp5.rightMargin = bufferLeftMar;
            } else {
                // On phones the loop area gets explicit margins from dimens, and setLayoutParams
                // asks for a fresh layout pass.
                View loopLayout = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (LayoutParams) loopLayout.getLayoutParams();
                int leftMarginLoopP2 = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
                int rightMarginLoopP2 = getResources().getDimensionPixelSize(R.dimen.zone_space);

                lp.leftMargin = leftMarginLoopP2;
                lp.rightMargin = rightMarginLoopP2;

                loopLayout.setLayoutParams(lp);

                View slipButton = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp2 = (LayoutParams) slipButton.getLayoutParams();
                lp2.addRule(ALIGN_PARENT_LEFT, 0);
                lp2.addRule(ALIGN_PARENT_RIGHT);

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp3 = (LayoutParams) killButton.getLayoutParams();
                lp3.addRule(RIGHT_OF);
                lp3.addRule(LEFT_OF, R.id.slipButton);

                RelativeLayout.LayoutParams lp4 = (LayoutParams) slipLoopLayout.getLayoutParams();
                lp4.addRule(ALIGN_LEFT, 0);
                lp4.addRule(ALIGN_PARENT_RIGHT, 0);
                lp4.addRule(ALIGN_PARENT_LEFT);
                int bufferLeftMar = lp4.leftMargin;
                lp4.leftMargin = lp4.rightMargin;
                lp4.rightMargin = bufferLeftMar;
                // The slip pads now run from the left edge to the slip button's right edge.
                lp4.addRule(ALIGN_RIGHT, R.id.slipButton);

                // The spacer is only present in some layouts, hence the null check.
                View switchAvoiderSpacer = findViewById(R.id.buttonSwitchAvoider);
                if (switchAvoiderSpacer!= null){
                    RelativeLayout.LayoutParams lp6 = (LayoutParams) switchAvoiderSpacer.getLayoutParams();
                    lp6.addRule(ALIGN_PARENT_RIGHT, 0);
                    lp6.addRule(ALIGN_PARENT_LEFT);
                }
            }
        }else{
            // Only the other deck becomes the tutorial's listener, and only when a tutorial view
            // exists.
            if (CrossDJActivity.tutoView!=null) {
                CrossDJActivity.tutoView.setTutoForLocLoopListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Callback registration lasts exactly as long as the view is attached, so the engine never
        // calls into a detached panel.
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Tablet layouts cap the locator group before super.onMeasure, so this same pass already
        // measures with the new params; the changes stay on the params afterwards.
        if (CrossDJActivity.isLayoutTablet) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            final int maxWidth = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
            final int maxHeight = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
            final int groupLocatorHeight = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);
            View groupLocators = findViewById(R.id.locatorsGroupLayout);
            LayoutParams lp3 = (LayoutParams) groupLocators.getLayoutParams();
            if (width > maxWidth) {
                // Above the maximum width, the group is centred at that width and the loop pad
                // loses its weight in favour of a fixed width.
                lp3.addRule(CENTER_HORIZONTAL);
                lp3.width = maxWidth;

                //linearLayout. loop button
                View loop = findViewById(R.id.timeLoopButton);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) loop.getLayoutParams();
                llp.weight = 0;
                llp.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);
            }

            if (height > maxHeight) {
                lp3.height = groupLocatorHeight;
                // A fixed height replaces the ABOVE constraint, which is cleared by passing 0.
                lp3.addRule(ABOVE,0);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void initLocatorView() {
        // The kill button toggles remove mode: its selected state and every pad in both rows
        // follow isInRemoveLocatorMode, which the pad touch handlers read on each touch.
        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);
        locatorKillButton.setPlayerIdx(playerIdx);
        locatorKillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isInRemoveLocatorMode = !isInRemoveLocatorMode;
                v.setSelected(isInRemoveLocatorMode);

                for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); ++i) {
                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });

        firstLocatorButtonsLayout = ((ViewGroup) findViewById(R.id.firstLocatorsLayout));
        initLocatorPads(firstLocatorButtonsLayout);

        // For deck 0, the first pad reports its screen rectangle to the tutorial each time its
        // size settles.
        if (playerIdx == 0){
            final CrossButton locator1 = (CrossButton)firstLocatorButtonsLayout.getChildAt(0);
            locator1.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                    int[] point = new int[2];
                    locator1.getLocationOnScreen(point);
                    Rect locatorBtnZone = new Rect(point[0], point[1], point[0]+w, point[1]+h);
                    CrossDJActivity.tutoView.setLocatorBtnZone(locatorBtnZone);
                }
            });
        }

        secondLocatorButtonsLayout = ((ViewGroup) findViewById(R.id.secondLocatorsLayout));
        initLocatorPads(secondLocatorButtonsLayout);
    }

    //Register the listeners to the native lib
    protected void registerNativeListeners() {
        // Each event name is bound to a method of this class by name and JNI signature ([FI)V,
        // i.e. (float[], int) returning void, so renaming loopListener or stateListener or
        // changing their parameters breaks these callbacks.
        CrossInstanceAbstraction.CBTarget target = (playerIdx == 0) ? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        CrossDJApplication.cross.registerListener(target, "loop", "LocatorLoopView", "loopListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "locator_state", "LocatorLoopView", "stateListener", "([FI)V", this);
    }

    //unregister listeners to the native lib
    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = (playerIdx == 0) ? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        // Removes every callback this object registered for the deck's target.
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    /**
     * Every pad in the row gets the deck index and a touch handler; only DOWN and UP send
     * anything, so MOVE and CANCEL are ignored.
     */
    private void initLocatorPads(ViewGroup locatorPadLayout) {

        for (int i = 0; i < locatorPadLayout.getChildCount(); ++i) {
            final LocatorButton button = (LocatorButton) locatorPadLayout.getChildAt(i);
            button.setPlayerIdx(playerIdx);

            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // In remove mode a press sends nothing; the removal happens on
                            // release.
                            if (!isInRemoveLocatorMode) {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(), CrossInstanceAbstraction.LocatorAction.TOUCHED_DOWN);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (isInRemoveLocatorMode) {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(), CrossInstanceAbstraction.LocatorAction.REMOVE);
                            } else {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(), CrossInstanceAbstraction.LocatorAction.TOUCHED_UP);
                            }
                            break;
                    }
                    // Returning false leaves the event to the button's own handling as well.
                    return false;
                }
            });
        }
    }

    public void initLoopView() {
        final View loopLayout = findViewById(R.id.loopLayout);
        slipLoopLayout = (ViewGroup) findViewById(R.id.slipLoopLayout);
        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);

        // Density converts the 5 dp corner radius used for the slip button background.
        final float dp = getResources().getDisplayMetrics().density;
        marginLoopDrawable = getResources().getDimension(R.dimen.default_margin);

        final CrossButton slipButton = (CrossButton) findViewById(R.id.slipButton);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Slip mode is inferred from the loop area's visibility, so the first click after
                // setup enters slip mode.
                boolean shouldBeInSlipMode = loopLayout.getVisibility() == View.VISIBLE;
                if (shouldBeInSlipMode) {
                    loopLayout.setVisibility(GONE);
                    firstLocatorButtonsLayout.setVisibility(GONE);
                    secondLocatorButtonsLayout.setVisibility(GONE);
                    locatorKillButton.setVisibility(GONE);
                    slipLoopLayout.setVisibility(VISIBLE);
                    slipLoopLayout.invalidate();


                    // Entering slip mode ends any active auto loop and clears the loop pad
                    // highlight.
                    if (isLoopActive) {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                    }
                    timeLoopButton.setSelected(false);
                } else {
                    loopLayout.setVisibility(VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(VISIBLE);
                    locatorKillButton.setVisibility(VISIBLE);
                    slipLoopLayout.setVisibility(GONE);

                    // Leaving slip mode restores the auto-loop length; loopListener ignored length
                    // changes during slip, so currentLoopId still holds the length from before
                    // slip.
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, currentLoopId.ordinal());
                }
                v.setSelected(shouldBeInSlipMode);

                // LOOP_MODE is 1 in slip mode and 0 otherwise; the flag is set last, after the
                // engine calls.
                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, shouldBeInSlipMode ? 1 : 0);
                isInSlipLoopMode = shouldBeInSlipMode;
            }
        });

        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // Rebuilds the background before each resize: the current background becomes the
                // idle state, and a radial gradient in the deck's colours fills a rounded rect for
                // pressed or selected. E.g. w=100, h=60 puts the centre at (50,30) with radius 50.
                Drawable inactiveSlipButton = slipButton.getBackground();
                StateListDrawable backgroundDrawable = new StateListDrawable();

                float centerX = w / 2, centerY = h / 2, radius = w / 2;
                int padBrightGradientColor = CrossUtils.getPadBrightGradientColor(playerIdx);
                int padDarkGradientColor = CrossUtils.getPadDarkGradientColor(playerIdx);
                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius, padBrightGradientColor, padDarkGradientColor, Shader.TileMode.CLAMP);

                Path path = new Path();
                path.addRoundRect(new RectF(0, 0, w, h), 5 * dp, 5 * dp, Path.Direction.CCW);

                Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
                painter.setShader(gradientOn);
                CrossButton.DefaultButtonDrawable slipOn = slipButton.new DefaultButtonDrawable(path, null, painter, null);
                // A StateListDrawable uses the first entry that matches, so the empty state set
                // has to be added last as the fallback.
                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, slipOn);
                backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, slipOn);
                backgroundDrawable.addState(new int[]{}, inactiveSlipButton);
                slipButton.setBackground(backgroundDrawable);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // The pads below consume their own touches, so this release handler covers touches that
        // land on the layout itself: it ends any active loop and clears every pad highlight.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        if (isLoopActive) {
                            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                        }
                        for (int i = 0; i < slipLoopLayout.getChildCount(); ++i) {
                            slipLoopLayout.getChildAt(i).setSelected(false);
                        }
                        break;
                    }
                }

                return false;
            }
        });
        //////////////////////////// slip
        for (int i = 0; i < slipLoopLayout.getChildCount(); ++i) {
            final CrossButton button = (CrossButton) slipLoopLayout.getChildAt(i);
            final int loopIndex;
            // Offsets from sixteenthBeat's ordinal: children 0–2 get 0–2 and later children count
            // down, e.g. i=3 gives 5, i=4 gives 4 and i=5 gives 3, so the second group of six is
            // laid out in reverse.
            if (i < 3) {
                loopIndex = i;
            } else {
                loopIndex = 8 - i;
            }

            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Press starts a loop through TRIG_LOOP if none is active, then sets
                            // this pad's length. Release ends it, so the loop lasts only as long
                            // as the finger stays down.
                            if (!isLoopActive) {
                                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                            }
                            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH,
                                    CrossInstanceAbstraction.AutoLoopLengthId.sixteenthBeat.ordinal() + loopIndex);
                            v.setSelected(true);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.setSelected(false);
                            if (isLoopActive) {
                                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                            }
                            break;
                        }
                    }

                    // Consuming the event keeps the layout's own touch handler from also firing on
                    // this gesture.
                    return true;
                }
            });
        }
        ///////////////////////// auto loop
        timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
        // Starts with the label of the initial length, beat4, i.e. " 4 ".
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);
        timeLoopButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press toggles the loop: while active it sends TRIG_LOOP, otherwise it sends
                // the current length ordinal to start one; the selected state is set later by
                // loopListener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isLoopActive) {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                    } else {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, currentLoopId.ordinal());
                    }
                }
                return false;
            }
        });

        timeLoopButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                // The loop icon is scaled to 40% of the pad height, e.g. h=100 with a 50 px tall
                // icon gives scale 0.8, and a 40 px wide icon then measures 32 px.
                Drawable loopDrawable = timeLoopButton.getDrawable();
                if (playerIdx == 0){
                    int[] point = new int[2];
                    // Screen coordinates here, while the layout listeners further down report
                    // window coordinates.
                    timeLoopButton.getLocationOnScreen(point);
                    Rect timeLoopZone = new Rect(point[0], point[1], point[0]+w, point[1]+h);
                    CrossDJActivity.tutoView.setTimeLoopZone(timeLoopZone);
                }
                if (loopDrawable != null) {
                    scaleLoopDrawable = (float) ((h * 0.4) / (float) loopDrawable.getIntrinsicHeight());
                    widthLoopDrawableScaled = (loopDrawable.getIntrinsicWidth() * scaleLoopDrawable);
                    adjustLoopPicto(w, h, timeLoopButton.getTextToDisplay());
                }
            }
        });

        CrossButton timeLessButton = (CrossButton) findViewById(R.id.lessTimeLoopButton);
        timeLessButton.setPlayerIdx(playerIdx);
        timeLessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for one length shorter; at the first enum constant the index would be -1,
                // so nothing is sent. currentLoopId changes only when the engine answers.
                int newCurrentIndex = currentLoopId.ordinal() - 1;
                if (newCurrentIndex >= 0) {
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, newCurrentIndex);
                }
            }
        });
        timeLessButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // The arrows are inset by half the border width so the stroke stays inside the
                // view, e.g. border 4, w=80, h=40 gives rect (2,2,78,38). The gradient centres at
                // two thirds of the width, near the point of the left arrow, e.g. w=90 gives
                // centre x 60 and radius 30.
                final float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = borderWidth / 2f;
                Rect arrowRect = new Rect((int) (paddingBorder), (int) (paddingBorder), (int) (w - paddingBorder), (int) (h - paddingBorder));
                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, CrossUtils.getPadColorOff(10), 0xFF4A4D54, ArrowDrawable.Orientation.left, borderWidth, 8 * dp);

                float centerX = w * 2 / 3, centerY = h / 2, radius = w / 3;
                int padBrightGradientColor = CrossUtils.getPadBrightGradientColor(playerIdx);
                int padDarkGradientColor = CrossUtils.getPadDarkGradientColor(playerIdx);
                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius, padBrightGradientColor, padDarkGradientColor, Shader.TileMode.CLAMP);


                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, 0xFF000000, 0, ArrowDrawable.Orientation.left, 0, 8 * dp);
                arrowOn.setPaintShader(gradientOn);

                StateListDrawable arrows = new StateListDrawable();
                // Pressed and selected share the lit arrow; the empty state set comes last as the
                // fallback.
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeLessButton.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        CrossButton timeMoreButton = (CrossButton) findViewById(R.id.moreTimeLoopButton);
        timeMoreButton.setPlayerIdx(playerIdx);
        timeMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for one length longer; past the last enum constant nothing is sent.
                int newCurrentIndex = currentLoopId.ordinal() + 1;
                if (newCurrentIndex < CrossInstanceAbstraction.AutoLoopLengthId.values().length) {
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, newCurrentIndex);
                }
            }
        });
        timeMoreButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                final float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = borderWidth / 2f;
                Rect arrowRect = new Rect((int) (paddingBorder), (int) (paddingBorder), (int) (w - paddingBorder), (int) (h - paddingBorder));
                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, CrossUtils.getPadColorOff(10), 0xFF4A4D54, ArrowDrawable.Orientation.right, borderWidth, 8 * dp);

                // The mirror of the left arrow: the gradient centres at one third of the width,
                // where the right-pointing arrow is widest.
                float centerX = w / 3, centerY = h / 2, radius = w / 3;
                int padBrightGradientColor = CrossUtils.getPadBrightGradientColor(playerIdx);
                int padDarkGradientColor = CrossUtils.getPadDarkGradientColor(playerIdx);
                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius, padBrightGradientColor, padDarkGradientColor, Shader.TileMode.CLAMP);


                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, 0xFF000000, 0, ArrowDrawable.Orientation.right, 0, 8 * dp);
                arrowOn.setPaintShader(gradientOn);

                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeMoreButton.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // Deck 0 reports each control's window rectangle to the tutorial after every layout, with
        // width and height taken from the new bounds.
        if (playerIdx == 0){
            timeLessButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeLessLoopZonePath(points[0], points[1], points[0]+(right-left), points[1]+(bottom-top), 0);
                }
            });
            timeMoreButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeMoreLoopZonePath(points[0], points[1], points[0]+(right - left), points[1]+(bottom -top),0);
                }
            });
            slipLoopLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSlipLoopZone(point[0], point[1], point[0]+right-left, point[1]+bottom-top);
                }
            });
            locatorKillButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setKillLocatorBtnZone(points[0], points[1], points[0]+right-left, points[1]+bottom-top);
                }
            });
            slipButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setSlipBtnZone(points[0], points[1], points[0]+right-left, points[1]+bottom-top);
                }
            });
        }
    }


    @Override
    public synchronized void onClick(View v) {
        // Deck 0 slides the incoming panel in from off-screen left to x=0. Other decks start at
        // getRight() and end flush right, e.g. width 500 with a 300 wide currentView ends at 200.
        // These offsets only matter when the animation is first created.
        boolean shouldBeLeft = playerIdx == 0;
        float translateOrigineX = shouldBeLeft ? -currentView.getWidth() : getRight();
        float translateEndX = !shouldBeLeft ? getWidth() - currentView.getWidth() : 0F;

        if (switchingAnimation == null) {
            switchingAnimation = new TranslateAnimation(translateOrigineX, translateEndX, 0F, 0F);
            switchingAnimation.setDuration(300);
            switchingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once oldView has slid in, the covered panel is removed and the two
                    // references swap for the next click.
                    removeView(currentView);

                    ViewGroup viewToBeDisplayed = oldView;
                    oldView = currentView;
                    currentView = viewToBeDisplayed;
                }
            });
        } else {
            // Clicks while a slide is running are ignored, so the swap in onAnimationEnd runs once
            // per slide.
            if (switchingAnimation.hasStarted() && !switchingAnimation.hasEnded()) {
                return;
            }
        }

        // A panel removed by an earlier swap is added back before it slides in.
        if (oldView.getParent() == null) {
            addView(oldView);
        }

        bringChildToFront(oldView);
        oldView.startAnimation(switchingAnimation);
    }

    public void stateListener(float[] locatorParams, int tabSize) {
        // locatorParams[0] is the locator number and locatorParams[1] >= 0 means it is set; calls
        // with fewer than 2 values or before the rows exist are ignored.
        if (firstLocatorButtonsLayout != null) {
            if (tabSize >= 2) {
                final int index = (int) locatorParams[0];

                int maxLocatorNum = ((LocatorButton) firstLocatorButtonsLayout.getChildAt(firstLocatorButtonsLayout.getChildCount() - 1)).getLocatorNum();
                int minLocatorNum = ((LocatorButton) firstLocatorButtonsLayout.getChildAt(0)).getLocatorNum();

                final LocatorButton finalLocator;

                // A number outside the first row's range is looked up in the second row by its
                // offset from that row's first number, e.g. first row 0–3 and second starting at 4
                // maps number 5 to child 1; getChildAt gives null for an out-of-range index, which
                // the next check drops.
                if (index < minLocatorNum || index > maxLocatorNum) {
                    int minLocatorNumNonVisible = ((LocatorButton) secondLocatorButtonsLayout.getChildAt(0)).getLocatorNum();
                    finalLocator = (LocatorButton) secondLocatorButtonsLayout.getChildAt(index - minLocatorNumNonVisible);
                } else {
                    finalLocator = (LocatorButton) firstLocatorButtonsLayout.getChildAt(index - minLocatorNum);
                }
                if (finalLocator != null) {
                    // The state change is posted with runOnUiThread so the view is touched on the
                    // UI thread; it is skipped if the context is not an Activity.
                    if (getContext() instanceof Activity) {
                        final boolean buttonState = locatorParams[1] >= 0;
                        ((Activity) getContext()).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finalLocator.setState(buttonState);
                            }
                        });
                    }
                }
            }
        }
    }

    public void loopListener(float[] loopParams, int tabSize) {
        // loopParams[2] is the length ordinal and must be a valid index into
        // AutoLoopLengthId.values(); loopParams[3] > 0 means a loop is running. isLoopActive is
        // set on the calling thread before the post, so touch handlers see it at once.
        if (tabSize >= 4) {
            if (null != timeLoopButton) {
                isLoopActive = loopParams[3] > 0;
                // In slip mode only the active flag is taken, which keeps currentLoopId at the
                // pre-slip length for restoring later.
                if (!isInSlipLoopMode) {
                    currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.values()[(int) loopParams[2]];
                    final String loopValue = getStringDescFromAutoloopId(currentLoopId);
                    //post in the UI thread, which is ALLOWED to modify the graphical side of things.
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeLoopButton.setSelected(isLoopActive);
                            // The icon is repositioned from the new label's width before the label
                            // itself is set.
                            adjustLoopPicto(timeLoopButton.getWidth(), timeLoopButton.getHeight(), loopValue);
                            timeLoopButton.setTextToDisplay(loopValue);
                        }
                    });

                }
            }
        }
    }

    /**
     * Places the icon to the left of the centred label: x = w/2 - scaled width - text width/2 -
     * margin, y = 0.3h. E.g. w=200, h=100, icon 32, text 40, margin 8 gives (40, 30).
     */
    private void adjustLoopPicto(int w, int h, String loopValue) {
        float textWidth = timeLoopButton.getTextPainter().measureText(loopValue);
        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scaleLoopDrawable, scaleLoopDrawable);
        rightSymbolMatrix.postTranslate(((float) (w / 2)) - widthLoopDrawableScaled - textWidth / 2f - marginLoopDrawable, h * 0.3F);
        timeLoopButton.setImageMatrix(rightSymbolMatrix);
    }

    @Override
    public void needToCallSpecificLayout(boolean slipBtnShouldBeOn, boolean deleteLocBtnShouldBeOn, boolean loopBtnShouldBeOn, boolean locatorShouldBeSelected) {

        View slipBtn = findViewById(R.id.slipButton);
        View killLocBtn = findViewById(R.id.killButton);
        if (slipBtn.isSelected() != slipBtnShouldBeOn){
            slipBtn.performClick();
        }

        if (killLocBtn.isSelected() != deleteLocBtnShouldBeOn){
            killLocBtn.performClick();
        }

        timeLoopButton.setSelected(loopBtnShouldBeOn);
        firstLocatorButtonsLayout.getChildAt(0).setSelected(locatorShouldBeSelected);

    }
}
