// Stand-in for Google Mobile Ads' AdSize (obfuscated constant names).
package com.google.android.gms.ads;

public final class AdSize {
    /** The banner size the app asks for. */
    public static final AdSize g = new AdSize();

    private AdSize() {
    }
}
