package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Per-app routing: pick apps by search, save, and the rule for apps that are gone. */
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
        Screens.click(sheet, "Только выбранные");
        String text = Screens.text(sheet);
        assertTrue(text, text.contains("Выберите приложения."));
        Screens.field(sheet).setText("карт");
        ListView list = find(sheet, ListView.class);
        int headers = list.getHeaderViewsCount();
        assertEquals(1, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
        list.performItemClick(list.getAdapter().getView(headers, null, list), headers, 0);
        assertTrue(Screens.text(sheet).contains("Выбрано приложений: 1"));
        Screens.click(sheet, "Сохранить");

        AppRouting saved = AppRouting.load(activity);
        assertEquals(AppRouting.Mode.INCLUDE, saved.mode);
        assertEquals(Collections.singleton("org.example.maps"), saved.packages);
    }

    @Test
    public void aSelectionOfAppsThatAreGoneIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelService service = Robolectric.buildService(TunnelService.class).create().get();
        try {
            new AppRouting(AppRouting.Mode.INCLUDE, Collections.singleton("org.example.gone"))
                    .applyTo(service.new Builder(), activity.getPackageManager());
            throw new AssertionError("an empty selection was accepted");
        } catch (AppRouting.EmptySelection expected) {
        }
        assertTrue(AppRouting.ALL.sameScope(new AppRouting(AppRouting.Mode.ALL,
                Collections.singleton("org.example.maps"))));
    }

    private static void install(MainActivity activity, String packageName, String label) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        android.content.pm.ActivityInfo info = packages.addActivityIfNotPresent(launcher);
        info.applicationInfo.nonLocalizedLabel = label;
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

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
