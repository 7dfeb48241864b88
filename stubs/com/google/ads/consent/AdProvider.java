// Stand-in for the Google consent SDK's AdProvider: a provider's name; the stand-in service lists none.
package com.google.ads.consent;

public final class AdProvider {
    private final String name;

    private AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
