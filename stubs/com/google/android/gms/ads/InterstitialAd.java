// Stand-in for the Google Mobile Ads SDK (legacy interstitial API), which is not served: nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ads are served here, so the ad never becomes loaded. */
    public void loadAd(AdRequest request) {
    }

    /**
     * This is always false here, while the SDK returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /** As in the SDK, showing an ad that has not loaded does nothing. */
    public void show() {
    }
}
