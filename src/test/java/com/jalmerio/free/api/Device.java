/*
 * Base for the screen tests. Before each test it sets the device id to device-1, makes bindService
 * of VpnStateService deliver the binder of a real service instance, and starts ApiServer on its
 * port; after each test it stops the server.
 */
package com.jalmerio.free.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;

import com.jalmerio.free.logic.VpnStateService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * The device's part and the outside world, for the start and the tests: a device id, the
 * system's binding of VpnStateService, and the stand-in API server at the app's setting.
 */
public abstract class Device {
    protected Application app;
    protected ApiServer server;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                Robolectric.setupService(VpnStateService.class).onBind(null));
        // A new server for each test, so it knows no account from an earlier test.
        server = new ApiServer(ApiServer.PORT);
    }

    @After
    public void stopDevice() {
        server.stop();
    }
}
