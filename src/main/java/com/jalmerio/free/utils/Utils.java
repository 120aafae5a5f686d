/*
 * Static helpers: a network check through the application context and hex encoding of bytes.
 */
package com.jalmerio.free.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalmerio.free.logic.JalmeRioApplication;

public class Utils {

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) JalmeRioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return network != null && network.isConnected();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lowercase digits, with a negative byte taken as unsigned: {10,
            // -1} gives "0aff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
