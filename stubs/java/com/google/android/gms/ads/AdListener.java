/*
 * Only two callbacks; Google's AdListener also has onAdClicked, onAdClosed, onAdImpression and
 * onAdOpened.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): see README, "Stand-ins". Told how loading an ad
 * went.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
