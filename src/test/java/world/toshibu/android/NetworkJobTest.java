package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Network changes: the service watches physical networks and turns changes into core commands. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
    @Test
    public void connectWatchesNetworksAndDisconnectStops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelService.connect(activity);
        android.content.Intent start = shadowOf(activity).getNextStartedService();
        TunnelService service = Robolectric.buildService(TunnelService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        TunnelService.disconnect(activity);
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void changesBecomeOfflineWakeAndCheckPath() {
        PhysicalNetworkMonitor monitor = new PhysicalNetworkMonitor();
        assertEquals("offline", monitor.nextCommand());
        assertNull(monitor.nextCommand());
        monitor.available(1);
        assertEquals("wake", monitor.nextCommand());
        monitor.available(2);
        monitor.lost(1);
        assertEquals("check_path", monitor.nextCommand());
        assertEquals(false, monitor.lost(1));
        monitor.lost(2);
        assertEquals("offline", monitor.nextCommand());
    }
}
