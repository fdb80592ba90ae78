/*
 * Stand-in for the device's ParcelFileDescriptor over a socket (a received one that the app dups,
 * and the tun that DeviceVpnBuilder establishes): it owns a real descriptor and closes it.
 * Robolectric's own ShadowParcelFileDescriptor, which it extends, keeps files and pipes.
 */
package world.toshibu.device;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.newsclub.net.unix.FileDescriptorCast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class DeviceParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor socket;
    @RealObject private ParcelFileDescriptor real;

    static ParcelFileDescriptor adopt(FileDescriptor socket) {
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(socket);
        ((DeviceParcelFileDescriptor) Shadow.extract(descriptor)).socket = socket;
        return descriptor;
    }

    static int number(FileDescriptor descriptor) {
        return ReflectionHelpers.getField(descriptor, "fd");
    }

    /** Whether this process has the descriptor open on a socket. */
    static boolean isSocket(int descriptor) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor)).toString()
                    .startsWith("socket:");
        } catch (IOException notOpen) {
            return false;
        }
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        if (!isSocket(number(original))) return ShadowParcelFileDescriptor.dup(original);
        return adopt(FileDescriptorCast.duplicating(original).getFileDescriptor());
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return socket != null ? socket : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected int getFd() {
        return socket != null ? number(socket) : super.getFd();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (socket == null) {
            super.close();
            return;
        }
        new FileInputStream(socket).close();
        // As Android's close does, so the descriptor is not reported as leaked.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
    }
}
