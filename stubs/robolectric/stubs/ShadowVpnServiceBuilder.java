/*
 * Stand-in for the device's VPN interface (host, not rebuilt): a Robolectric shadow of
 * VpnService.Builder, named in robolectric.properties. The builder methods that need libcore or
 * the system's VPN behind them are taken here, so ActVpnService's own builder code runs;
 * establish() gives a descriptor of a scratch file in place of the tunnel.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tunnel = File.createTempFile("tun", null);
        tunnel.deleteOnExit();
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
