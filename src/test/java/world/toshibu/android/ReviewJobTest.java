package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Review prompt: legacy open count migrated, third entry prompts, rating opens the listing. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobTest {
    @Test
    public void thirdEntryPromptsAndRatingOpensTheListingForGood() throws Exception {
        // Written before the activity is built, so the first start finds the legacy count to
        // migrate.
        legacySettings(RuntimeEnvironment.getApplication(), 5);
        try (AccountService service = new AccountService(180)) {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Screens.settle();
            Screens.signIn(SubscriptionAccount.get(activity), service, "review@example.com");
            String screen = Screens.text(activity.getWindow().getDecorView());
            // The prompt text is Russian, and the screen dump serves as the failure message.
            assertTrue(screen, screen.contains("Нравится Toshibu?"));

            Screens.click(activity.getWindow().getDecorView(), "Оценить");
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
            assertFalse(Screens.text(activity.getWindow().getDecorView()).contains("Нравится Toshibu?"));

            // Destroying the activity and building new ones shows that the choice persists beyond
            // the first instance.
            controller.pause().stop().destroy();
            for (int entry = 0; entry < 3; entry++) {
                MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
                Screens.settle();
                assertFalse(Screens.text(again.getWindow().getDecorView()).contains("Нравится Toshibu?"));
            }
        }
    }

    /** Writes the legacy key-value settings (version 3) with this open count. */
    private static void legacySettings(Context context, int opens) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) stores only the low byte, so the key length and the
        // open count must each stay below 256.
        data.write(0);
        byte[] key = "pref_app_open_count".getBytes(StandardCharsets.US_ASCII);
        data.write(key.length);
        data.write(key);
        data.write(1);
        data.write(opens);
        byte[] body = data.toByteArray();
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        ByteBuffer file = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The 4-byte length prefix counts only the body, not itself.
        file.putInt(body.length).put(body);
        Files.write(new File(dir, "SETTING").toPath(), file.array());
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteBuffer info = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts leave the other bytes of the 112 as zero.
        info.putInt(0, (int) crc.getValue()).putInt(4, 3).putInt(28, body.length);
        Files.write(new File(dir, "SETTING.crc").toPath(), info.array());
    }
}
