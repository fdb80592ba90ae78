/*
 * Drives TunnelService through network loss and return in Robolectric, using the core that
 * Screens.core links in and a sign-in against AccountService. Screens.network reports the active
 * network with or without the internet capability. The tests then wait for the snapshot state the
 * service publishes: online, then retrying with the no-network detail, then online again. The
 * second test restarts the core for new app routing while offline and expects the new core to
 * start offline too. The last test drives PhysicalNetworkMonitor alone.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.android.internal.net.VpnConfig;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import world.toshibu.device.DeviceVpnBuilder;

/** Network changes: the service watches physical networks and tells the running core. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
    @Test
    public void aLostNetworkTellsTheCoreOfflineAndItsReturnWakesIt() throws Exception {
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            SubscriptionAccount account = SubscriptionAccount.get(activity);
            Screens.signInWithServer(account, service, "net@example.com");
            TunnelService.connect(activity);
            TunnelService tunnel = Screens.startService(activity);
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            // Starting the tunnel registers exactly one network callback, and the end of the test
            // checks that disconnecting removes it.
            assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
            Screens.await("online");

            // Reports the active network without the internet capability, which sends the tunnel
            // to retrying.
            Screens.network(activity, false);
            Screens.await("retrying");
            assertEquals("Нет сети.", TunnelService.snapshot().detail);
            Screens.network(activity, true);
            Screens.await("online");
            assertEquals("online", TunnelService.snapshot().state);

            TunnelService.disconnect(activity);
            // The disconnect intent is handed to onStartCommand by hand, with the next start id.
            tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
            assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
        }
    }

    @Test
    public void aRoutingReconnectWhileOfflineStartsTheNewCoreOffline() throws Exception {
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            AppRoutingJobTest.install(activity, "org.example.mail", "Почта");
            SubscriptionAccount account = SubscriptionAccount.get(activity);
            Screens.signInWithServer(account, service, "offline@example.com");
            TunnelService.connect(activity);
            TunnelService tunnel = Screens.startService(activity);
            Screens.await("online");
            Screens.network(activity, false);
            Screens.await("retrying");

            // Kept by reference so the wait below can tell when the restarted core has established
            // a new tun.
            VpnConfig before = DeviceVpnBuilder.established();
            new AppRouting(AppRouting.Mode.INCLUDE, Collections.singleton("org.example.mail"))
                    .save(activity);
            TunnelService.applyAppRouting(activity);
            // Runs the restart that applyAppRouting asked for.
            tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
            // The new core either says it is offline or, untold, dials and comes online.
            for (int i = 0; i < 100 && (DeviceVpnBuilder.established() == before
                    || !"Нет сети.".equals(TunnelService.snapshot().detail)
                    && !"online".equals(TunnelService.snapshot().state)); i++) {
                Thread.sleep(100);
                Screens.settle();
            }
            // The offline state carried over: the new core reports retrying with the no-network
            // detail rather than coming online while the network lacks internet.
            assertEquals("retrying", TunnelService.snapshot().state);
            assertEquals("Нет сети.", TunnelService.snapshot().detail);
            // The new tun lets only the routed app through.
            assertEquals(Collections.singletonList("org.example.mail"),
                    DeviceVpnBuilder.established().allowedApplications);

            Screens.network(activity, true);
            Screens.await("online");
            assertEquals("online", TunnelService.snapshot().state);
            TunnelService.disconnect(activity);
            tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 3);
        }
    }

    @Test
    public void changesBecomeOfflineWakeAndCheckPath() {
        PhysicalNetworkMonitor monitor = new PhysicalNetworkMonitor();
        // A new monitor queues offline before any network is seen, and only once.
        assertEquals("offline", monitor.nextCommand());
        assertNull(monitor.nextCommand());
        monitor.available(1);
        assertEquals("wake", monitor.nextCommand());
        monitor.available(2);
        monitor.lost(1);
        // With network 2 still available, losing network 1 asks for a path check rather than
        // offline.
        assertEquals("check_path", monitor.nextCommand());
        // Losing a network that is already lost returns false.
        assertEquals(false, monitor.lost(1));
        monitor.lost(2);
        assertEquals("offline", monitor.nextCommand());
    }
}
