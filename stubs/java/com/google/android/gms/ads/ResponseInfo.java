package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): see README, "Stand-ins". What the service
 * answered to an ad request: here the id of the response.
 */
public final class ResponseInfo {

    private final String responseId;

    /**
     * Google's ResponseInfo also offers getResponseId(); this stub has only toString.
     */
    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "ResponseInfo{responseId=" + responseId + "}";
    }
}
