// Stand-in for Google Mobile Ads' AdListener: ad events, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad loaded. */
    public void onAdLoaded() {
    }

    /** A full-screen ad was closed. */
    public void onAdClosed() {
    }

    /** No ad loaded; errorCode 3 means no ad to fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
