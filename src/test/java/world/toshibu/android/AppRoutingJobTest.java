/*
 * Drives MainActivity's app-routing sheet with launchable apps registered through install(). One
 * test filters by search, picks one app in include mode and checks what AppRouting.load returns.
 * The other connects through AccountService and picks both apps in exclude mode. It then checks
 * the established tun's disallowed list after reconnect(). Finally it saves a routing whose only
 * app is not installed and expects neither an allowed nor a disallowed list. find() locates the
 * sheet's ListView in the view tree.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import world.toshibu.device.DeviceVpnBuilder;

/** Per-app routing: pick apps by search, save, applied to the tun with a reconnect. */
@RunWith(RobolectricTestRunner.class)
public class AppRoutingJobTest {
    @Test
    public void searchPickAndSaveOnlyTheChosenApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        install(activity, "org.example.mail", "Почта");
        install(activity, "org.example.maps", "Карты");
        activity.appRouting();
        Screens.settle();
        View sheet = Screens.dialog();
        // With include mode and nothing picked yet, the sheet shows the prompt checked next.
        Screens.click(sheet, "Только выбранные");
        String text = Screens.text(sheet);
        assertTrue(text, text.contains("Выберите приложения."));
        // The search keeps only the row labelled Карты; the count excludes header and footer rows,
        // so 3 adapter items with one header and one footer leave 1.
        Screens.field(sheet).setText("карт");
        ListView list = find(sheet, ListView.class);
        int headers = list.getHeaderViewsCount();
        assertEquals(1, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
        // Adapter positions count header rows, so the index equal to the header count is the first
        // data row.
        list.performItemClick(list.getAdapter().getView(headers, null, list), headers, 0);
        assertTrue(Screens.text(sheet).contains("Выбрано приложений: 1"));
        Screens.click(sheet, "Сохранить");

        AppRouting saved = AppRouting.load(activity);
        assertEquals(AppRouting.Mode.INCLUDE, saved.mode);
        assertEquals(Collections.singleton("org.example.maps"), saved.packages);
    }

    @Test
    public void savedWhileOnlineReconnectsWithThoseApps() throws Exception {
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            install(activity, "org.example.mail", "Почта");
            install(activity, "org.example.maps", "Карты");
            SubscriptionAccount account = SubscriptionAccount.get(activity);
            Screens.signInWithServer(account, service, "apps@example.com");
            TunnelService.connect(activity);
            TunnelService tunnel = Screens.startService(activity);
            Screens.await("online");
            // Before any routing is saved, the tun has no disallowed list.
            assertNull(DeviceVpnBuilder.established().disallowedApplications);

            activity.appRouting();
            Screens.settle();
            View sheet = Screens.dialog();
            Screens.click(sheet, "Все, кроме выбранных");
            ListView list = find(sheet, ListView.class);
            // Clicks the first two data rows, which are the two installed apps; the result is
            // compared as a set, so row order does not matter.
            for (int row = 0; row < 2; row++) {
                int position = list.getHeaderViewsCount() + row;
                list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
            }
            Screens.click(sheet, "Сохранить");
            reconnect(activity, tunnel);
            assertEquals(new HashSet<>(Arrays.asList("org.example.mail", "org.example.maps")),
                    new HashSet<>(DeviceVpnBuilder.established().disallowedApplications));

            // Apps that are gone: the tun routes every app.
            new AppRouting(AppRouting.Mode.INCLUDE, Collections.singleton("org.example.gone"))
                    .save(activity);
            // reconnect() delivers the next started service intent, so this call must come before
            // it.
            TunnelService.applyAppRouting(activity);
            reconnect(activity, tunnel);
            assertNull(DeviceVpnBuilder.established().allowedApplications);
            assertNull(DeviceVpnBuilder.established().disallowedApplications);
        }
    }

    /** Hands the routing change to the service and waits until a new tun is online. */
    private static void reconnect(MainActivity activity, TunnelService tunnel)
            throws InterruptedException {
        // Kept so the loop can tell, by identity, when a new tun has been established.
        Object before = DeviceVpnBuilder.established();
        // Robolectric does not run a started service by itself, so the queued intent is passed to
        // onStartCommand by hand.
        tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        // Waits up to 100 rounds of 100 ms, about 10 seconds, for both a new builder result and
        // the online state, settling the UI between rounds.
        for (int i = 0; i < 100 && (DeviceVpnBuilder.established() == before
                || !"online".equals(TunnelService.snapshot().state)); i++) {
            Thread.sleep(100);
            Screens.settle();
        }
        // Fails here if the loop ran out of rounds.
        assertEquals("online", TunnelService.snapshot().state);
    }

    /**
     * Adds a launcher activity with a MAIN/LAUNCHER filter so the app counts as launchable; the
     * label is set on both the application and the activity info.
     */
    static void install(MainActivity activity, String packageName, String label) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        android.content.pm.ActivityInfo info = packages.addActivityIfNotPresent(launcher);
        info.applicationInfo.nonLocalizedLabel = label;
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Depth-first search that can return the root itself, returns the first match in child order,
     * and returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
