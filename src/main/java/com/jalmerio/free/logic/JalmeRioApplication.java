/*
 * Keeps the running Application in a static field so code with no Context of its own can reach it;
 * getContext returns null before onCreate has run.
 */
package com.jalmerio.free.logic;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalmerio.free.R;
import com.jalmerio.free.api.ApiTask;
import com.jalmerio.free.vpn.LocalCertificateKeyStoreProvider;

import java.security.Security;

public class JalmeRioApplication extends Application {
    private static JalmeRioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The API server address is a setting; its default names the stand-in server of stubs/
        ApiTask.setBaseURL(getString(R.string.api_url));
    }

    public static Context getContext() {
        return instance;
    }

    public static String getVersion() {
        try {
            // Returns an empty string when the package lookup fails.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Registers the VPN engine's local-certificate KeyStore provider, once.
     */
    public static void initLocalCertificateKeyStoreProvider() {
        // Checked by name so repeated calls add the provider only once.
        if (Security.getProvider(LocalCertificateKeyStoreProvider.NAME) == null) {
            Security.addProvider(new LocalCertificateKeyStoreProvider());
        }
    }
}
