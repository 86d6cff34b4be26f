/*
 * Sizes and places the children of a two-deck screen by their index, not by the usual
 * relative-layout rules. onMeasure sizes the two player panels first, because the top bar, jog
 * zone, mixer space and bottom bar it then reads are children of the first panel; the remaining
 * widgets take their sizes from those measurements. It also hands button zones to the static
 * tutorial view on CrossDJActivity, which it looks up on first use. onLayout then centres most
 * widgets horizontally, stacking them down from the top and up from the bottom, and
 * CrossDJActivity.isLayoutTablet decides whether child 4 is a mixer or a vumeter.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.widgets.DynamicTutoView;

public class MainCrossDJLayout extends RelativeLayout {
	boolean isInTutoMode = true;
	/**
	 * Top bar height from the last measure pass, also handed to the tutorial view as the
	 * collection button zone.
	 */
	int mMeasuredTopBarHeight;
	/**
	 * Reused on every measure pass rather than allocated each time.
	 */
	private Rect zonePlay = new Rect();

	public MainCrossDJLayout(Context context) {
		super(context);
	}

	public MainCrossDJLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainCrossDJLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Halving by shift drops the odd pixel (1081 gives 540 per panel); onLayout stretches
		// panel B to the right edge, so that pixel goes to B.
		measurePlayerFragments(measuredTotalWidth >> 1, measuredTotalHeight); // No margin here so, just divide by two
		// Read only after the panels are measured: in panel A, child 0 is the top bar, child 1 the
		// jog zone and the last child the bottom bar.
		ViewGroup player = (ViewGroup) getChildAt(0);
		int numPlayerChildren = player.getChildCount();
		View topBarLayout = player.getChildAt(0);
		int measuredTopBarHeight = topBarLayout.getMeasuredHeight();
		mMeasuredTopBarHeight = measuredTopBarHeight;
		// Looked up once through this layout's descendants and then kept in the shared static
		// field.
		if (CrossDJActivity.tutoView == null)
			CrossDJActivity.tutoView = (DynamicTutoView) findViewById(R.id.dynamicTutoView);

		CrossDJActivity.tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);
		measureSyncMeterAndBeatmatcherLayout(measuredTotalWidth, measuredTopBarHeight); // whole width, top bar height

		int measuredButtonSwitchLayoutHeight = measureButtonSwitchLayoutAndGiveHeight();
		int measuredButtonViewMore = measureButtonViewMoreAndGiveHeight();
		// On tablets child 4 is the mixer, sized to the full width and to the height of the
		// placeholder space inside the player. On phones it is the vumeter, sized to what remains
		// of the jog zone below the switch layout and the view-more button.
		if (CrossDJActivity.isLayoutTablet) {
			View zoneMixer = player.findViewById(R.id.mixerSpaceInPlayer);
			int measuredZoneMixerHeight = zoneMixer.getMeasuredHeight();
			measureZoneMixer(measuredTotalWidth, measuredZoneMixerHeight);
		} else {
			View zoneJog = player.getChildAt(1);
			measureVumeter(zoneJog.getMeasuredHeight() - measuredButtonSwitchLayoutHeight - measuredButtonViewMore);
		}

		ViewGroup bottomBar = (ViewGroup) player.getChildAt(numPlayerChildren - 1);
		int measuredBottomBarHeight = bottomBar.getMeasuredHeight();
		View controlButton = bottomBar.getChildAt(2);
		View controlSyncButton = bottomBar.getChildAt(3);
		// The play button's margins are applied to both the play button and the sync button.
		MarginLayoutParams marginlp = (MarginLayoutParams) controlButton.getLayoutParams();
		int controlButtonWidth = controlButton.getMeasuredWidth() + marginlp.leftMargin + marginlp.rightMargin;
		int controlSyncWidth = controlSyncButton.getMeasuredWidth() + marginlp.leftMargin + marginlp.rightMargin;
		int totalControlBarWidth = (controlButtonWidth * 2) + controlSyncWidth;
		// The crossfader gets the width left between the two decks' control groups: with buttons
		// 100 wide and sync 80, one group is 280, so a width of 1000 leaves 1000 - 560 = 440.
		int supposedCrossFaderWidth = (measuredTotalWidth - (totalControlBarWidth * 2));
		measureCrossfader(supposedCrossFaderWidth, measuredBottomBarHeight); // space left between both control bars
		
		// play button zone, from the controlButton coordinates
		zonePlay.set(controlButtonWidth, measuredTotalHeight - measuredTopBarHeight, controlButtonWidth *2, measuredTotalHeight);
		CrossDJActivity.tutoView.setPlayBtnZone(zonePlay);

		measureViewMore(measuredTotalWidth, measuredTotalHeight); // total
		measureTutoView(measuredTotalWidth, measuredTotalHeight); // total
		setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
	}

	/**
	 * Also writes the sizes into each panel's layout params, so the params match the exact specs
	 * passed to measure.
	 */
	private void measurePlayerFragments(int measuredHalfWidth, int measuredTotalHeight) {
		for (int i = 0; i < 2; i++) {
			View child = getChildAt(i);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			lp.width = measuredHalfWidth;
			lp.height = measuredTotalHeight;

			child.measure(MeasureSpec.makeMeasureSpec(measuredHalfWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredTotalHeight, MeasureSpec.EXACTLY));
		}
	}

	private void measureSyncMeterAndBeatmatcherLayout(int measuredTotalWidth, int measuredHeight) {
		View child = getChildAt(2);
		child.measure(MeasureSpec.makeMeasureSpec(measuredTotalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * Assumes the layout params hold fixed pixel sizes, because they are passed straight in as
	 * EXACTLY sizes; the returned height leaves out margins.
	 */
	private int measureButtonSwitchLayoutAndGiveHeight() {
		View child = getChildAt(3);
		MarginLayoutParams marginLp = (MarginLayoutParams) child.getLayoutParams();
		child.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
		return marginLp.height;
	}

	private int measureButtonViewMoreAndGiveHeight() {
		View child = getChildAt(8);
		MarginLayoutParams marginLp = (MarginLayoutParams) child.getLayoutParams();
		child.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
		// Unlike the switch layout, the height returned here includes the vertical margins.
		return marginLp.height + marginLp.topMargin + marginLp.bottomMargin;
	}

	private void measureVumeter(int supposedHeight) {
		View vumeter = getChildAt(4);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vumeter.getLayoutParams();
		int measuredWidth = lp.width;
		// With 300 left over and 10 px margins top and bottom, the vumeter is measured 280 high.
		int measuredHeight = supposedHeight - lp.topMargin - lp.bottomMargin;

		vumeter.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	private void measureZoneMixer(int measuredTotalWidth, int measuredHeight) {
		View child = getChildAt(4);
		child.measure(MeasureSpec.makeMeasureSpec(measuredTotalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * Gets the crossfader's inner width but the full bottom-bar height, because it is called with
	 * the height before margins are subtracted.
	 */
	private void measureAutomixLabel(int supposedWidth, int supposedHeight) {
		View automixLabel = getChildAt(5);
		automixLabel.measure(MeasureSpec.makeMeasureSpec(supposedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(supposedHeight, MeasureSpec.EXACTLY));
	}

	private void measureCrossfader(int supposedWidth, int supposedHeight) {
		View crossfader = getChildAt(6);

		MarginLayoutParams marginlp = (MarginLayoutParams) crossfader.getLayoutParams();
		int measuredWidth = supposedWidth - marginlp.leftMargin - marginlp.rightMargin;
		int measuredHeight = supposedHeight - marginlp.topMargin - marginlp.bottomMargin;
		crossfader.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		measureAutomixLabel(measuredWidth, supposedHeight);
	}

	private void measureViewMore(int measuredWidth, int measuredHeight) {
		View child = getChildAt(7);
		child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	private void measureTutoView(int measuredTotalWidth, int measuredTotalHeight) {
		// The tutorial overlay is measured only when a tenth child is present.
		if (getChildCount() >= 10) {
			DynamicTutoView tutoView = (DynamicTutoView) getChildAt(9);
			tutoView.measure(MeasureSpec.makeMeasureSpec(measuredTotalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredTotalHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int totalWidth = getWidth();
		final int totalHeight = getHeight();
		// Grows downward from the top as widgets are stacked below the sync meter.
		int yOffset = 0;

		ViewGroup playerA = (ViewGroup) getChildAt(0);
		playerA.layout(0, 0, playerA.getMeasuredWidth(), playerA.getMeasuredHeight());

		View playerB = getChildAt(1);
		playerB.layout(playerA.getMeasuredWidth(), 0, getWidth(), playerB.getMeasuredHeight());

		View syncMeterAndBeatmatcher = getChildAt(2);
		syncMeterAndBeatmatcher.layout(0, 0, syncMeterAndBeatmatcher.getMeasuredWidth(), syncMeterAndBeatmatcher.getMeasuredHeight());
		yOffset += syncMeterAndBeatmatcher.getMeasuredHeight();
		View buttonSwitchLayout = getChildAt(3);
		int buttonSwitchLayoutWidth = buttonSwitchLayout.getMeasuredWidth();
		// Shift binds after subtraction, so this is (totalWidth - w) / 2 to (totalWidth + w) / 2:
		// a width of 1000 and w of 200 gives 400 to 600.
		buttonSwitchLayout.layout(totalWidth - buttonSwitchLayoutWidth >> 1, yOffset, totalWidth + buttonSwitchLayoutWidth >> 1, yOffset + buttonSwitchLayout.getMeasuredHeight());

		// Grows upward from the bottom edge and holds the space taken by the crossfader band and,
		// on tablets, the mixer.
		int offsetForMoreViewButton = 0;
		// Phones only: the vumeter sits below the switch layout, pushed down by its top margin.
		if (!CrossDJActivity.isLayoutTablet) {
			yOffset += buttonSwitchLayout.getMeasuredHeight();
			View vumeter = getChildAt(4);
			MarginLayoutParams marginlp = (MarginLayoutParams) vumeter.getLayoutParams();
			int vumeterWidth = vumeter.getMeasuredWidth();
			vumeter.layout(totalWidth - vumeterWidth >> 1, yOffset + marginlp.topMargin, totalWidth + vumeterWidth >> 1, yOffset + marginlp.topMargin + vumeter.getMeasuredHeight());
		}

		View automixLabel = getChildAt(5);
		// A GONE label is skipped; otherwise it is centred and sits on its bottom margin.
		if (automixLabel.getVisibility() != View.GONE) {
			int automixLabelWidth = automixLabel.getMeasuredWidth();
			int automixLabelHeight = automixLabel.getMeasuredHeight();
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) automixLabel.getLayoutParams();
			automixLabel.layout(totalWidth - automixLabelWidth  >> 1, totalHeight - automixLabelHeight - lp.bottomMargin, totalWidth + automixLabelWidth >> 1, totalHeight - lp.bottomMargin);
		}

		View crossfader = getChildAt(6);
		final int crossfaderHeight = crossfader.getMeasuredHeight();
		final int crossfaderWidth = crossfader.getMeasuredWidth();
		
		MarginLayoutParams lp = (MarginLayoutParams) crossfader.getLayoutParams();

		crossfader.layout(totalWidth - crossfaderWidth >> 1, totalHeight - crossfaderHeight - lp.bottomMargin, totalWidth + crossfaderWidth >> 1, totalHeight - lp.bottomMargin);

		// The crossfader band counts its height plus both vertical margins.
		offsetForMoreViewButton += crossfader.getHeight() + lp.topMargin + lp.bottomMargin;

		if (CrossDJActivity.isLayoutTablet) {
			// On tablets the mixer spans the full width directly above the crossfader band.
			View mixerView = getChildAt(4);
			mixerView.layout(0, totalHeight - offsetForMoreViewButton - mixerView.getMeasuredHeight(), totalWidth, totalHeight - offsetForMoreViewButton);
			offsetForMoreViewButton += mixerView.getMeasuredHeight();
		}

		View toggleMoreView = getChildAt(8);
		lp = (MarginLayoutParams) toggleMoreView.getLayoutParams();
		final int toggleMoreViewWidth = toggleMoreView.getMeasuredWidth();

		// The toggle button sits centred above the crossfader and, on tablets, the mixer.
		toggleMoreView.layout(totalWidth - toggleMoreViewWidth >> 1, totalHeight - toggleMoreView.getMeasuredHeight() - offsetForMoreViewButton - lp.bottomMargin, totalWidth + toggleMoreViewWidth >> 1, totalHeight - offsetForMoreViewButton - lp.bottomMargin);
		// The tutorial gets the button's centre point and half its width.
		CrossDJActivity.tutoView.setBtnToggleMoreZone(totalWidth >> 1, totalHeight - offsetForMoreViewButton - lp.bottomMargin - (toggleMoreView.getMeasuredHeight() >> 1), toggleMoreViewWidth >> 1);
		
		View moreView = getChildAt(7);
		// The more view and the tutorial overlay both cover the whole layout.
		moreView.layout(0, 0, totalWidth, totalHeight);
		DynamicTutoView dynamicTutoView;
		dynamicTutoView = (DynamicTutoView) getChildAt(9);
		dynamicTutoView.layout(0, 0, totalWidth, totalHeight);
	}

}
