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

    /** The first visible view showing exactly this text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible editable field, or null. */
    static android.widget.EditText field(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = field(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The decor view of the dialog shown last. */
    static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in:\n" + text(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Puts the core stand-in from stubs/core where the app looks for its native core. */
    static void core(android.content.Context context) throws java.io.IOException {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("native");
        java.nio.file.Files.createSymbolicLink(dir.resolve("libtoshibu.so"),
                java.nio.file.Paths.get("stubs/core/toshibu_core.py").toAbsolutePath());
        context.getApplicationInfo().nativeLibraryDir = dir.toString();
    }

    /** Starts the service that the app asked for, as Android does, and reports the network. */
    static TunnelService startService(android.app.Activity activity) {
        android.content.Intent started = shadowOf(activity).getNextStartedService();
        TunnelService tunnel = org.robolectric.Robolectric.buildService(TunnelService.class, started)
                .create().get();
        tunnel.onStartCommand(started, 0, 1);
        network(activity, true);
        return tunnel;
    }

    /** The device reports its active network with internet, or without it. */
    static void network(android.content.Context context, boolean internet) {
        android.net.ConnectivityManager connectivity =
                context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities =
                org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        shadowOf(connectivity).setNetworkCallbacksEnabled(true);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        settle();
    }

    /** Waits up to ten seconds for the tunnel to be in this state. */
    static void await(String state) throws InterruptedException {
        for (int i = 0; i < 100 && !state.equals(TunnelService.snapshot().state); i++) {
            Thread.sleep(100);
            settle();
        }
    }

    /** Signs in through the account stand-in as a new e-mail user. */
    static void signIn(SubscriptionAccount account, AccountService service, String email)
            throws Exception {
        boolean registering = account.requestCode(false, email);
        account.signIn(account.invalidate(), false, registering, email, service.code(email));
        settle();
    }

    /** Signs in as a new e-mail user and picks the catalog's first server. */
    static void signInWithServer(SubscriptionAccount account, AccountService service, String email)
            throws Exception {
        signIn(account, service, email);
        account.refresh(account.revision());
        account.select(account.revision(), account.view().servers.keySet().iterator().next());
        settle();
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
