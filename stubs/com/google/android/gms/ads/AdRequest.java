// Stand-in for Google's ad service (Play services ads), which needs Play services and the ad network: it shows nothing and loads no ad.
package com.google.android.gms.ads;

/** An ad request; this stand-in's requests carry no targeting. */
public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
