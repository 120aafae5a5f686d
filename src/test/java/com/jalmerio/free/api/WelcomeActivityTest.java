/*
 * Drives the welcome screen from a new install, using ScreenTestBase. The tests check that the
 * account is made on the first start and that Begin waits for it. They check that a network or
 * server error shows a dialog whose buttons retry or leave, and that Terms and Begin start the
 * expected intents. Outcomes are read from the main looper, the started intents, the account
 * preferences and the latest alert dialog.
 */
package com.jalmerio.free.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.jalmerio.free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends ScreenTestBase {

    @Test
    public void firstStartMakesTheAccountThenEnablesBegin() {
        // Only create runs, since on a first start MainActivity is expected to finish there and
        // start WelcomeActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = startWelcome();
        Account acc = Account.getInstance();
        assertTrue(acc.hasAccount());
        // Mode 0 is MODE_PRIVATE; the account id must already be in the preferences when the
        // welcome screen is up.
        assertEquals(acc.getAccountId(), app.getSharedPreferences("account", 0).getString("accountId", null));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.progressBar).getVisibility());
        assertFalse(welcome.findViewById(R.id.buttonBegin).isEnabled());

        // Begin stays off at first even though the account already exists, so enabling it hangs on
        // this timed wait rather than on the account alone.
        idleFor(4000);
        assertTrue(welcome.findViewById(R.id.buttonBegin).isEnabled());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void takenLoginFallsBackToGetAccount() {
        startWelcome();
        String accountId = Account.getInstance().getAccountId();
        // The login is kept, the account is not (as after a restore onto another device)
        app.getSharedPreferences("account", 0).edit().remove("accountId").remove("accountKey").commit();
        // Without this, the second start would reuse the account still held in memory.
        Account.instance = null;

        startWelcome();
        assertTrue(Account.getInstance().hasAccount());
        // Getting the same id back shows the account was fetched for the kept login and not made
        // anew.
        assertEquals(accountId, Account.getInstance().getAccountId());
    }

    @Test
    public void offlineShowsTheErrorDialogAndRetryMakesTheAccount() {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The online network is kept here so that it can be restored before Retry.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        cm.setActiveNetworkInfo(null);

        WelcomeActivity welcome = startWelcome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message takes the form "ERROR: text (code)", with -1 for no network.
        assertEquals("ERROR: No network connection (-1)", shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.adViewTop).getVisibility());
        assertFalse(Account.getInstance().hasAccount());

        cm.setActiveNetworkInfo(online);
        idleFor(5000);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A zero wait runs only what is already due, such as the work posted by the Retry click.
        idleFor(0);
        assertTrue(Account.getInstance().hasAccount());
        idleFor(4000);
        assertTrue(welcome.findViewById(R.id.buttonBegin).isEnabled());
    }

    @Test
    public void errorReplyWithoutDescriptionStillShowsTheDialog() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is set.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // 8 is the byte length of "error|12", a reply with a code but no description field.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("error|12".getBytes());
            exchange.close();
        });
        bare.start();
        ApiTask.setBaseURL("http://localhost:" + bare.getAddress().getPort() + "/api");
        try {
            startWelcome();
        } finally {
            // Tasks run inline, so the request is done by the time startWelcome returns and the
            // server can be stopped before the dialog is checked.
            bare.stop(0);
        }
        // The reply carried no description, so the "Server error" text comes from the app.
        assertEquals("ERROR: Server error (12)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelOnTheErrorDialogGoesHome() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startWelcome();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        // Cancel is expected to start the home screen rather than just close the dialog.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        WelcomeActivity welcome = startWelcome();
        welcome.onClickTerms(null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(welcome.getString(R.string.terms_url), browser.getDataString());
    }

    @Test
    public void beginOpensTheMainScreen() {
        WelcomeActivity welcome = startWelcome();
        // Begin is enabled only after this wait, as the first test shows.
        idleFor(4000);
        welcome.findViewById(R.id.buttonBegin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
