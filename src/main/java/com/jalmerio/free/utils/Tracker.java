/*
 * Logs analytics events through Firebase Analytics, tagging each one with the screen tag given at
 * construction under the key "Activity". The overloads add a "which" value, an "ad" value, or
 * both.
 */
package com.jalmerio.free.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Tracker {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Sent with every event as the "Activity" parameter and set only in the constructor.
     */
    private String mActivityTag;

    public Tracker(Context context, String activityTag){
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mActivityTag = activityTag;
    }

    public void track(String event){
        // Exceptions from building the bundle or logging are caught and dropped, so a failed event
        // does not reach the caller.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Activity", mActivityTag);
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e){
        }

    }

    /**
     * Same as the single-argument form, plus param under the key "which".
     */
    public void track(String event, String param){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Activity", mActivityTag);
            bundle.putString("which", param);
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e){
        }

    }

    /**
     * Records an ad-related event, naming the ad under the key "ad".
     */
    public void trackAd(String event, String ad){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Activity", mActivityTag);
            bundle.putString("ad", ad);
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e){
        }

    }

    public void trackAd(String event, String ad, String param){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Activity", mActivityTag);
            bundle.putString("ad", ad);
            bundle.putString("which", param);
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e){
        }

    }

}
