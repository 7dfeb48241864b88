// Stand-in for Google Mobile Ads' AdRequest: a request that asks for nothing in particular.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The stand-in ad service never has an ad to fill. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
