/*
 * A base for the screen tests. Before each test it resets the static state that would otherwise
 * carry over between tests in the same JVM. Its helpers drive the main looper through a first
 * start: startWelcome builds the welcome screen and openMainScreen goes on from it, while idleFor
 * moves the clock on.
 */
package com.jalmerio.free.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalmerio.free.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/**
 * Each test starts from a new install; API tasks run at once, so the main looper alone decides
 * what has happened.
 */
public abstract class ScreenTestBase extends Device {

    @Before
    public void newInstall() {
        Account.instance = null;
        ApiFragment.resetServerListTimer();
        MainActivity.serverListRequestMode = MainActivity.ServerListRequestMode.NORMAL;
        // AsyncTask work then runs on the thread that starts it, so a request is finished by the
        // time the start or click that began it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null prepare result means no VPN consent screen is needed, so none is started.
        ShadowVpnService.setPrepareResult(null);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WelcomeActivity startWelcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    /** The way a first start reaches the main screen: the account made, then Begin. */
    MainActivity openMainScreen() {
        WelcomeActivity welcome = startWelcome();
        // 4000 ms is the wait after which Begin is enabled, as the first welcome test checks.
        idleFor(4000);
        welcome.findViewById(R.id.buttonBegin).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
