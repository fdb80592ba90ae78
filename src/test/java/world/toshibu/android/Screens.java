package world.toshibu.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads what a screen shows, for the tests and the start command. */
final class Screens {
    private Screens() {}

    /** Lets the app's background executors finish and runs what they posted to the main thread. */
    static void settle() {
        for (int round = 0; round < 20; round++) {
            try {
                SubscriptionAccount.LOCAL.submit(() -> {}).get();
                SubscriptionAccount.IO.submit(() -> {}).get();
                Thread.sleep(20);
            } catch (Exception interrupted) {
                throw new AssertionError(interrupted);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
