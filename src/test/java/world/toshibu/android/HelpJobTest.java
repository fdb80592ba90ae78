/*
 * The phone test enables back-invoked callbacks and signs in with a zero balance. It opens the
 * help page and checks the URI of each link it starts, then opens the how-to dialog. After that it
 * invokes the top back callback and expects the dashboard, with no default-priority callback left.
 * The TV test makes starting an activity fail when no handler exists. Support must then show the
 * address in a dialog that copies it to the clipboard.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.view.View;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Help: the phone help page and back, downloads and support links, the copy fallback. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
    @Test
    public void phoneHelpPageLinksAndBack() throws Exception {
        // Robolectric does not read android:enableOnBackInvokedCallback from the manifest.
        android.content.pm.ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Set on the shared application info before the activity is built, so its window registers
        // back callbacks with the dispatcher used below.
        app.privateFlagsExt |= android.content.pm.ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
        // Zero balance; after going back, the dashboard must show the top-up label.
        try (AccountService service = new AccountService(0)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.settle();
            Screens.signIn(SubscriptionAccount.get(activity), service, "help@example.com");
            View screen = activity.getWindow().getDecorView();
            Screens.click(screen, "Помощь");
            Screens.click(screen, "Клиенты для других ОС");
            // getNextStartedActivity consumes each started intent, so every later check sees only
            // the activity started by the next click.
            assertEquals("https://downloads.example/android/",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            Screens.click(screen, "Telegram · @helpdesk_example");
            assertEquals(activity.getString(R.string.support_url),
                    shadowOf(activity).getNextStartedActivity().getDataString());
            Screens.click(screen, "Как подключиться");
            assertTrue(Screens.text(Screens.dialog()).contains("Нажмите «Подключить VPN»"));

            WindowOnBackInvokedDispatcher back = (WindowOnBackInvokedDispatcher)
                    screen.getViewRootImpl().getOnBackInvokedDispatcher();
            // The top callback belongs to the help page, and invoking it returns to the dashboard.
            back.getTopCallback().onBackInvoked();
            Screens.settle();
            assertNull(Screens.find(screen, "Клиенты для других ОС"));
            assertNotNull(Screens.find(screen, "Пополнить баланс"));
            // No callback remains at default priority, so the dashboard does not capture system
            // back.
            assertNull(back.mOnBackInvokedCallbacks.get(OnBackInvokedDispatcher.PRIORITY_DEFAULT));
        }
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionSupportWithoutAHandlerOffersTheLinkToCopy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws, so
        // support() must use its dialog fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.support();
        Screens.settle();
        String address = activity.getString(R.string.support_url);
        assertTrue(Screens.text(Screens.dialog()).contains(address));
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(address, activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
