/*
 * Signs in, tells the account process to stop serving the catalog, and then pauses and resumes the
 * activity. After that resume the warning dialog must appear. The test confirms it, then pauses
 * and resumes again while the catalog is still down. It then checks that no new dialog was created
 * and that the account view's warning text is empty.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Catalog warning: shown once per outage, kept away after it is acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class CatalogWarningJobTest {
    @Test
    public void outageWarnsOnceUntilAcknowledged() throws Exception {
        try (AccountService service = new AccountService(180)) {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            Screens.settle();
            Screens.signIn(SubscriptionAccount.get(controller.get()), service, "outage@example.com");
            service.command("catalog down");
            // The warning is expected after this resume pass, not right after the command.
            controller.pause().resume();
            Screens.settle();
            Dialog warning = ShadowDialog.getLatestDialog();
            String text = Screens.text(Screens.dialog());
            assertTrue(text, text.contains("Не удалось обновить подписку"));
            ((AlertDialog) warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.settle();

            controller.pause().resume();
            Screens.settle();
            // The latest dialog is still the same instance, so the second resume showed no new
            // warning even though the outage continues.
            assertEquals(warning, ShadowDialog.getLatestDialog());
            assertEquals("", SubscriptionAccount.get(controller.get()).view().catalogWarning);
        }
    }
}
