/*
 * Runs the main screen. A user without an account is sent to the welcome screen; everyone else
 * gets a connect button and a server-list button driven by state read from ApiFragment. Button
 * taps set serverListRequestMode and ask ApiFragment to check the server list, and onGetData later
 * sends the result to the server dialog, a connect, or a plain UI refresh. A connect goes through
 * an interstitial ad: startVpnConnect sets connectRequested, and the VPN connect is then issued
 * from an ad callback or from a task delayed by 10 seconds. updateStateUi turns service, list and
 * VPN state into button text, enablement and progress bar visibility.
 */
package com.jalmerio.free.api;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jalmerio.free.R;
import com.jalmerio.free.logic.VpnStateService;
import com.jalmerio.free.utils.AdUtils;
import com.jalmerio.free.utils.Tracker;
import com.jalmerio.free.utils.Utils;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements ApiFragment.ApiFragmentListener, GetAccountApiTask.GetAccountListener {

    /**
     * An intent carrying this action, delivered to an existing instance through onNewIntent,
     * starts the connect flow.
     */
    public static final String START_PROFILE = "com.jalmerio.action.START_PROFILE";

    private static final String TAG = "Main";
    private static final String TAG_DIALOG = "Main-dialog";
    private static final String TAG_EVENT = "Main-event";
    // BYOD: Bring Your Own Device
    public static final boolean USE_BYOD = true;
    // What the server list is requested for
    enum ServerListRequestMode {
        /**
         * NORMAL only refreshes the UI when the list arrives, LIST opens the server dialog, and
         * CONNECT starts a connect; onGetData resets the mode to NORMAL after acting on it.
         */
        NORMAL,
        LIST,
        CONNECT
    }
    // A request to fetch server list mode
    static ServerListRequestMode serverListRequestMode = ServerListRequestMode.NORMAL;
    // Is true when 'Connect' was pressed and ad wasn't yet loaded
    private boolean connectRequested = false;
    /**
     * Kept as a field so the cancel branch of onClickConnectButton can drop the delayed connect
     * posted by startVpnConnect; removeCallbacksAndMessages(null) clears everything posted to this
     * handler.
     */
    private final Handler mConnectHandler = new Handler();
    // Is true when vpn is reconnecting
    boolean isInReconnect = false;
    // Is true when server list dialog is about to show
    boolean isServerListDialogRequested = false;
    /**
     * Obtained through ApiFragment.getInstance and looked up again where it may still be null;
     * updateStateUi retries until it is available.
     */
    private ApiFragment mApi;
    /**
     * Holds the account-creation task started in onGetDataError; both account callbacks set it
     * back to null.
     */
    private ApiTask mCurrentTask;
    /**
     * Ads
     */
    AdView mBanner;

    /**
     * Created once in createInterstitial and reloaded by updateStateUi whenever the VPN is
     * disabled and no ad is loaded.
     */
    InterstitialAd mInterstitialAd;

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        // requestWindowFeature has to be called before setContentView, so it runs ahead of
        // super.onCreate and the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mTracker = new Tracker(this, TAG);
        mTracker.track("create");

        Account acc = Account.getInstance();
        // Without an account the activity finishes at once. The return skips the toolbar, ads and
        // listeners, so mBanner stays null, which is why onPause, onResume and onDestroy check it.
        if (!acc.hasAccount()) {
            // Launch first start activity
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar myToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Get api fragment
        if (mApi == null) {
            mApi = ApiFragment.getInstance(this);
        }

        // Starts with the main panel visible and the error panel hidden.
        setError(null);

        checkServerList();

        // The ads SDK is initialized before the interstitial is created and before the banner
        // requests its first ad.
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));

        createInterstitial();

        // Banner
        mBanner = findViewById(R.id.adView);
        // A banner failure is swallowed so the rest of the screen still comes up.
        try {
            mBanner.loadAd(AdUtils.getAdRequest());
        } catch (Exception e) {
            // Ignore ad load failures
        }

        // Remove-ads link
        TextView removeAds = findViewById(R.id.removeAds);
        // OR-ing in the underline flag keeps the paint flags the view already has.
        removeAds.setPaintFlags(removeAds.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        removeAds.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mTracker.track("buy", "menu");
                goToShop();
            }
        });
    }

    public void onClickRemoveAds(MenuItem item){
        // Tracked with the label "link", while the text link set up in onCreate tracks the same
        // action as "menu".
        mTracker.track("buy", "link");
        goToShop();
    }

    public void goToShop(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.vpnhub.vpnx.pro"));
        PackageManager pm = getApplicationContext().getPackageManager();
        // resolveActivity returns null when no installed app handles the market: scheme; the else
        // branch then opens the same listing as an http page.
        ComponentName cn = intent.resolveActivity(pm);
        if (cn != null){
            startActivity(intent);
        }
        else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.vpnhub.vpnx.pro"));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG_EVENT, "onStart");
        super.onStart();

        // Runs each time the screen becomes visible, so the server list is checked again on every
        // return. It only does so with an account, since onCreate may already have finished the
        // activity.
        if (mApi == null) {
            mApi = ApiFragment.getInstance(this);
        }

        Account acc = Account.getInstance();
        if (acc.hasAccount()) {
            checkServerList();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG_EVENT, "onPause");
        if (mBanner != null) mBanner.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG_EVENT, "onResume");

        // Recreated here if it is missing, so the tracking calls in click handlers have a tracker.
        if (mTracker == null) {
            mTracker = new Tracker(this, TAG);
        }

        super.onResume();
        if (mBanner != null) mBanner.resume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_EVENT, "onDestroy");
        if (mBanner != null) mBanner.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (START_PROFILE.equals(intent.getAction())) {
            startVpnConnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_about:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_about)));
                startActivity(browserIntent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void checkServerList() {
        // When ApiFragment.checkServerList returns true, the progress bar is shown and the connect
        // button greyed out; on false nothing changes here.
        if (mApi.checkServerList()) {
            showProgressBar();
        }
    }

    /**
     * A null message shows the main panel; any other message fills the error text and shows the
     * error panel instead. INVISIBLE rather than GONE keeps both panels' space in the layout.
     */
    private void setError(String msg) {
        View ctlError = findViewById(R.id.ctl_error);
        View ctlMain = findViewById(R.id.ctl_main);

        if (msg == null) {
            ctlError.setVisibility(View.INVISIBLE);
            ctlMain.setVisibility(View.VISIBLE);
        } else {
            TextView error = findViewById(R.id.text_error);
            error.setText(msg);
            ctlError.setVisibility(View.VISIBLE);
            ctlMain.setVisibility(View.INVISIBLE);
        }
    }

    // Return true if offline
    private boolean checkOffline() {
        // Returns true at once so callers can abort, but the error only appears after 500 ms.
        // Meanwhile the progress bar runs, and updateStateUi then restores the buttons.
        if (!Utils.isOnline()) {
            showProgressBar();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                public void run(){
                    setError(getString(R.string.error_no_network));
                    updateStateUi();
                }
            }, 500);

            mTracker.track("offline");
            return true;
        } else {
            return false;
        }
    }

    private void updateStateUi() {
        Log.d(TAG, "updateStateUi");

        // Until the fragment exists, this method reposts itself every 500 ms and renders nothing.
        if (mApi == null) {
            mApi = ApiFragment.getInstance(this);
            if (mApi == null) {
                // Api fragment not available yet
                // Try again
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updateStateUi();
                    }
                }, 500);

                return;
            }
        }

        ApiFragment.ServerListState serverListState = mApi.getServerListState();
        VpnStateService.State vpnState = mApi.getVpnState();
        boolean serviceConnected = mApi.isVpnServiceConnected();
        boolean showProgress = false;
        boolean buttonEnabledList = true;
        boolean buttonEnabled;
        // -1 means leave the connect button's text or background as it is.
        int resTitle = -1;
        int resBackground = -1;

        // The branches are checked in order and the first match wins. For example, with the
        // service bound, the list idle, no dialog pending, the VPN DISABLED and connectRequested
        // true, the CONNECTING-or-connectRequested branch matches before the DISABLED one, so the
        // button shows cancel.
        if (!serviceConnected) {
            showProgress = true;
            buttonEnabled = false;
            buttonEnabledList = false;
        } else if (serverListState == ApiFragment.ServerListState.RETRIEVING) {
            showProgress = true;
            buttonEnabled = false;
            buttonEnabledList = false;
        } else if (isServerListDialogRequested) {
            buttonEnabledList = false;
            buttonEnabled = false;
        } else if (vpnState == VpnStateService.State.CONNECTING || connectRequested) {
            // Connecting or waiting for the ad: offer cancel
            showProgress = true;
            buttonEnabledList = false;
            buttonEnabled = true;
            resTitle = R.string.profile_edit_cancel;
            resBackground = R.drawable.rounded_btn_negative;
        } else if (vpnState == VpnStateService.State.DISCONNECTING) {
            // No title is set, so the button keeps its previous text while it is disabled.
            showProgress = true;
            buttonEnabledList = false;
            buttonEnabled = false;
            resBackground = R.drawable.rounded_btn_negative;
        } else if (vpnState == VpnStateService.State.CONNECTED) {
            // buttonEnabledList keeps its default of true here, so the server can be changed while
            // connected.
            showProgress = false;
            buttonEnabled = true;
            resTitle = R.string.disconnect;
            resBackground = R.drawable.rounded_btn_negative;
        } else if (vpnState == VpnStateService.State.DISABLED) {
            // Preloads the interstitial so the next connect can show it without waiting.
            if (!mInterstitialAd.isLoaded()) {
                AdRequest adRequest = AdUtils.getAdRequest();
                mInterstitialAd.loadAd(adRequest);
            }
            // Set when a server change disconnected a live VPN. Once it reaches DISABLED, a
            // connect is scheduled 4 s later, and the return skips rendering because
            // startVpnConnect will show its own progress state.
            if (isInReconnect) {
                isInReconnect = false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startVpnConnect();
                    }
                }, 4000);

                return;
            }
            showProgress = false;
            buttonEnabled = true;
            resTitle = R.string.connect;
            resBackground = R.drawable.rounded_btn;
        } else {
            // Any other combination is logged and tracked, and the views are left untouched.
            Log.d(TAG, "Unrenderable state " + vpnState + " " + serverListState);
            mTracker.track("wft-ui-state", vpnState + " " + serverListState);
            return;
        }

        ProgressBar prog = findViewById(R.id.progress_bar);
        prog.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        Button btnList = findViewById(R.id.servers_list_button);
        btnList.setEnabled(buttonEnabledList);
        btnList.setClickable(buttonEnabledList);
        Button btn = findViewById(R.id.connect_button);
        if (resTitle != -1) {
            btn.setText(resTitle);
        }
        btn.setEnabled(buttonEnabled);
        btn.setClickable(buttonEnabled);
        // Undoes the grey text that showProgressBar sets
        if (buttonEnabled) {
            btn.setTextColor(getColorSafe(R.color.button_text));
        }
        // View.setBackground exists from API 16, so older devices keep their current background.
        if (resBackground != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(ContextCompat.getDrawable(this, resBackground));
        }
    }

    @SuppressWarnings("deprecation")
    int getColorSafe(int id) {
        // The two-argument getColor exists from API 23; older versions use the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getResources().getColor(id);
        } else {
            return getResources().getColor(id, getApplicationContext().getTheme());
        }
    }

    void setServer() {
        Button btn = findViewById(R.id.servers_list_button);
        Account acc = Account.getInstance();
        // With no current server the button offers "Refresh list" with a refresh icon; otherwise
        // it shows the server name, its flag on the left and an arrow on the right.
        if (acc.getCurrentServer() == null) {
            btn.setText("Refresh list");
            btn.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_autorenew_black_24dp, 0, 0, 0);
        } else {
            btn.setCompoundDrawablesWithIntrinsicBounds(
                    getFlagIconResId(), 0, R.drawable.down_arrow, 0);
            btn.setText(acc.getCurrentServer().name);
        }
    }

    int getFlagIconResId() {
        return getFlagIconResId(-1);
    }

    int getFlagIconResId(int position) {
        Account acc = Account.getInstance();
        // Position -1 selects the account's current server. Either index must be inside the server
        // list, or get throws.
        int i = position == -1 ? acc.currentServer : position;
        String cc = acc.getServers().get(i).country.toLowerCase();

        // Builds a drawable name from the lowercased country, e.g. "DE" gives "flag_de".
        // getIdentifier returns 0 when no such drawable exists, and 0 in
        // setCompoundDrawablesWithIntrinsicBounds means no icon.
        return getResources().getIdentifier("flag_" + cc, "drawable", getPackageName());

    }

    /**
     * Clears any error and greys out the connect button. updateStateUi restores the text color
     * only when it enables the button again.
     */
    void showProgressBar() {
        setError(null);

        ProgressBar ctlProgress = findViewById(R.id.progress_bar);
        ctlProgress.setVisibility(View.VISIBLE);

        Button btn = findViewById(R.id.connect_button);
        btn.setEnabled(false);
        btn.setClickable(false);
        btn.setTextColor(getColorSafe(R.color.button_text_disabled));
    }

    public void showServerListDialog() {
        final Account acc = Account.getInstance();
        final List<Server> servers = acc.getServers();

        // An empty list shows no dialog at all.
        if (servers.size() == 0) {
            return;
        }

        mTracker.track("slist");

        // Overriding getView replaces the default toString text with the server name and adds the
        // flag icon.
        final ListAdapter adapter = new ArrayAdapter<Server>(
                this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, servers) {
            @NonNull
            @Override
            public View getView(int position,
                                View convertView,
                                @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setText(servers.get(position).name);
                int iconId = getFlagIconResId(position);

                tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                // Converts 5 dp to pixels with rounding, e.g. density 1.5 gives 7.5 + 0.5 = 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_server))
                .setSingleChoiceItems(adapter, acc.currentServer,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the selected server only dismisses the dialog. A new
                                // choice is saved and shown on the button. A live or connecting
                                // VPN is disconnected with isInReconnect set, so updateStateUi
                                // reconnects once it reaches DISABLED; otherwise the connect
                                // starts right away.
                                if (acc.currentServer != which) {
                                    acc.currentServer = which;
                                    mTracker.track("schange", Integer.toString(which));
                                    Account.getInstance().saveServer();

                                    setServer();

                                    VpnStateService.State state = mApi.getVpnState();
                                    if (state == VpnStateService.State.CONNECTED ||
                                        state == VpnStateService.State.CONNECTING) {
                                        isInReconnect = true;
                                        mApi.disconnectVpn();
                                    } else {
                                        startVpnConnect();
                                    }
                                }
                                dialog.dismiss();
                                updateStateUi();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog also refreshes, so the buttons return to their
                        // normal state.
                        updateStateUi();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Log.d(TAG, "showServerListDialog");
    }

    /**
     *  Interstitial ad
     */
    private void createInterstitial() {

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        // The callbacks below act only while connectRequested is true, and the close, leave and
        // fail handlers each clear the flag after calling connectVpn.
        mInterstitialAd.setAdUnitId(getString(R.string.ad_main_inter));

        // Defines the mInterstitialAd's behavior.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG_EVENT, "Interstitial.onAdLoaded");
                mTracker.trackAd("load", "inter");
                // Connect requested
                if (connectRequested) {
                    // The flag is cleared before the ad shows, so onAdClosed and
                    // onAdLeftApplication will not connect for this ad.
                    connectRequested = false;
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG_EVENT, "Interstitial.onAdClosed");
                mTracker.trackAd("close", "inter");
                super.onAdClosed();
                // Connect requested
                if (connectRequested) {
                    // The ad the user waited through has closed, so the requested connect proceeds
                    // now.
                    mApi.connectVpn();
                }
                connectRequested = false;
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG_EVENT, "Interstitial.onAdLeftApplication");
                mTracker.trackAd("leave", "inter");
                super.onAdLeftApplication();
                // If the user has clicked on an ad
                if (connectRequested) {
                    // The user followed the ad out of the app; the connect still goes ahead.
                    mApi.connectVpn();
                }
                connectRequested = false;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mTracker.trackAd("open", "inter");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG_EVENT, "Interstitial.onAdFailedToLoad");
                mTracker.trackAd("fail", "inter");
                super.onAdFailedToLoad(errorCode);
                // If ad failed to load
                if (connectRequested) {
                    // If no ad can load, the connect does not wait for one.
                    mApi.connectVpn();
                }
                connectRequested = false;
            }
        });

        // Initiate a generic interstitial  ad request
        AdRequest adRequest = AdUtils.getAdRequest();
        // Starts loading right away, so an ad may be ready by the first connect tap.
        mInterstitialAd.loadAd(adRequest);
    }

    private void startVpnConnect() {
        Log.d(TAG_EVENT, "startVpnConnect");
        mTracker.track("connect");
        // showProgressBar runs before connectRequested is set. In the not-loaded branch,
        // updateStateUi then sees the flag and switches the button to cancel.
        showProgressBar();
        connectRequested = true;
        // With an ad ready, the connect comes from onAdClosed or onAdLeftApplication; otherwise
        // the delayed task below issues it.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // Launch a timer in 10 secs
            updateStateUi();
            mConnectHandler.postDelayed(new Runnable() {
                public void run() {
                    mTracker.track("connect", "delayed");
                    mApi.connectVpn();
                    connectRequested = false;
                }
            }, 10000);
        }
    }

    /*
    Click handlers
     */

    /*
    * Connect click handler
    * */
    public void onClickConnectButton(View view) {
        setError(null);
        // Removes any VpnNotSupportedError dialog, which is shown under the same tag.
        removeFragmentByTag(TAG_DIALOG);

        VpnStateService.State state = mApi.getVpnState();
        // Connected or connecting: disconnect. Waiting for the ad: cancel. Disabled: check the
        // network, then fetch the list in CONNECT mode so onGetData starts the connect.
        // Disconnecting: the click does nothing.
        if (state == VpnStateService.State.CONNECTED ||
            state == VpnStateService.State.CONNECTING) {
            mTracker.track("disconnect");
            mApi.disconnectVpn();
        } else if (connectRequested) {
            // Cancel while waiting for the ad: the delayed connect is dropped
            connectRequested = false;
            mConnectHandler.removeCallbacksAndMessages(null);
            updateStateUi();
        } else {
            // A DISCONNECTING VPN matches none of the branches, so the tap does nothing.
            if (mApi.getVpnState() == VpnStateService.State.DISABLED) {
                if (checkOffline()) return;
                serverListRequestMode = ServerListRequestMode.CONNECT;
                // The UI is refreshed only when a fetch began; onGetData later sees CONNECT mode
                // and calls startVpnConnect.
                if (mApi.checkServerList()) {
                    updateStateUi();
                }
            }
        }

    }

    public void onClickServerListButton(View view) {
        if (checkOffline()) return;

        Log.d(TAG, "onClickServerListButton");
        // Taps are ignored while a dialog is pending, the list is loading, or the VPN is between
        // states.
        if (isServerListDialogRequested ||
            mApi.getServerListState() == ApiFragment.ServerListState.RETRIEVING ||
            mApi.getVpnState() == VpnStateService.State.DISCONNECTING ||
            mApi.getVpnState() == VpnStateService.State.CONNECTING) {
            return;
        }
        serverListRequestMode = ServerListRequestMode.LIST;
        isServerListDialogRequested = true;
        Button btnList = findViewById(R.id.servers_list_button);
        // The list button is disabled at once so a second tap cannot slip in before updateStateUi
        // runs.
        btnList.setEnabled(false);
        btnList.setClickable(false);
        setError(null);

        if (mApi.checkServerList()) {
            updateStateUi();
        }
    }

    public void onClickCloseErrorButton(View view) {
        setError(null);
    }

    /**
     * ========== Implementation of ApiFragmentListener ==========
     */
    @Override
    public void onGetData() {
        // Acts on the mode set by whichever request triggered the fetch.
        switch (serverListRequestMode) {
            case LIST:
                showServerListDialog();
                Handler handler = new Handler();
                // isServerListDialogRequested stays true for one more second after the dialog
                // opens, then updateStateUi re-enables the list button.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isServerListDialogRequested = false;
                        updateStateUi();
                    }
                }, 1000);
                break;

            case CONNECT:
                startVpnConnect();
                break;

            default:
                updateStateUi();
        }

        // Reset so a later fetch, such as the one from onStart, only refreshes the UI; the button
        // label then reflects the current server.
        serverListRequestMode = ServerListRequestMode.NORMAL;
        setServer();
    }


    @Override
    public void onGetDataError(ApiTask.ApiError error) {
        // Reset first so a failed LIST or CONNECT request is not replayed by the next successful
        // fetch.
        serverListRequestMode = ServerListRequestMode.NORMAL;
        
        if (error != null) {
            // If building the detailed label throws, the error is tracked without details.
            try {
                mTracker.track("error-api", error.description + " (" + error.code + ")");
            } catch (Exception e) {
                mTracker.track("error-api");
            }

            // Codes 17 and 18 and code 19 each show a fixed message. Code 16 starts a
            // CreateAccountApiTask with the temporary credentials, which reports to onGetAccount
            // or onGetAccountError. Any other code shows the server's description.
            if (error.code == 17 || error.code == 18) {
                setError("Using non-free account from free app!\nThat's weird...");
            } else if (error.code == 16) {
                // Create a new account
                Account acc = Account.getInstance();
                mCurrentTask = new CreateAccountApiTask(this, acc.getTempLogin(), acc.getTempPassword());
                mCurrentTask.execute((Void) null);
            } else if (error.code == 19) {
                setError("You can only connect\nfrom 3 different devices");
            } else {
                setError(error.description);
            }
        } else {
            mTracker.track("error-api");
        }

        setServer();
        updateStateUi();

    }

    @Override
    public void onGetAccount() {
        Log.d(TAG_EVENT, "onGetAccount");

        Account acc = Account.getInstance();
        // If the account is still empty after the callback, it is only logged, and no server list
        // is requested.
        if (!acc.hasAccount()) {
            Log.wtf(TAG, "account still not populated after onGetAccount");
        } else {
            // The account is flagged and saved before the list is requested again with the new
            // account.
            acc.setTempFlag(true);
            acc.saveAccount();
            mApi.checkServerList();
        }
        mCurrentTask = null;
    }

    @Override
    public void onGetAccountError() {
        Log.d(TAG_EVENT, "onGetAccountError");
        mTracker.track("error-api", "getAccount");
        setError("Service denied");
        mCurrentTask = null;
    }

    @Override
    public void onVpnStateChange() {
        updateStateUi();
    }

    @Override
    public void onVpnError() {
        // Matches exactly API 21 (Android 5.0), where a different message is shown.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            setError("VPN Error.\nSome Android 5.0 devices have to be restarted after update.");
        } else {
            setError("VPN Error");
        }
        // Tracking failures are swallowed, e.g. a null VPN error throwing on toString.
        try {
            mTracker.track("vpn-error", mApi.getVpnError().toString());
        } catch (Exception e) {
            // Ignore tracking failures
        }
    }

    /**
     * ==========================================================
     */

    public void removeFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        // Nothing happens when no fragment has the tag.
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * The message id travels in the fragment arguments, which the framework keeps when it
     * recreates the fragment. The dialog cannot be cancelled and closes only through OK. It is
     * shown under TAG_DIALOG, so onClickConnectButton removes it.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID = "com.jalmerio.VpnNotSupportedError.MessageId";

        public static void showWithMessage(AppCompatActivity activity, int messageId) {
            Bundle bundle = new Bundle();
            bundle.putInt(ERROR_MESSAGE_ID, messageId);
            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(bundle);
            dialog.show(activity.getSupportFragmentManager(), TAG_DIALOG);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageId = getArguments().getInt(ERROR_MESSAGE_ID);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
