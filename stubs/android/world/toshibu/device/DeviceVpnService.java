/*
 * Stand-in for the device's VpnService.protect(int): there is no tunnel route here to keep a
 * socket out of, so an open socket counts as protected and anything else does not. Consent
 * (prepare) and the rest stay Robolectric's own (ShadowVpnService, ShadowService).
 */
package world.toshibu.device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class DeviceVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return DeviceParcelFileDescriptor.isSocket(socket);
    }
}
