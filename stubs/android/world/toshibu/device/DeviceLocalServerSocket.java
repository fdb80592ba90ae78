/*
 * Stand-in for the device's android.net.LocalServerSocket (Robolectric can't create one): a real
 * listening socket in Linux's abstract namespace, through junixsocket, where a child program
 * connects to '\0' + name. DeviceOs.poll asks it whether a connection waits.
 */
package world.toshibu.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class DeviceLocalServerSocket {
    private static final Map<FileDescriptor, DeviceLocalServerSocket> LISTENING =
            new ConcurrentHashMap<>();
    private AFUNIXServerSocket server;
    private FileDescriptor descriptor;
    /** A connection taken by poll that accept hands out next. */
    private AFUNIXSocket waiting;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        server = AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.inAbstractNamespace(name));
        descriptor = server.getFileDescriptor();
        LISTENING.put(descriptor, this);
    }

    /** Whether a connection waits on the server socket with this descriptor, within the timeout. */
    static boolean connectionWaits(FileDescriptor descriptor, int timeoutMs) throws IOException {
        DeviceLocalServerSocket socket = LISTENING.get(descriptor);
        return socket != null && socket.await(timeoutMs);
    }

    private synchronized boolean await(int timeoutMs) throws IOException {
        if (waiting != null) return true;
        server.setSoTimeout(Math.max(1, timeoutMs));
        try {
            waiting = server.accept();
            return true;
        } catch (SocketTimeoutException none) {
            return false;
        }
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected synchronized LocalSocket accept() throws IOException {
        AFUNIXSocket peer = waiting;
        waiting = null;
        if (peer == null) {
            server.setSoTimeout(0);
            peer = server.accept();
        }
        return DeviceLocalSocket.wrap(peer);
    }

    @Implementation
    protected synchronized void close() throws IOException {
        LISTENING.remove(descriptor);
        if (waiting != null) waiting.close();
        server.close();
    }
}
