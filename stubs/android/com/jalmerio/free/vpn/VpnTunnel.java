// Stand-in for the device's VPN with its IKEv2/PPTP engine, which can't run here. It takes the
// profile that VpnStateService hands it and, after a handshake's time, reports the tunnel up, or
// failed where a real engine refuses the profile (a server with no protocol, empty VPN
// credentials). Stopping it reports the tunnel down after a teardown's time.
package com.jalmerio.free.vpn;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jalmerio.free.api.Server;
import com.jalmerio.free.logic.VpnStateService;

public class VpnTunnel {
    public interface Listener {
        void onTunnelUp();
        void onTunnelDown();
        void onTunnelFailed(VpnStateService.ErrorState error);
    }

    static final long HANDSHAKE_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    public VpnTunnel(Listener listener) {
        this.listener = listener;
    }

    public void start(String gateway, final Server.Protocol protocol, final String user, final String password) {
        Log.i("VpnTunnel", protocol + " tunnel to " + gateway);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (protocol == null) {
                    listener.onTunnelFailed(VpnStateService.ErrorState.NO_PROTOCOL);
                } else if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                    listener.onTunnelFailed(VpnStateService.ErrorState.AUTH_FAILED);
                } else {
                    listener.onTunnelUp();
                }
            }
        }, HANDSHAKE_MS);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onTunnelDown();
            }
        }, HANDSHAKE_MS);
    }
}
