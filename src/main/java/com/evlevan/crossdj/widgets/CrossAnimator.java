/*
 * Switches between child views, choosing animations by whether the vinyl child set through
 * setVinylViewIndex is entering, leaving or not involved. setPlayerIdx loads the slide animations
 * for one side, and setDisplayedChild does nothing until setIsInitialized(true) has been called.
 * The slide animations report back to this class, which puts the entering and leaving children on
 * hardware layers while they run. Hidden children are measured at full size so they are already
 * laid out when they appear.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ViewAnimator;

import com.lordelia.djvirtual.R;

public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener {
    /**
     * 0 for left player, 1 for Right player;
     */
    int playerIdx;

    /**
     * Slide animations loaded by setPlayerIdx; they are null until then, so switches to or from
     * the vinyl child run without them.
     */
    Animation mainAnimationIn = null;
    Animation mainAnimationOut = null;
    Animation subAnimationIn = null;
    Animation subAnimationOut = null;
    Animation transitionAnimation = null;

    private int vinylIndex;

    /**
     * Child being shown and child being left by the latest animated switch; the animation
     * callbacks read both.
     */
    int displayedIndex = 0;
    int hiddenIndex = 0;
    private boolean isInitialized = false;

    public CrossAnimator(Context context) {
        this(context, null);
    }

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);

        subAnimationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        subAnimationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        transitionAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //force hidden children to measure at full size
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The spec's size is used whatever its mode, so GONE children are measured exactly as
        // large as the space this view was offered.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    public void setPlayerIdx(int pIdx) {
        playerIdx = pIdx;

        // Index 0 takes the left-side slides; every other index, including 1, takes the right-side
        // ones.
        if (playerIdx == 0) {
            mainAnimationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_no_fade);
            mainAnimationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left_no_fade);
        } else {
            mainAnimationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right_no_fade);
            mainAnimationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right_no_fade);
        }

        // Only these two animations report to the listener, so only vinyl slides get hardware
        // layers and the fades do not.
        mainAnimationIn.setAnimationListener(this);
        mainAnimationOut.setAnimationListener(this);


        Interpolator interp = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.accelerate_cubic);
        // Entering slides decelerate and leaving slides accelerate.
        mainAnimationIn.setInterpolator(getContext(), android.R.interpolator.decelerate_quad);
        mainAnimationOut.setInterpolator(interp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        if (isInitialized) {

            // Example with vinylIndex 0: showing 0 slides it in while the old child fades out;
            // going from 0 to 2 slides 0 out with no in animation; going from 1 to 2 cross-fades.
            if (whichChild == vinylIndex) {
                setInAnimation(mainAnimationIn);
                setOutAnimation(transitionAnimation);
            } else if (getDisplayedChild() == vinylIndex) {
                setOutAnimation(mainAnimationOut);
                setInAnimation(null);
            } else {
                setInAnimation(subAnimationIn);
                setOutAnimation(subAnimationOut);
            }

            displayedIndex = whichChild;
            // Read before super.setDisplayedChild, while getDisplayedChild still returns the
            // outgoing child.
            hiddenIndex = getDisplayedChild();

            super.setDisplayedChild(whichChild);
        }
    }

    public void setIsInitialized(boolean isInit) {
        isInitialized = isInit;
    }

    /**
     * Skips the isInitialized check and leaves displayedIndex and hiddenIndex unchanged.
     * setDisplayedChild sets its animations again on each call, so clearing them here does not
     * carry over.
     */
    public void setDisplayedChildWithoutAnimation(int whichChild) {
        setInAnimation(null);
        setOutAnimation(null);
        super.setDisplayedChild(whichChild);
    }

    public void setVinylViewIndex(int index) {
        vinylIndex = index;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        View displayedChild = getChildAt(displayedIndex);
        View hiddenChild = getChildAt(hiddenIndex);

        // getChildAt returns null for an index out of range, hence the checks.
        if (displayedChild != null)
            displayedChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (hiddenChild != null)
            hiddenChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View displayedChild = getChildAt(displayedIndex);
        View hiddenChild = getChildAt(hiddenIndex);
        // Layers go back to none when the slide ends.
        if (displayedChild != null)
            displayedChild.setLayerType(View.LAYER_TYPE_NONE, null);
        if (hiddenChild != null)
            hiddenChild.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
