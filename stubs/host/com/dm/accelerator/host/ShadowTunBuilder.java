// Stand-in for the device's TUN (Robolectric's VpnService.Builder.establish makes none, and the real
// builder checks its settings through Android-only calls): records the builder's settings and
// returns one end of a real socket pair (see Tun).
package com.dm.accelerator.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    @RealObject
    private VpnService.Builder builder;
    private final List<String> settings = new ArrayList<>();

    private VpnService.Builder record(String setting) {
        settings.add(setting);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    /** As on a device, an app that is not installed is refused. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return record("allowed " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Tun tun = new Tun(settings);
        Tun.current = tun;
        return tun.appEnd;
    }
}
