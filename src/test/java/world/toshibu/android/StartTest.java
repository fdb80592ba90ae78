/*
 * Checks that MainActivity starts on a phone and, under Robolectric's television qualifier, on a
 * TV, showing the app name in both cases.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void phoneStartShowsTheDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        String screen = Screens.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Toshibu"));
        // No connect was asked for, so the tunnel reports idle.
        assertEquals("idle", TunnelService.snapshot().state);
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionStartShowsTheDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        // Under the television qualifier Dashboard.isTelevision holds, and the TV color resource
        // reads back as this exact ARGB value.
        assertTrue(Dashboard.isTelevision(activity));
        assertEquals(0xFF1B2322, activity.getColor(R.color.tv_dialog_surface));
        String screen = Screens.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Toshibu"));
    }
}
