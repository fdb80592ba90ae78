/*
 * Stand-in for the device's android.net.LocalSocket, as DeviceLocalServerSocket.accept returns it:
 * a real connected socket through junixsocket, passing descriptors as ancillary data and telling
 * the peer's real credentials.
 */
package world.toshibu.device;

import android.net.Credentials;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketCredentials;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class DeviceLocalSocket {
    private AFUNIXSocket peer;

    static LocalSocket wrap(AFUNIXSocket peer) throws IOException {
        // Descriptors that come with a read are kept only when this buffer is set before it.
        peer.setAncillaryReceiveBufferSize(1024);
        LocalSocket socket = new LocalSocket();
        ((DeviceLocalSocket) Shadow.extract(socket)).peer = peer;
        return socket;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return peer.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return peer.getOutputStream();
    }

    /** Sent with the next write; null stops sending them. */
    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] descriptors) throws IOException {
        peer.setOutboundFileDescriptors(descriptors);
    }

    /** The descriptors received with the last read, or null, as on a device. */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        FileDescriptor[] received = peer.getReceivedFileDescriptors();
        return received.length == 0 ? null : received;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        AFUNIXSocketCredentials peerCredentials = peer.getPeerCredentials();
        return new Credentials((int) peerCredentials.getPid(), (int) peerCredentials.getUid(),
                (int) peerCredentials.getGid());
    }

    @Implementation
    protected void close() throws IOException {
        peer.close();
    }
}
