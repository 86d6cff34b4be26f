package com.evlevan.crossdj;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that can be paged from outside (the collection's MIDI "change_tab").
 */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context) {
        super(context);
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One page left; false on the first page.
     */
    public boolean pageLeft() {
        int current = getCurrentItem();
        if (current <= 0)
            return false;
        setCurrentItem(current - 1, true);
        return true;
    }

    /**
     * One page right; false on the last page.
     */
    public boolean pageRight() {
        int current = getCurrentItem();
        if (getAdapter() == null || current >= getAdapter().getCount() - 1)
            return false;
        setCurrentItem(current + 1, true);
        return true;
    }
}
