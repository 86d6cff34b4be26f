package com.evlevan.crossdj;

import android.view.LayoutInflater;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.widgets.CrossAnimator;

/**
 * Fills both decks' CrossAnimators with the views shown over the jog zone (the mixer on phone,
 * the locators and loops, the FX pad) and switches both decks to the same view. The player view,
 * the animator's first child, slides; the others fade.
 */
public class SlidingOverlay {

    /**
     * View tags of the switch buttons.
     */
    public static final int PLAYER_VIEW = 0, MIX_VIEW = 1, LOC_VIEW = 2, FX_VIEW = 3;

    /**
     * The view both decks show, one of the tags above.
     */
    public int currentIndex = PLAYER_VIEW;
    /**
     * The decks' mixers on phone; null on tablet, where the mixers are out of the decks.
     */
    public MixerView mixerLeft = null;
    public MixerView mixerRight = null;

    private final CrossAnimator left, right;
    private final boolean isTablet;

    public SlidingOverlay(CrossAnimator left, CrossAnimator right, boolean isTablet) {
        this.left = left;
        this.right = right;
        this.isTablet = isTablet;
        mixerLeft = fill(left, 0);
        mixerRight = fill(right, 1);
    }

    /**
     * Each view gets its deck before it is attached, since attaching registers its engine
     * listeners for that deck.
     */
    private MixerView fill(CrossAnimator animator, int playerIdx) {
        LayoutInflater inflater = LayoutInflater.from(animator.getContext());
        MixerView mixer = null;
        if (!isTablet) {
            mixer = (MixerView) inflater.inflate(R.layout.mixer_view, animator, false);
            mixer.setPlayerIdx(playerIdx);
            animator.addView(mixer);
        }
        LocatorLoopView locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_view, animator, false);
        locatorLoopView.setPlayerIdx(playerIdx);
        animator.addView(locatorLoopView);
        FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, animator, false);
        fxView.setPlayerIdx(playerIdx);
        animator.addView(fxView);
        animator.setVinylViewIndex(childIndex(PLAYER_VIEW));
        animator.setIsInitialized(true);
        return mixer;
    }

    /**
     * Child of the animators showing the view, -1 when this layout has none (the mixer on tablet).
     */
    private int childIndex(int view) {
        if (view == PLAYER_VIEW || !isTablet) {
            return view;
        }
        return view == MIX_VIEW ? -1 : view - 1;
    }

    /**
     * Shows the view, or the player view again when it already shows. Returns false, changing
     * nothing, for a view this layout does not have.
     */
    public boolean toggleExclusiveView(int view) {
        int target = (view == currentIndex) ? PLAYER_VIEW : view;
        int child = childIndex(target);
        if (child < 0) {
            return false;
        }
        left.setDisplayedChild(child);
        right.setDisplayedChild(child);
        currentIndex = target;
        return true;
    }

    /**
     * Shows the view at once, without animation.
     */
    public void toggleViewWithNoAnimation(int view) {
        int child = childIndex(view);
        if (child < 0) {
            return;
        }
        left.setDisplayedChildWithoutAnimation(child);
        right.setDisplayedChildWithoutAnimation(child);
        currentIndex = view;
    }
}
