// Stand-in for Google Mobile Ads' AdListener (obfuscated member names): ad events, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad loaded. */
    public void a() {
    }

    /** A full-screen ad was closed. */
    public void b() {
    }

    /** No ad loaded; errorCode 3 means no ad to fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
