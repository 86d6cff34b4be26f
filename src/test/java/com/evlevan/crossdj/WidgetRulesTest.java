package com.evlevan.crossdj;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.GridPadLayout;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evlevan.crossdj.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens' custom widgets rest on, each driven by touches or layout in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class WidgetRulesTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Host.finish(controller);
    }

    @Test
    public void buttonSizeChangeCallsItsListenerBeforeAndAfterTheTextFitsTheNewSize() {
        CrossButton button = new CrossButton(activity);
        button.setTextToDisplay("CUE");
        CrossButton.OnButtonSizeChangedListener listener = new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                events.add("will " + w + "x" + h + " from " + oldw + "x" + oldh + " text " + (int) button.getTextPainter().getTextSize());
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                events.add("has " + w + "x" + h + " from " + oldw + "x" + oldh + " text " + (int) button.getTextPainter().getTextSize());
            }
        };
        button.setOnButtonSizeChangedListener(listener);
        button.layout(0, 0, 400, 40);
        button.layout(0, 0, 400, 80);
        assertEquals(Arrays.asList("will 400x40 from 0x0 text 14", "has 400x40 from 0x0 text 16",
                "will 400x80 from 400x40 text 16", "has 400x80 from 400x40 text 32"), events);

        // A listener set once the button has a size hears of it at once.
        events.clear();
        button.setOnButtonSizeChangedListener(listener);
        assertEquals(Arrays.asList("will 400x80 from 400x80 text 32", "has 400x80 from 400x80 text 32"), events);
    }

    @Test
    public void gridPadLayoutGivesATouchToThePadUnderItWithItsIndex() {
        // The sampler's grid: 2 rows of 3 pads, 4 px apart at this density; cells of 100 x 100 here.
        GridPadLayout grid = (GridPadLayout) LayoutInflater.from(activity).inflate(R.layout.sampler_view, null)
                .findViewById(R.id.samplerGridPad);
        grid.setOnPadEventListener(new GridPadLayout.OnPadEventListener() {
            @Override
            public void onPadClick(View v, int padIdx) {
                events.add("click " + padIdx);
            }

            @Override
            public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
                events.add("touch " + padIdx + " " + event.getActionMasked());
                return false;
            }

            @Override
            public boolean onPadDragEvent(View v, int padIdx, DragEvent event) {
                return false;
            }
        });
        ((ViewGroup) grid.getParent()).removeView(grid);
        activity.setContentView(grid, new ViewGroup.LayoutParams(308, 204));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getChildCount());

        float[][] points = {{150, 150}, {305, 5}, {5, 200}, {102, 50}};
        for (float[] p : points) {
            touch(grid, MotionEvent.ACTION_DOWN, p[0], p[1]);
            touch(grid, MotionEvent.ACTION_UP, p[0], p[1]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last touch falls in the spacing between pads 0 and 1: no pad gets it.
        assertEquals(Arrays.asList("touch 4 0", "touch 4 1", "click 4", "touch 2 0", "touch 2 1", "click 2",
                "touch 3 0", "touch 3 1", "click 3"), events);
    }

    @Test
    public void jogWheelLaidOutAtZeroSize() {
        JogWheel jog = new JogWheel(activity);
        jog.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        jog.layout(0, 0, jog.getMeasuredWidth(), jog.getMeasuredHeight());
        assertEquals(0, jog.getWidth());
    }

    @Test
    public void syncLayoutKeepsItsPaddingAndTheMeterTellsItsSize() {
        SyncAndBeatMatcherLayout layout = new SyncAndBeatMatcherLayout(activity);
        SyncMeter meter = new SyncMeter(activity);
        View beatMatcher = new View(activity);
        layout.addView(meter, new ViewGroup.MarginLayoutParams(0, 0));
        layout.addView(beatMatcher, new ViewGroup.MarginLayoutParams(0, 0));
        meter.setOnSyncMeterSizeChangeListener(size -> events.add("size " + size));
        layout.setPadding(10, 20, 30, 40);
        layout.shouldShowBeatmatcher(true);
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 200);
        // Inner 260 x 140: a 66 px meter centred below its 2 px margin, the beat matcher in the lower half.
        assertEquals(Arrays.asList(107, 22, 10, 90, 160),
                Arrays.asList(meter.getLeft(), meter.getTop(), beatMatcher.getLeft(), beatMatcher.getTop(), beatMatcher.getBottom()));
        assertEquals(Arrays.asList("size 66"), events);
    }

    @Test
    public void viewPagerPagesOneStepAndStopsAtTheEnds() {
        CrossViewPager pager = new CrossViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pager.pageLeft());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pager.pageRight());
        assertTrue(pager.pageRight());
        assertEquals(2, pager.getCurrentItem());
        assertFalse(pager.pageRight());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pager.pageLeft());
        assertEquals(1, pager.getCurrentItem());
    }
}
