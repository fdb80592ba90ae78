/*
 * Throws an exception, has DiagnosticLog capture it and recover it, and then opens the diagnostics
 * sheet to check that the crash and the open event are listed. Pressing the share button must
 * start a chooser. That chooser wraps a send intent whose stream is a text/plain content URI. The
 * test reads the report through the content resolver and checks its JSON first line and the crash
 * event.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics: a crash is captured and recovered, previewed, exported and shared. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobTest {
    @Test
    public void crashIsRecoveredPreviewedAndSharedAsAFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The crash is thrown on purpose so that captureCrash receives a real exception with its
        // type.
        try {
            activity.primary();
            throw new IllegalStateException("test crash");
        } catch (RuntimeException crash) {
            DiagnosticLog.captureCrash(activity, crash);
        }
        // Recovered before the sheet opens, so the sheet can list it.
        DiagnosticLog.recoverCrash(activity);
        activity.diagnostics();
        Screens.settle();
        String sheet = Screens.text(Screens.dialog());
        // The sheet separates the event name from its fields with two spaces.
        assertTrue(sheet, sheet.contains("app_crash  type=java.lang.IllegalStateException"));
        assertTrue(sheet, sheet.contains("ui_diagnostics  phase=opened"));

        Screens.click(Screens.dialog(), "Поделиться");
        // The chooser's EXTRA_INTENT holds the send intent, whose EXTRA_STREAM is the report URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("text/plain", activity.getContentResolver().getType(report));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(report)) {
            // Robolectric's pipe is a plain file, so an early read sees EOF: wait for the writer.
            for (int i = 0; i < 250 && in.available() == 0; i++) Thread.sleep(20);
            // After the first bytes arrive (within 250 × 20 ms, about 5 seconds), the extra 200 ms
            // gives the writer time to finish before transferTo reads to EOF.
            Thread.sleep(200);
            in.transferTo(text);
        }
        // The first line is the report header carrying the build version; the crash event comes on
        // a later line.
        String[] lines = text.toString(StandardCharsets.UTF_8.name()).split("\n");
        assertTrue(lines[0], lines[0].contains("\"event\":\"report\""));
        assertTrue(lines[0], lines[0].contains("\"version\":\"" + BuildConfig.VERSION_NAME + "\""));
        assertTrue(String.join("\n", lines), String.join("\n", lines).contains("\"app_crash\""));
        // A path below the report URI gets no type, so only the exact report URI is served as
        // text.
        assertEquals(null, activity.getContentResolver().getType(
                report.buildUpon().appendPath("x").build()));
    }
}
