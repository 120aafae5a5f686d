// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request and
// its builder. There is no ad network to send it to.
package com.google.android.gms.ads;

public class AdRequest {
    /** The SDK's code for a request that found no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        /**
         * The device id is dropped here, unlike the SDK, which serves test ads to that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
