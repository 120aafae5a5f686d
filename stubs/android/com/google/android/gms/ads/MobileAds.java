// Stand-in for the Google Mobile Ads SDK (not served by any registry here): there is no ad
// network to set up, so initialize only logs the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "stand-in initialized for " + appId);
    }
}
