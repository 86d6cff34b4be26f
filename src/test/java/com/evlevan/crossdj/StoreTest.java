/*
 * Tests of the store screen and the purchase rules, driven through the main screen. launchMain
 * starts the app through Host and records each controller, so tearDown can destroy them all.
 * openStore goes through the more panel to the store button, builds the store from the intent it
 * started, and waits for one list row per entry of InAppBillingManager.inAppInformation. An item
 * counts as owned once its SKU is in IabHelper.ownedForTests, which Host.start clears. Rows are
 * matched to SKUs by the key order of that map.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: the store and the purchase rules against the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class StoreTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private CrossDJActivity main;

    @After
    public void tearDown() {
        // Walks backwards so an activity is destroyed before the one that started it, e.g. the
        // store before the main screen.
        for (int i = controllers.size() - 1; i >= 0; i--)
            Host.finish(controllers.get(i));
    }

    /**
     * main always points at the newest main screen, which matters when a test relaunches after
     * finishing the previous one.
     */
    private void launchMain() {
        ActivityController<CrossDJActivity> c = Host.launchMain();
        controllers.add(c);
        main = c.get();
    }

    private CrossDJStore openStore() {
        main.findViewById(R.id.toggleMoreButton).performClick();
        main.findViewById(R.id.storeButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CrossDJStore.class.getName(), started.getComponent().getClassName());
        ActivityController<CrossDJStore> c = Robolectric.buildActivity(CrossDJStore.class, started).setup();
        controllers.add(c);
        // The list may fill after setup, so this idles until the row count matches the map size;
        // Host.waitFor fails after ten seconds.
        Host.waitFor(() -> list(c.get()).getCount() == InAppBillingManager.inAppInformation.size());
        return c.get();
    }

    private static ListView list(CrossDJStore store) {
        return store.findViewById(android.R.id.list);
    }

    private static View row(CrossDJStore store, int position) {
        return Host.row(list(store), position);
    }

    /**
     * Index of the SKU in the map's key order, which the list is expected to follow; -1 for an
     * unknown SKU.
     */
    private static int position(String sku) {
        return new ArrayList<>(InAppBillingManager.inAppInformation.keySet()).indexOf(sku);
    }

    /**
     * Drawables are compared by the resource id they were inflated from.
     */
    private static int createdFrom(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private void tap(CrossDJStore store, String sku) {
        // The position doubles as the item id.
        list(store).performItemClick(row(store, position(sku)), position(sku), position(sku));
        // Runs what the click posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deck panel's sampler lock, shown while the sampler pack is not bought.
     */
    private View samplerLock(int deck) {
        return main.findViewById(deck == 0 ? R.id.playerarea1 : R.id.playerarea2).findViewById(R.id.samplerNotPurchasedLayout);
    }

    @Test
    public void listsEveryItemWithItsPrice() {
        launchMain();
        CrossDJStore store = openStore();
        int i = 0;
        for (InAppDesc item : InAppBillingManager.inAppInformation.values()) {
            View row = row(store, i);
            assertEquals(store.getString(item.getInAppTitleResourceId()),
                    ((TextView) row.findViewById(R.id.InAppTitleTextView)).getText().toString());
            assertEquals(R.drawable.btn_store_price_bg, createdFrom(row.findViewById(R.id.InAppPriceTextView)));
            // The row's own background comes from the item's resource.
            assertEquals(item.getInAppBackgroundResourceId(), createdFrom(row));
            assertTrue(list(store).getAdapter().isEnabled(i++));
        }
    }

    @Test
    public void aBoughtItemOpensOnlyOnceOwned() {
        launchMain();
        CrossDJStore store = openStore();
        int sampler = position("sampler");
        tap(store, "sampler");
        assertFalse(InAppBillingManager.isPackPurchased("sampler"));
        assertEquals(View.VISIBLE, samplerLock(0).getVisibility());

        // The owned set is read on the next tap, so the second tap takes the already-owned path.
        IabHelper.ownedForTests.add("sampler");
        tap(store, "sampler");
        assertEquals("You already have purchased this item.", ShadowToast.getTextOfLatestToast());
        TextView price = row(store, sampler).findViewById(R.id.InAppPriceTextView);
        assertEquals("", price.getText().toString());
        assertEquals(R.drawable.inapp_owned_btn, createdFrom(price));
        assertFalse(list(store).getAdapter().isEnabled(sampler));
        assertEquals(View.GONE, samplerLock(0).getVisibility());
        assertEquals(View.GONE, samplerLock(1).getVisibility());
        // Owning one pack must not open another.
        assertFalse(InAppBillingManager.isPackPurchased("key_lock"));
    }

    /**
     * Only a showing dialog that holds buyInAppBtn counts; null when none.
     */
    private Dialog commercialPopup() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.buyInAppBtn) != null)
                return d;
        return null;
    }

    @Test
    public void fullFeaturesOpensEveryPack() {
        launchMain();
        commercialPopup().findViewById(R.id.buyInAppBtn).performClick();
        for (String sku : InAppBillingManager.inAppInformation.keySet())
            assertFalse(sku, InAppBillingManager.isPackPurchased(sku));
        // Removing the controller keeps tearDown from destroying it a second time.
        Host.finish(controllers.remove(0));

        launchMain();
        IabHelper.ownedForTests.add("full_features");
        commercialPopup().findViewById(R.id.buyInAppBtn).performClick();
        assertEquals("Value pack is already purchased, no need to purchase this in-app", ShadowToast.getTextOfLatestToast());
        for (String sku : InAppBillingManager.inAppInformation.keySet())
            assertTrue(sku, InAppBillingManager.isPackPurchased(sku));
        assertEquals(View.GONE, samplerLock(0).getVisibility());
        // This preference is what keeps the popup away on the next launch, since Host.start resets
        // ownership but not preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_popup", true));
        Host.finish(controllers.remove(0));

        launchMain();
        assertNull(commercialPopup());
    }
}
