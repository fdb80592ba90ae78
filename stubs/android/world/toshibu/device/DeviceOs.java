/*
 * Stand-in for the device's android.system.Os calls that the app makes on local sockets: poll on a
 * DeviceLocalServerSocket's descriptor and close of a received descriptor. sysconf and lseek stay
 * Robolectric's own (ShadowOs), which this shadow takes the place of.
 */
package world.toshibu.device;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Os.class)
public class DeviceOs {
    /**
     * Android's Os.poll waits once for all descriptors together. This stub waits up to the timeout
     * on each descriptor in turn, and only a DeviceLocalServerSocket with a pending connection
     * ever gets revents or counts as ready.
     */
    @Implementation
    protected static int poll(StructPollfd[] descriptors, int timeoutMs) throws ErrnoException {
        int ready = 0;
        for (StructPollfd descriptor : descriptors) {
            try {
                if (DeviceLocalServerSocket.connectionWaits(descriptor.fd, timeoutMs)) {
                    descriptor.revents = (short) OsConstants.POLLIN;
                    ready++;
                }
            } catch (IOException failure) {
                throw new ErrnoException("poll", OsConstants.EIO);
            }
        }
        return ready;
    }

    @Implementation
    protected static void close(FileDescriptor descriptor) throws ErrnoException {
        try {
            new FileInputStream(descriptor).close();
        } catch (IOException failure) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf",
                ClassParameter.from(int.class, name));
    }

    @Implementation
    protected static long lseek(FileDescriptor descriptor, long offset, int whence) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek",
                ClassParameter.from(FileDescriptor.class, descriptor),
                ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }
}
