// Stand-in for the local-certificate KeyStore provider of the device's IKEv2 engine (see
// VpnTunnel): it registers under the engine's provider name and serves no key store here.
package com.jalmerio.free.vpn;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public static final String NAME = "LocalCertificateKeyStoreProvider";

    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super(NAME, 1.0, "Local certificate key store (stand-in)");
    }
}
