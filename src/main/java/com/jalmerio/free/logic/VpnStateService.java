/*
 * connect and disconnect set an intermediate state and hand the work to VpnTunnel, whose
 * onTunnelUp, onTunnelDown and onTunnelFailed callbacks set the final one. Every change goes
 * through setState, which calls each registered listener; listeners read the new state and error
 * back through the getters. An error survives until the next connect.
 */
package com.jalmerio.free.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalmerio.free.api.Server;
import com.jalmerio.free.vpn.VpnTunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that keeps the VPN state and drives the tunnel. Listeners are told of each
 * change on the main thread, where the tunnel reports.
 */
public class VpnStateService extends Service implements VpnTunnel.Listener {
    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR("No error"),
        AUTH_FAILED("Authentication failed"),
        NO_PROTOCOL("No supported protocol");

        private final String text;

        ErrorState(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * A listener registered twice is called twice per change, and unregisterListener removes only
     * one entry.
     */
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final VpnTunnel tunnel = new VpnTunnel(this);
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void connect(String gateway, Server.Protocol protocol, String user, String password) {
        // Cleared before CONNECTING is announced so listeners don't see the last failure again.
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
        tunnel.start(gateway, protocol, user, password);
    }

    public void disconnect() {
        setState(State.DISCONNECTING);
        tunnel.stop();
    }

    @Override
    public void onTunnelUp() {
        setState(State.CONNECTED);
    }

    @Override
    public void onTunnelDown() {
        setState(State.DISABLED);
    }

    @Override
    public void onTunnelFailed(ErrorState error) {
        // Set before the state change so listeners already see the error while handling DISABLED.
        errorState = error;
        setState(State.DISABLED);
    }

    private void setState(State state) {
        this.state = state;
        // Iterates a copy so a listener may unregister during its callback without a
        // ConcurrentModificationException.
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }
}
