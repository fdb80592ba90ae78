/*
 * Stand-in for the device's side of VpnService.Builder: apps are checked against Robolectric's
 * package manager, and establish() hands out one end of a real socket pair as the tun, keeping
 * the other end as the system's. The configuration of the last tun stays readable (established).
 */
package world.toshibu.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;

import org.newsclub.net.unix.AFUNIXSocketChannel;
import org.newsclub.net.unix.AFUNIXSocketPair;
import org.newsclub.net.unix.FileDescriptorCast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class DeviceVpnBuilder {
    private static VpnConfig established;
    private static AFUNIXSocketChannel system;
    @RealObject private VpnService.Builder builder;

    /** Session, MTU, addresses, routes, DNS servers and apps of the tun established last. */
    public static synchronized VpnConfig established() {
        return established;
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        config.routes = ReflectionHelpers.getField(builder, "mRoutes");
        try {
            AFUNIXSocketPair<AFUNIXSocketChannel> pair = AFUNIXSocketPair.open();
            ParcelFileDescriptor tun;
            try (AFUNIXSocketChannel app = pair.getSocket1()) {
                tun = DeviceParcelFileDescriptor.adopt(
                        FileDescriptorCast.duplicating(app.getFileDescriptor()).getFileDescriptor());
            }
            synchronized (DeviceVpnBuilder.class) {
                if (system != null) system.close();
                system = pair.getSocket2();
                established = config;
            }
            return tun;
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
