package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connect from the dashboard button: consent, foreground service, launch, core. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    private AccountService service;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        service = new AccountService(180);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.core(activity);
        SubscriptionAccount account = SubscriptionAccount.get(activity);
        Screens.signIn(account, service, "vpn@example.com");
        account.refresh(account.revision());
        account.select(account.revision(), account.view().servers.keySet().iterator().next());
        Screens.settle();
    }

    @After
    public void stop() throws Exception {
        service.close();
    }

    @Test
    public void connectRunsTheServiceUpToTheCoreSocket() throws Exception {
        activity.primary();
        org.robolectric.shadows.ShadowActivity.IntentForResult consent =
                shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        }
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        TunnelService tunnel = Robolectric.buildService(TunnelService.class, started).create().get();
        tunnel.onStartCommand(started, 0, 1);
        Notification notification = shadowOf(tunnel).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        for (int i = 0; i < 100 && Dashboard.isActive(TunnelService.snapshot().state); i++) {
            Thread.sleep(100);
            Screens.settle();
        }
        // Under Robolectric VpnService.Builder.establish() gives no tun (null), so the launch
        // ends here with the app's own message; the core would next need LocalServerSocket,
        // which Robolectric can't create either.
        assertEquals("error", TunnelService.snapshot().state);
        assertEquals("Система Android не разрешила VPN-подключение.", TunnelService.snapshot().detail);
        String screen = Screens.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Система Android не разрешила VPN-подключение."));
        String[] issued = activity.getNoBackupFilesDir().list((dir, name) -> name.startsWith("managed."));
        assertTrue(issued.length > 0);

        TunnelService.disconnect(activity);
        tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        Screens.settle();
        assertEquals("idle", TunnelService.snapshot().state);
    }
}
