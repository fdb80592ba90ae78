/*
 * Renders MainActivity twice with Robolectric's native graphics. The phone run uses the class's
 * phone qualifiers, and the tv run overrides them with television ones. Each run starts
 * AccountService, creates the activity, and draws its decor view into a bitmap. It then writes
 * that bitmap as a PNG under target and prints the visible text.
 */
package world.toshibu.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of {@code mvn test}): starts the account and core
 * stand-ins, creates ToshibuApplication and MainActivity from the manifest, prints what the
 * screen shows and saves it as target/screen-&lt;mode&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void phone() throws Exception {
        show("phone");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tv() throws Exception {
        show("tv");
    }

    private static void show(String mode) throws Exception {
        // The account service runs while the activity starts, and try-with-resources stops it
        // after the capture.
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            Screens.settle();
            View screen = activity.getWindow().getDecorView();
            // The size comes from the qualifiers: 411dp at xxhdpi (3 px per dp) is about 1233 px
            // wide, and 960dp at xhdpi is about 1920; createBitmap throws on a zero size, so
            // layout must have run first.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream fails if the target directory does not exist.
            String file = "target/screen-" + mode + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Toshibu on " + mode + " (" + file + ") ==\n"
                    + Screens.text(screen));
        }
    }
}
