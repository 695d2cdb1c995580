// Stand-in for Google's ad service (Play services ads), which needs Play services and the ad network: it shows nothing and loads no ad.
package com.google.android.gms.ads;

/** Hears how an ad request ended; both methods do nothing unless overridden. */
public abstract class AdListener {

    /**
     * Play services' AdListener has more callbacks, such as onAdOpened and onAdClosed.
     */
    public void onAdLoaded() {
    }

    /** errorCode is one of the AdRequest.ERROR_CODE_* values. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
