package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Automatic server choice: candidates prepared from the catalog and the core's eligibility. */
@RunWith(RobolectricTestRunner.class)
public class AutoSelectionJobTest {
    @Test
    public void automaticConnectPreparesTheEligibleServers() throws Exception {
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            SubscriptionAccount account = SubscriptionAccount.get(activity);
            Screens.signIn(account, service, "auto@example.com");
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            TunnelService.connect(activity);
            Intent started = shadowOf(activity).getNextStartedService();
            TunnelService tunnel = Robolectric.buildService(TunnelService.class, started).create().get();
            tunnel.onStartCommand(started, 0, 1);
            for (int i = 0; i < 100 && Dashboard.isActive(TunnelService.snapshot().state); i++) {
                Thread.sleep(100);
                Screens.settle();
            }
            // FI is not auto-eligible in the catalog; NL and DE pass the core's eligibility and
            // get their profiles.
            assertEquals(java.util.List.of("\uD83C\uDDF3\uD83C\uDDF1 Нидерланды", "\uD83C\uDDE9\uD83C\uDDEA Германия"),
                    account.candidates(account.revision()).values().stream().map(l -> l.name).toList());
            // The probe needs a LocalServerSocket, which Robolectric can't create, so the choice
            // ends with the app's own message.
            assertEquals("error", TunnelService.snapshot().state);
            assertEquals("Нет доступных серверов для автовыбора", TunnelService.snapshot().detail);
        }
    }
}
