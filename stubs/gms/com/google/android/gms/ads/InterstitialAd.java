/*
 * Stand-in for the Google Mobile Ads interstitial, which cannot be had here: loading marks it
 * loaded and tells the listener at once, and showing it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Calls onAdLoaded before returning, with nothing fetched. The Google Mobile Ads interstitial
     * calls it later, only after a network load succeeds.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
