package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Mobile Ads (an ad service, here its Ad Manager banner view): see README,
 * "Stand-ins". No ad network is asked: loading shows a plain grey box of the ad's size and tells
 * the listener, on the main thread, that the ad loaded.
 */
public final class AdManagerAdView extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = Color.rgb(0xC8, 0xC8, 0xC8);

    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    /** The first size is the one the box is drawn in. */
    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes != null ? sizes.clone() : new AdSize[0];
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request and ad unit id are ignored and onAdFailedToLoad never happens; Google's view
     * sends the request to the ad network and can report failure.
     */
    public void loadAd(AdManagerAdRequest request) {
        setBackgroundColor(PLACEHOLDER_COLOR);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize size = getAdSize();
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(size.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(size.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
