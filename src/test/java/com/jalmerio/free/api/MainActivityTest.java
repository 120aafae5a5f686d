/*
 * Robolectric tests that drive MainActivity end to end against ApiServer. Each test opens the
 * screen, clicks views, lets simulated time pass with idleFor, and checks button texts, the error
 * panel and the VPN state, read through the same ApiFragment the activity uses. The timings follow
 * the screen's connect flow: 10000 ms before the tunnel is started, then 1000 ms for it to come up
 * or go down.
 */
package com.jalmerio.free.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.VpnStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestBase {
    private static final String SHOP = "details?id=com.vpnhub.vpnx.pro";

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static VpnStateService.State vpnState(MainActivity main) {
        // Null until VpnStateService is bound.
        return ApiFragment.getInstance(main).getVpnState();
    }

    static void click(MainActivity main, int id) {
        // performClick would run the listener of a disabled view too, so this keeps the test to
        // clicks a user could make.
        assertTrue(main.findViewById(id).isEnabled());
        main.findViewById(id).performClick();
        // Runs what the click posted without moving the clock.
        idleFor(0);
    }

    static String error(MainActivity main) {
        // Null while the error panel is hidden.
        return main.findViewById(R.id.ctl_error).getVisibility() == View.VISIBLE ? text(main, R.id.text_error) : null;
    }

    static void pickServer(MainActivity main, int position) {
        click(main, R.id.servers_list_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ApiServer's list has three servers.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // The position doubles as the row id.
        dialog.getListView().performItemClick(null, position, position);
        idleFor(0);
    }

    @Test
    public void startFetchesTheListAndShowsTheCurrentServer() {
        MainActivity main = openMainScreen();
        assertEquals(3, Account.getInstance().getServers().size());
        assertEquals("Germany, Frankfurt", text(main, R.id.servers_list_button));
        assertEquals("Connect", text(main, R.id.connect_button));
        assertTrue(main.findViewById(R.id.connect_button).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void connectWaitsForTheAdDelayThenConnects() {
        MainActivity main = openMainScreen();
        click(main, R.id.connect_button);
        assertEquals("Cancel", text(main, R.id.connect_button));
        assertFalse(main.findViewById(R.id.servers_list_button).isEnabled());
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));

        idleFor(10000);
        assertEquals(VpnStateService.State.CONNECTING, vpnState(main));
        assertEquals("Cancel", text(main, R.id.connect_button));
        idleFor(1000);
        assertEquals(VpnStateService.State.CONNECTED, vpnState(main));
        assertEquals("Disconnect", text(main, R.id.connect_button));
        assertEquals(main.getColor(R.color.button_text),
                ((TextView) main.findViewById(R.id.connect_button)).getCurrentTextColor());
    }

    @Test
    public void disconnectAndCancelGoBackToConnect() {
        MainActivity main = openMainScreen();
        click(main, R.id.connect_button);
        idleFor(11000);
        click(main, R.id.connect_button);
        assertEquals(VpnStateService.State.DISCONNECTING, vpnState(main));
        idleFor(1000);
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
        assertEquals("Connect", text(main, R.id.connect_button));

        click(main, R.id.connect_button);
        idleFor(10000);
        assertEquals(VpnStateService.State.CONNECTING, vpnState(main));
        click(main, R.id.connect_button);
        idleFor(1000);
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
        assertEquals("Connect", text(main, R.id.connect_button));

        // Cancel while still waiting for the ad
        click(main, R.id.connect_button);
        click(main, R.id.connect_button);
        assertEquals("Connect", text(main, R.id.connect_button));
        // Waiting the full 11000 ms shows the cancelled connect never started.
        idleFor(11000);
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
    }

    @Test
    public void listReplyWithLineBreaksIsRead() throws Exception {
        // No listener is needed, since only the parser is called.
        GetDataApiTask task = new GetDataApiTask(null);
        String server = "  <Server>\n   <ID>%d</ID>\n   <Address>%s.vpn</Address>\n   <Name>%s</Name>\n"
                + "   <Country>%s</Country>\n   <Protocols>1</Protocols>\n  </Server>\n";
        // The line breaks and spaces between elements become text nodes; the assertions show they
        // are skipped and not read as servers.
        task.parseResponseDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader("<Response>\n <Login>vpn1</Login>\n <Password>pw</Password>\n <Servers>\n"
                        + String.format(server, 1, "de", "Germany", "DE")
                        + String.format(server, 2, "nl", "Netherlands", "NL") + " </Servers>\n</Response>\n"))));
        assertEquals(2, task.servers.size());
        assertEquals("Netherlands", task.servers.get(1).name);
    }

    @Test
    public void pickingAnotherServerSavesItAndConnectsOrReconnects() {
        MainActivity main = openMainScreen();
        pickServer(main, 1);
        assertEquals(1, app.getSharedPreferences("account", 0).getInt("currentServer", -1));
        assertEquals("Netherlands, Amsterdam", text(main, R.id.servers_list_button));
        idleFor(1000);
        assertEquals("Cancel", text(main, R.id.connect_button));
        idleFor(10000);
        assertEquals(VpnStateService.State.CONNECTED, vpnState(main));

        pickServer(main, 2);
        assertEquals("USA, New York", text(main, R.id.servers_list_button));
        idleFor(1000);
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
        idleFor(4000 + 11000);
        assertEquals(VpnStateService.State.CONNECTED, vpnState(main));
        assertEquals("Disconnect", text(main, R.id.connect_button));
    }

    @Test
    public void errorReplyShowsTheErrorPanelAndCloseHidesIt() {
        startWelcome();
        // Three other devices fetch with the same account first
        for (String device : new String[]{"device-2", "device-3", "device-4"}) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
            // The list time is static in ApiFragment, so without this reset each new activity
            // would reuse the fresh list and not fetch.
            ApiFragment.resetServerListTimer();
            Robolectric.buildActivity(MainActivity.class).setup();
            idleFor(0);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ApiFragment.resetServerListTimer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        assertEquals("You can only connect\nfrom 3 different devices", error(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ctl_main).getVisibility());

        ((ViewGroup) main.findViewById(R.id.ctl_error)).getChildAt(1).performClick();
        // Clicking the panel's second child, its close button, hides the error and shows the main
        // panel again.
        assertNull(error(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctl_main).getVisibility());
    }

    @Test
    public void unknownAccountMakesANewOneAndFetchesAgain() throws Exception {
        startWelcome();
        // Kept to compare with the key made after the server is replaced.
        String accountKey = app.getSharedPreferences("account", 0).getString("accountKey", null);
        server.stop();
        // A new ApiServer knows no account, so the saved one is unknown to it.
        server = new ApiServer(ApiServer.PORT);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        // A different key shows a new account was made, and the list then arrives without an
        // error.
        assertNotEquals(accountKey, app.getSharedPreferences("account", 0).getString("accountKey", null));
        assertNull(error(main));
        assertEquals("Germany, Frankfurt", text(main, R.id.servers_list_button));
    }

    @Test
    public void offlineTapsShowTheNoNetworkPanel() {
        MainActivity main = openMainScreen();
        // With no active network, Utils.isOnline returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.connect_button);
        idleFor(500);
        assertEquals("No network connection", error(main));
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));

        // Closed first so the next assertion sees a panel raised by the server button.
        main.onClickCloseErrorButton(null);
        click(main, R.id.servers_list_button);
        idleFor(500);
        assertEquals("No network connection", error(main));
        // The server list dialog is not opened while offline.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void removeAdsOpensTheStoreOrTheWebPage() {
        MainActivity main = openMainScreen();
        // With no app resolving the store intent, the button opens the web page instead.
        main.findViewById(R.id.removeAds).performClick();
        assertEquals("http://play.google.com/store/apps/" + SHOP, shadowOf(app).getNextStartedActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + SHOP));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // Once an app resolves the market intent, the menu item opens it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_remove_ads, 0);
        assertEquals("market://" + SHOP, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutOpensTheAboutPage() {
        MainActivity main = openMainScreen();
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.url_about), browser.getDataString());
    }

    @Test
    public void startProfileIntentConnectsTheRunningScreen() {
        MainActivity main = openMainScreen();
        // The intent given to the running screen starts the same connect, 10000 ms plus 1000 ms.
        main.onNewIntent(new Intent(MainActivity.START_PROFILE));
        idleFor(10000);
        idleFor(1000);
        assertEquals(VpnStateService.State.CONNECTED, vpnState(main));
    }

    @Test
    public void tunnelFailureShowsTheVpnErrorPanel() {
        MainActivity main = openMainScreen();
        // Clears the protocols of the very Server object Account holds, so startVpn finds neither
        // IKEv2 nor PPTP.
        Account.getInstance().getCurrentServer().protocols.clear();
        click(main, R.id.connect_button);
        idleFor(10000);
        idleFor(1000);
        assertEquals("VPN Error", error(main));
        assertEquals(VpnStateService.ErrorState.NO_PROTOCOL, ApiFragment.getInstance(main).getVpnError());
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
        assertEquals("Connect", text(main, R.id.connect_button));
    }

    @Test
    public void deviceWithoutVpnShowsTheNotSupportedDialog() {
        MainActivity main = openMainScreen();
        // A non-null prepare result makes ApiFragment ask for consent. With checkActivities on,
        // starting an activity that nothing resolves throws ActivityNotFoundException, which shows
        // the dialog.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        shadowOf(app).checkActivities(true);
        click(main, R.id.connect_button);
        // The consent step comes after the 10000 ms wait.
        idleFor(10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.vpn_not_supported),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(VpnStateService.State.DISABLED, vpnState(main));
    }
}
