// Stand-in for the Google consent SDK's ConsentInformation:
// the user's choice is stored on the device and every update answers with it; there is no consent server.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ConsentInformation {
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("ConsentInformation", Context.MODE_PRIVATE);
    }

    /** The consent state of this device (kept in its preferences). */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers the listener, on the main thread, with the stored status. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /** Whether the user is in the EEA or the location is unknown; without a location service it is unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** The publisher's ad providers; the stand-in service knows none. */
    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("ConsentStatus", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        store.edit().putString("ConsentStatus", status.name()).apply();
    }
}
