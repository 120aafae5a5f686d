/*
 * Headless fragment, retained across activity re-creation, that runs two lines of work for the
 * main screen. checkServerList starts GetDataApiTask, whose onGetData or onGetDataError comes back
 * here and is passed on to the activity; the time of the last success is static, so it outlives
 * the fragment. onCreate binds VpnStateService on the application context, and onServiceConnected
 * registers this fragment as its listener so every state change is forwarded. connectVpn goes
 * through the system consent screen and onActivityResult before startVpn hands the current server
 * and the VPN credentials to the service.
 */
package com.jalmerio.free.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;
import com.jalmerio.free.logic.VpnStateService;

/**
 * Headless fragment, kept across the activity's re-creation, that fetches the server list and
 * binds VpnStateService for the main screen. What it learns reaches the activity through
 * ApiFragmentListener.
 */
public class ApiFragment extends Fragment
        implements GetDataApiTask.GetDataListener, VpnStateService.VpnStateListener, ServiceConnection {
    private static final String TAG = "ApiFragment";
    private static final int PREPARE_VPN_SERVICE = 1;
    // A server list older than this is fetched again
    private static final long SERVER_LIST_MAX_AGE = 10 * 60 * 1000;
    // When the last list arrived; 0 when there is none
    private static long serverListTime = 0;

    public enum ServerListState {
        IDLE, RETRIEVING
    }

    public interface ApiFragmentListener extends GetDataApiTask.GetDataListener {
        void onVpnStateChange();
        void onVpnError();
    }

    private ServerListState serverListState = ServerListState.IDLE;
    private VpnStateService mService;

    /**
     * commitNow adds the fragment synchronously, so a second call in the same pass finds it by tag
     * instead of adding another.
     */
    public static ApiFragment getInstance(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ApiFragment fragment = (ApiFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ApiFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static void resetServerListTimer() {
        serverListTime = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Context app = JalmeRioApplication.getContext();
        // Bound on the application context so the binding is not tied to an activity that the
        // retained fragment outlives; mService stays null until onServiceConnected.
        app.bindService(new Intent(app, VpnStateService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            // Unregistered before unbinding so the service calls no fragment that is gone.
            mService.unregisterListener(this);
        }
        JalmeRioApplication.getContext().unbindService(this);
        super.onDestroy();
    }

    private ApiFragmentListener getListener() {
        // Null while no activity is attached, which is why callers test it first.
        return (ApiFragmentListener) getActivity();
    }

    /**
     * Fetches the list when there is none or it is old, and returns true while that runs. A fresh
     * list is handed on as onGetData at once.
     */
    public boolean checkServerList() {
        // A second call during a fetch starts no second task.
        if (serverListState == ServerListState.RETRIEVING) {
            return true;
        }
        // elapsedRealtime ignores wall-clock changes. Example: a list that arrived at 100000 ms is
        // still fresh at 500000 ms, since 400000 is under 600000.
        if (serverListTime != 0 && SystemClock.elapsedRealtime() - serverListTime < SERVER_LIST_MAX_AGE) {
            // Posted rather than called, so the answer reaches the caller after this method
            // returns, as it does after a fetch; the listener is checked again when it runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getListener() != null) getListener().onGetData();
                }
            });
            return false;
        }
        // Set before the task starts so calls made meanwhile see RETRIEVING.
        serverListState = ServerListState.RETRIEVING;
        new GetDataApiTask(this).execute((Void) null);
        return true;
    }

    public ServerListState getServerListState() {
        return serverListState;
    }

    @Override
    public void onGetData() {
        serverListState = ServerListState.IDLE;
        serverListTime = SystemClock.elapsedRealtime();
        if (getListener() != null) getListener().onGetData();
    }

    @Override
    public void onGetDataError(ApiTask.ApiError apiError) {
        // The list time is not touched, so only a success lets later checks skip the fetch.
        serverListState = ServerListState.IDLE;
        if (getListener() != null) getListener().onGetDataError(apiError);
    }

    public boolean isVpnServiceConnected() {
        return mService != null;
    }

    public VpnStateService.State getVpnState() {
        return mService == null ? null : mService.getState();
    }

    public VpnStateService.ErrorState getVpnError() {
        return mService == null ? null : mService.getErrorState();
    }

    /**
     * Asks the system for the user's consent to a VPN first, where it is needed.
     */
    public void connectVpn() {
        // prepare returns null when the user has already agreed, so the tunnel starts at once.
        Intent intent = VpnService.prepare(getActivity());
        if (intent == null) {
            startVpn();
            return;
        }
        try {
            // A refusal comes back without RESULT_OK, and then nothing starts.
            startActivityForResult(intent, PREPARE_VPN_SERVICE);
        } catch (ActivityNotFoundException e) {
            MainActivity.VpnNotSupportedError.showWithMessage(
                    (AppCompatActivity) getActivity(), R.string.vpn_not_supported);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PREPARE_VPN_SERVICE && resultCode == Activity.RESULT_OK) {
            startVpn();
        }
    }

    private void startVpn() {
        Account acc = Account.getInstance();
        Server server = acc.getCurrentServer();
        // IKEv2 is chosen over PPTP. A server with neither gets a null protocol, which the tunnel
        // failure test expects to end in NO_PROTOCOL.
        Server.Protocol protocol = server.supports(Server.Protocol.IKEV2) ? Server.Protocol.IKEV2
                : server.supports(Server.Protocol.PPTP) ? Server.Protocol.PPTP : null;
        mService.connect(server.address, protocol, acc.getVpnLogin(), acc.getVpnPassword());
    }

    public void disconnectVpn() {
        mService.disconnect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because the service runs in this process and hands out its LocalBinder.
        mService = ((VpnStateService.LocalBinder) service).getService();
        mService.registerListener(this);
        // Reports the current state at once, so a screen that binds to a running connection shows
        // it.
        stateChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void stateChanged() {
        if (getListener() == null) return;
        getListener().onVpnStateChange();
        // The error stays set until the next connect clears it, so a rebind reports a past failure
        // again.
        if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            getListener().onVpnError();
        }
    }
}
