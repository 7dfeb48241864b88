// Stand-in for the Google consent SDK's AdProvider; the stand-in service lists none.
package com.google.ads.consent;

public final class AdProvider {
    private AdProvider() {
    }
}
