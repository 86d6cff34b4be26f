/*
 * Stacks two children vertically: child 0, a SyncMeter kept square, and child 1, a beat matcher
 * panel below it. With the beat matcher shown, the meter takes half the padded height and the
 * panel the other half; otherwise the meter fills the whole padded height. shouldShowBeatmatcher
 * switches the mode by rewriting the meter's margins, toggling the panel's visibility, passing the
 * mode to the meter, fading both in and requesting layout, after which onMeasure and onLayout read
 * the new flag and margins. Both children must exist and carry MarginLayoutParams, since indexes 0
 * and 1 are read and cast without checks.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lordelia.djvirtual.R;

public class SyncAndBeatMatcherLayout extends ViewGroup {

	Animation transitionAnimationBeatMatcher = null;
	Animation transitionAnimationSync = null;
	/**
	 * Read by onMeasure to size the meter; only shouldShowBeatmatcher changes it.
	 */
	boolean shouldShowBeatMatcher = false;

	public SyncAndBeatMatcherLayout(Context context) {
		this(context, null);
	}

	public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Two separate Animation instances from one resource, so each child's animation can be
		// cancelled and restarted on its own.
		transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		View syncMeterLayout = getChildAt(0);
		MarginLayoutParams lp = (MarginLayoutParams) syncMeterLayout.getLayoutParams();
		// Shifting right by one halves the padded height; e.g. height 200 with padding 10+10 gives
		// 90, then 86 with 2+2 margins, while the other branch gives 200-20-10 = 170 with 5+5
		// margins.
		int estimatedCircleSize = (heightSize - paddingTop - paddingBottom) >> 1;
		if (shouldShowBeatMatcher) {
			estimatedCircleSize -= lp.bottomMargin + lp.topMargin;
		}
		else {
			estimatedCircleSize = heightSize - paddingTop - paddingBottom - lp.bottomMargin - lp.topMargin;
		}
		// Both dimensions get the same exact size, so the meter is square.
		syncMeterLayout.measure(MeasureSpec.makeMeasureSpec(estimatedCircleSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(estimatedCircleSize, MeasureSpec.EXACTLY));


		View beatMatcherLayout = getChildAt(1);
		lp = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();
		// The panel is always measured to half the padded height minus its vertical margins, even
		// while GONE, and to the full width inside padding and its horizontal margins.
		int maxHeightForBeatmatcher = ((heightSize - paddingTop - paddingBottom) >> 1) - lp.bottomMargin - lp.topMargin;
		beatMatcherLayout.measure(
				MeasureSpec.makeMeasureSpec(widthSize - paddingLeft - paddingRight - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(maxHeightForBeatmatcher, MeasureSpec.EXACTLY));

		// Reports the spec sizes whatever the spec modes are.
		setMeasuredDimension(widthSize, heightSize);
	}

	public void shouldShowBeatmatcher(boolean shouldShowBeatMatcher) {

		this.shouldShowBeatMatcher = shouldShowBeatMatcher;
		// Child 0 must be a SyncMeter, otherwise this cast throws.
		SyncMeter syncMeterLayout = (SyncMeter) getChildAt(0);
		View beatMatcherLayout = getChildAt(1);


		MarginLayoutParams	lp = (MarginLayoutParams) syncMeterLayout.getLayoutParams();
		// Margins become 2 dp in beat-matcher mode and 5 dp otherwise, truncated to whole pixels;
		// density 1.5 gives 3 and 7 px.
		float dp = getResources().getDisplayMetrics().density;
		transitionAnimationBeatMatcher.cancel();
		if (shouldShowBeatMatcher) {
			lp.topMargin = (int) (2 * dp);
			lp.bottomMargin = (int) (2 * dp);
			lp.leftMargin = (int) (2 * dp);
			lp.rightMargin = (int) (2 * dp);
			beatMatcherLayout.setVisibility(VISIBLE);
			beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
		}
		else {
			lp.topMargin = (int) (5 * dp);
			lp.bottomMargin = (int) (5 * dp);
			lp.leftMargin = (int) (5 * dp);
			lp.rightMargin = (int) (5 * dp);
			beatMatcherLayout.setVisibility(GONE);
		}

		// The meter applies its stroke widths in onSizeChanged, which runs once the layout
		// requested below gives it a different size.
		syncMeterLayout.setSyncMeterForBeatMatcher(shouldShowBeatMatcher);

		transitionAnimationSync.cancel();
		syncMeterLayout.startAnimation(transitionAnimationSync);

		// Margins and the flag changed, so the children must be measured and placed again.
		requestLayout();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Gives inflated children margin params, which onMeasure and onLayout cast to.
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		View child = getChildAt(0);
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int measuredChildHeight = child.getMeasuredHeight();

		// The sync meter is a square centered horizontally within the padding
		int usableWidth = (r-l) - getPaddingLeft() - getPaddingRight();
		// Centres the square horizontally; e.g. usable width 300 and side 86 give left padding+107
		// and right padding+193; only the top margin is applied.
		int childL = getPaddingLeft() + ((usableWidth - measuredChildHeight) >> 1);
		int childT = getPaddingTop() + lp.topMargin;
		int childR = getPaddingLeft() + ((usableWidth + measuredChildHeight) >> 1);
		int childB = childT + measuredChildHeight;

		child.layout(childL,
				childT,
				childR,
				childB);

		// Bottom of the meter's margin box; the panel is placed below this offset.
		int offsetSyncMeter = getPaddingTop() + lp.topMargin + measuredChildHeight + lp.bottomMargin;

		child = getChildAt(1);
		lp = (MarginLayoutParams) child.getLayoutParams();
		measuredChildHeight = child.getMeasuredHeight();
		int measuredChildWidth = child.getMeasuredWidth();

		childL = getPaddingLeft() + lp.leftMargin;
		childT = lp.topMargin + offsetSyncMeter;
		childR = getPaddingLeft() + lp.leftMargin + measuredChildWidth;
		childB = lp.topMargin + measuredChildHeight + offsetSyncMeter ;

		child.layout(childL,
				childT,
				childR,
				childB);
	}
}
