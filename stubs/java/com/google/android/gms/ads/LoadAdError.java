package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): see README, "Stand-ins". An ad that could not be
 * loaded, with what the service answered.
 */
public final class LoadAdError extends AdError {

    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain, cause);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
