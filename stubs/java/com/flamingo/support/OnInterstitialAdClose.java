/*
 * Stand-in for the Flamingo ads library's interstitial listener (com.flamingo.support), which no
 * registry serves. See Flamingo.
 */
package com.flamingo.support;

public interface OnInterstitialAdClose {

    /**
     * The interstitial has been closed (or none was shown).
     */
    void onInterstitialAdClose();

    /**
     * An interstitial has been loaded and is about to show.
     */
    void onAdLoaded();
}
