/*
 * Drives MainActivity under Robolectric against a local AccountService. Each test clicks through
 * the dialogs the way a user would and then checks both SubscriptionAccount's View and the text on
 * screen. signIn requests a code and reads the issued code back from the service, so sign-in runs
 * without a real mailbox. A new service is started before and closed after each test.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, account, servers and top-up on the phone layout, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AccountService service;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The 180 passed here is what the test later reads back as the balance and as "180 ₽".
        service = new AccountService(180);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
    }

    @After
    public void stop() throws Exception {
        service.close();
    }

    /**
     * A null code signs in with the code the service issued; any other value is typed as given.
     */
    private void signIn(String email, String code) throws Exception {
        activity.account();
        Screens.settle();
        Screens.field(Screens.dialog()).setText(email);
        Screens.click(Screens.dialog(), "Получить код");
        // Read only after "Получить код" is clicked, so the service has issued a code for this
        // email.
        String sent = service.code(email);
        Screens.field(Screens.dialog()).setText(code == null ? sent : code);
        Screens.click(Screens.dialog(), "Войти");
    }

    @Test
    public void signInShowsBalanceServersAndPaymentLink() throws Exception {
        signIn("user@example.com", null);
        SubscriptionAccount.View view = SubscriptionAccount.get(activity).view();
        assertTrue(view.signedIn);
        // balance is a boxed Long, hence Long.valueOf.
        assertEquals(Long.valueOf(180), view.balance);

        activity.account();
        String sheet = Screens.text(Screens.dialog());
        assertTrue(sheet, sheet.contains("user@example.com") && sheet.contains("180 ₽"));

        activity.servers();
        String servers = Screens.text(Screens.dialog());
        assertTrue(servers, servers.contains("Германия") && servers.contains("Финляндия"));
        Screens.click(Screens.dialog(), "Германия");
        // Picking a row changes the selected server in the account's View.
        assertEquals("Германия", view(SubscriptionAccount.get(activity).view()));
        activity.servers();
        android.app.Dialog list = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Screens.click(Screens.dialog(), "Обновить список");
        // Refreshing replaces the dialog with a new instance, whose list now includes a server not
        // shown before.
        assertTrue(list != org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(Screens.text(Screens.dialog()).contains("Нидерланды"));

        // Clicked on the main screen, not in a dialog.
        Screens.click(activity.getWindow().getDecorView(), "Профиль");
        Screens.click(Screens.dialog(), "Пополнить баланс");
        Screens.click(Screens.dialog(), "360 ₽");
        Screens.click(Screens.dialog(), "Перейти к оплате");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Checks that choosing an amount opens the service's payment link in another activity.
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("https://service.example/pay/"));
        // The balance stays 180, since only the link was opened.
        assertEquals(Long.valueOf(180), SubscriptionAccount.get(activity).view().balance);
    }

    private static String view(SubscriptionAccount.View view) {
        String name = view.servers.get(view.selected);
        // Keeps the text after the first space: "x Германия" gives "Германия", a name with no
        // space is kept whole, and no selection gives "".
        return name == null ? "" : name.substring(name.indexOf(' ') + 1);
    }

    @Test
    public void wrongCodeIsRefusedWithTheAppsOwnMessage() throws Exception {
        // A fixed wrong code is sent instead of the issued one.
        signIn("other@example.com", "00000000");
        assertTrue(!SubscriptionAccount.get(activity).view().signedIn);
        String error = Screens.text(Screens.dialog());
        assertTrue(error, error.contains("Сервер отклонил данные входа"));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionTelegramSignInRefusesABadIdAndSignsOut() throws Exception {
        // Rebuilt so the activity uses the television qualifiers, whose layout offers Telegram
        // sign-in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        Screens.click(activity.getWindow().getDecorView(), "Войти через Telegram");
        android.widget.EditText id = Screens.field(Screens.dialog());
        id.setText("0");
        Screens.click(Screens.dialog(), "Получить код");
        // "0" is refused with an error set on the field itself, before any code is sent.
        assertEquals("Введите числовой Telegram ID.", String.valueOf(id.getError()));
        id.setText("42");
        Screens.click(Screens.dialog(), "Получить код");
        // The code is read for the id "42", the same way signIn reads it for an email.
        Screens.field(Screens.dialog()).setText(service.code("42"));
        Screens.click(Screens.dialog(), "Войти");
        assertTrue(SubscriptionAccount.get(activity).view().signedIn);

        activity.account();
        Screens.click(Screens.dialog(), "Выйти из аккаунта");
        assertTrue(!SubscriptionAccount.get(activity).view().signedIn);
        String screen = Screens.text(activity.getWindow().getDecorView());
        // After sign-out the main screen offers Telegram sign-in again.
        assertTrue(screen, screen.contains("Войти через Telegram"));
    }
}
