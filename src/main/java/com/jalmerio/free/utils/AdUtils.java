/*
 * Builds the ad request used to load ads, with one device registered to receive test ads.
 */
package com.jalmerio.free.utils;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;

public class AdUtils {

    @NonNull
    public static AdRequest getAdRequest(){
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")  // Test device ID
                .build();
    }
}
