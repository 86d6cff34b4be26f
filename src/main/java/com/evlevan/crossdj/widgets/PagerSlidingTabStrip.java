/*
 * Builds one TextView tab per adapter page inside a LinearLayout that the scroll view hosts. An
 * inner listener keeps currentPosition and currentOffset in step with the pager. onDraw reads that
 * pair to place the indicator between two tabs, while the scroll position follows the drag. The
 * tabs are built only inside setViewPager, so the pager should already have its adapter when it is
 * passed in. The listener given to setOnPageChangeListener gets each pager event after the strip
 * has handled it.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager, titled by the adapter's getPageTitle. An indicator under the tabs
 * follows the pages as they scroll; a tap selects the page. The page change listener given here
 * gets the pager's events.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds the tabs in adapter order, so a child's index equals its page position; drawing,
     * scrolling and selection all rely on that.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Converted from dp once: a 3 dp indicator, 24 dp of side padding per tab, and a 52 dp left
     * margin kept when scrolling to a tab.
     */
    private final int indicatorHeight, tabPadding, scrollOffset;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegateListener;
    /**
     * The page whose tab the indicator starts on, and the fraction (0 to 1) of the way towards the
     * next tab, as reported by onPageScrolled.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = getResources().getDisplayMetrics().density;
        indicatorPaint.setColor(0xFF666666);
        indicatorHeight = (int) (3 * dp);
        tabPadding = (int) (24 * dp);
        scrollOffset = (int) (52 * dp);
        // fillViewport stretches the tabs to the strip's width when they are narrower than it.
        // setWillNotDraw(false) is needed, or onDraw, and with it the indicator, would be skipped.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The strip's own listener is added to the pager; outside callers get the events through
        // delegateListener.
        pager.addOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegateListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Without an adapter the strip stays empty and the position fields keep their old values.
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title becomes an empty string, so the tab still takes its padded width.
            tab.setText(title == null ? "" : title);
            tab.setAllCaps(true);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(0xFFFFFFFF);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Starts the indicator on the pager's current page with no offset, and selects that tab.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        updateSelectedTab(currentPosition);
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            tabsContainer.getChildAt(i).setSelected(i == position);
    }

    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null)
            return;
        int x = tab.getLeft() + offset;
        // Except at the very start (page 0, no offset), the tab is placed scrollOffset pixels from
        // the left edge so the previous tab stays partly visible. For example, a tab at 400 px
        // with 52 dp at density 2 scrolls to 296; scrollTo clamps the value to the scroll range.
        if (position > 0 || offset > 0)
            x -= scrollOffset;
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        View current = tabsContainer.getChildAt(currentPosition);
        if (current != null) {
            float left = current.getLeft(), right = current.getRight();
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // Moves both edges linearly towards the next tab: an offset of 0.25 from a tab at
            // 0-200 towards one at 200-350 gives 50-237.5.
            if (currentOffset > 0f && next != null) {
                left += currentOffset * (next.getLeft() - left);
                right += currentOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, h - indicatorHeight, right, h, indicatorPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null)
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            invalidate();
            if (delegateListener != null)
                delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once the pager settles, the strip snaps to the final page's tab, clearing any
            // part-tab offset left by the last scroll event.
            if (state == ViewPager.SCROLL_STATE_IDLE)
                scrollToChild(pager.getCurrentItem(), 0);
            if (delegateListener != null)
                delegateListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            // The selected tab changes only here and in the rebuild; during a drag the indicator
            // moves, but the selection stays until the pager reports a new page.
            updateSelectedTab(position);
            if (delegateListener != null)
                delegateListener.onPageSelected(position);
        }
    }
}
