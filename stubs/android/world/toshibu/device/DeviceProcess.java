/*
 * Stand-in for the device's android.os.Process.myUid(): on a device the app and the programs it
 * starts run under one Linux uid, so here it is this JVM's own uid. The rest stays Robolectric's
 * own (ShadowProcess).
 */
package world.toshibu.device;

import android.os.Process;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class DeviceProcess extends ShadowProcess {
    @Implementation
    protected static int myUid() {
        try {
            return (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
