/*
 * Stand-in for the Flamingo ads library (com.flamingo.support), which shows Facebook interstitials.
 * No ad is loaded or shown here: the close callback comes at once, so the caller goes on.
 */
package com.flamingo.support;

import android.app.Activity;

public class Flamingo {

    public static void loadFacebookInterstitialAd(Activity activity, String placementId, OnInterstitialAdClose listener) {
        listener.onInterstitialAdClose();
    }
}
