/*
 * Each test starts its own account process and a signed-in MainActivity, and stop() closes the
 * process afterwards. connect() presses the main button and grants VPN consent if the app asks for
 * it. The first test delivers the service start by hand and waits for the online state. It then
 * checks the notification, the snapshot and the screen text, and stops through the notification's
 * first action. Last, it waits until coreRuns() no longer finds the core child process. The second
 * test closes the account process before connecting and expects the retry status.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Connect from the dashboard button: consent, foreground service, tun, core, online. */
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
        Screens.signInWithServer(account, service, "vpn@example.com");
    }

    /**
     * Runs even when a test fails, so the account process does not outlive it.
     */
    @After
    public void stop() throws Exception {
        service.close();
    }

    private void connect() {
        // When consent is already granted, no consent activity is started and the result is null,
        // so nothing needs answering.
        activity.primary();
        org.robolectric.shadows.ShadowActivity.IntentForResult consent =
                shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        }
    }

    /**
     * Looks for a live child of this JVM whose command line contains the core library; if the OS
     * hides the command line, the empty default counts as not running.
     */
    private static boolean coreRuns() {
        return ProcessHandle.current().children().anyMatch(child ->
                child.isAlive() && child.info().commandLine().orElse("").contains("libtoshibu.so"));
    }

    @Test
    public void connectGoesOnlineAndTheNotificationDisconnects() throws Exception {
        connect();
        TunnelService tunnel = Screens.startService(activity);
        // The foreground notification exists once the service has started, before the online
        // state.
        Notification notification = shadowOf(tunnel).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        Screens.await("online");
        TunnelService.Snapshot online = TunnelService.snapshot();
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1 Нидерланды", online.resolved);
        assertEquals("h3", online.transport);
        assertTrue(online.pingMs >= 0);
        String screen = Screens.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("VPN подключён") && screen.contains("Нидерланды • ")
                && screen.contains("http/3"));
        assertTrue(coreRuns());

        // The notification's first action stops the tunnel; its saved intent is passed to
        // onStartCommand as if the system delivered it.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        tunnel.onStartCommand(stop, 0, 2);
        Screens.await("idle");
        assertEquals("idle", TunnelService.snapshot().state);
        // The core can outlive the idle state for a moment, so this polls up to 50 times 100 ms
        // before asserting.
        for (int i = 0; i < 50 && coreRuns(); i++) Thread.sleep(100);
        assertFalse(coreRuns());
    }

    @Test
    public void anUnreachableServerGivesTheRetryStatus() throws Exception {
        // Sign-in already ran in start(); stop() calls close() again, and destroying an ended
        // process has no effect.
        service.close();
        connect();
        Screens.startService(activity);
        Screens.await("retrying");
        // The issued profile was saved on selection; nothing listens at its address now.
        assertEquals("Не удалось соединиться с сервером. Повторяем попытку.",
                TunnelService.snapshot().detail);
        String screen = Screens.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Восстановление")
                && screen.contains("Не удалось соединиться с сервером. Повторяем попытку."));
    }
}
