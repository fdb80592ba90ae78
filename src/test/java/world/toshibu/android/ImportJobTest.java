/*
 * Runs the TV profile menu against a signed-in activity. menu() opens the popup and performs the
 * item whose title matches exactly. pick() registers the file content under a content URI and then
 * answers the pending open-document request with it. The main test imports a JSON profile and sets
 * its dial address, attaches the PEM kept beside the account service script, and saves. It then
 * connects and disconnects with that profile, opens its details and removes it. The second test
 * imports malformed JSON and expects the parse feedback with nothing saved.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** TV profile menu: import a profile file with its PEM, connect with it, see details, remove. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ImportJobTest {
    private static final String PROFILE = "{\"origin\":\"exit.example:443\",\"transport\":\"h3-h2\","
            + "\"ech\":true,\"trust\":\"pem\",\"token\":\"secret-token\"}";
    private AccountService service;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        service = new AccountService(180);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.core(activity);
        Screens.signIn(SubscriptionAccount.get(activity), service, "tv@example.com");
    }

    @After
    public void stop() throws Exception {
        service.close();
    }

    /**
     * The content is registered before the result is delivered, so the activity finds it when it
     * reads the URI; a pending open-document request is required, or .intent fails on null.
     */
    private void pick(String name, String content) {
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle();
    }

    /**
     * The popup is the latest one Robolectric saw; performItemAction runs the item's handler as a
     * tap would, and a missing title fails the test.
     */
    private void menu(String item) {
        activity.profileMenu(activity.getWindow().getDecorView());
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
                ((com.android.internal.view.menu.MenuBuilder) popup.getMenu())
                        .performItemAction(popup.getMenu().getItem(i), 0);
                Screens.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void importReviewSaveDetailsAndRemove() throws Exception {
        menu("Импортировать профиль");
        pick("client.json", PROFILE);
        String review = Screens.text(Screens.dialog());
        assertTrue(review, review.contains("Адрес первого узла") && review.contains("1.1.1.1, 1.0.0.1"));
        Screens.field(Screens.dialog()).setText("127.0.0.1:443");
        Screens.click(Screens.dialog(), "Выбрать PEM");
        pick("exit.pem", new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/account/service.pem")), StandardCharsets.UTF_8));
        Screens.click(Screens.dialog(), "Сохранить");

        ProfileStore.Profile saved = ProfileStore.load(activity);
        assertEquals("127.0.0.1:443", saved.dialAddress);
        // The manual flag shows that the account now uses the imported profile.
        assertTrue(SubscriptionAccount.get(activity).view().manual);

        // The imported profile connects like an issued one, and the button disconnects.
        activity.primary();
        // Unlike ConnectJobTest, consent is required here, so a missing request fails with a null
        // pointer.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        TunnelService tunnel = Screens.startService(activity);
        Screens.await("online");
        String dashboard = Screens.text(activity.getWindow().getDecorView());
        assertTrue(dashboard, dashboard.contains("VPN подключён")
                && dashboard.contains("Импортированный профиль • ") && dashboard.contains("http/3"));
        // A second press while online queues a stop intent, which is delivered to the same service
        // instance.
        activity.primary();
        tunnel.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        Screens.await("idle");
        assertEquals("idle", TunnelService.snapshot().state);

        menu("Сведения о профиле");
        String details = Screens.text(Screens.dialog());
        // The details show the profile's origin, not the dial address, and describe the h3-h2
        // transport as HTTP/3 with HTTP/2 fallback.
        assertTrue(details, details.contains("exit.example:443") && details.contains("HTTP/3 с резервным HTTP/2")
                && details.contains("Обязательная защита"));

        menu("Удалить профиль");
        Screens.click(Screens.dialog(), "Удалить");
        assertNull(ProfileStore.load(activity));
    }

    @Test
    public void aBadFileIsRefused() throws Exception {
        menu("Импортировать профиль");
        // An origin given as a number instead of a string gives the PARSE failure; its feedback
        // appears in the dialog and nothing is stored.
        pick("client.json", "{\"origin\": 5}");
        String shown = Screens.text(Screens.dialog());
        assertTrue(shown, shown.contains(ProfileStore.Failure.PARSE.feedback));
        assertNull(ProfileStore.load(activity));
    }
}
