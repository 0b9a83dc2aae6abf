package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (an ad service): see README, "Stand-ins". There is no ad network to
 * start, so initializing does nothing.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
