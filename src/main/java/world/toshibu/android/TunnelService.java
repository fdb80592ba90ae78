/*
 * The app's VpnService. connect, disconnect and applyAppRouting send intents to it; a worker
 * thread gets a launch from SubscriptionAccount (a fixed or imported profile, or an automatic
 * choice probed by AutoSelection), establishes the tun interface with the saved app routing and
 * hands it to NativeBridge.run. The core's status lines become the static Snapshot that the
 * screens read, and listeners run on the main thread after each change. A ConnectivityManager
 * callback feeds PhysicalNetworkMonitor, whose commands go to the running bridge.
 */
package world.toshibu.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The static fields are shared by every caller and the screens. The instance fields belong to the
 * running service, and bridge, selection and monitor are only touched while holding this object's
 * lock.
 */
public final class TunnelService extends VpnService {
    /**
     * These intents carry only an action and are always addressed to this class, so no data comes
     * with them.
     */
    private static final String CONNECT = "world.toshibu.android.CONNECT";
    private static final String DISCONNECT = "world.toshibu.android.DISCONNECT";
    private static final String ROUTING = "world.toshibu.android.ROUTING";
    private static final String CHANNEL = "vpn";
    /**
     * Listener calls and the final stopSelf are posted here, so they run on the main thread
     * whichever thread publishes.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so publish's loop is unaffected when a screen adds or removes a listener
     * during it.
     */
    private static final CopyOnWriteArraySet<Runnable> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Replaced whole and never changed in place; since Snapshot's fields are final, a reader
     * always sees one consistent snapshot.
     */
    private static volatile Snapshot current = Snapshot.IDLE;

    /**
     * state is one of idle, connecting, online, retrying, blocked or error. resolved is the launch
     * name, pingMs -1 means unknown, and failure is the core's last failure word, empty when there
     * is none. This class never builds one with a null failure, which retryHint's switch needs.
     */
    static final class Snapshot {
        static final Snapshot IDLE = new Snapshot("idle", "", "", -1, null, "");
        final String state, detail, resolved, transport;
        final long pingMs;
        private final String failure;

        Snapshot(String state, String detail, String resolved, long pingMs, String transport,
                 String failure) {
            this.state = state;
            this.detail = detail;
            this.resolved = resolved;
            this.pingMs = pingMs;
            this.transport = transport;
            this.failure = failure;
        }

        /**
         * Keeps resolved, ping, transport and failure, so a failure word survives state changes
         * until an online snapshot clears it.
         */
        Snapshot with(String state, String detail) {
            return new Snapshot(state, detail, resolved, pingMs, transport, failure);
        }

        /**
         * What the app does next, worded from the core's last failure word.
         */
        String retryHint() {
            // Example: "timeout" gives its own retry text; an empty or unknown word gives the
            // generic connecting text.
            switch (failure) {
                case "admission": return "Сервер не принял ключ. Получаем новый.";
                case "certificate": return "Сертификат сервера не подтверждён. Проверьте профиль.";
                case "ech": return "Сервер не поддержал защиту ECH. Повторяем попытку.";
                case "policy": return "Сеть запрещает подключение. Повторяем попытку.";
                case "timeout": return "Сервер не ответил вовремя. Повторяем попытку.";
                case "dns": return "Не удалось найти адрес сервера. Повторяем попытку.";
                case "connection": return "Не удалось соединиться с сервером. Повторяем попытку.";
                case "path_unresponsive": return "Сеть перестала отвечать. Ищем другой путь.";
                default: return "Устанавливаем защищённое соединение.";
            }
        }
    }

    static Snapshot snapshot() { return current; }

    static void addStateListener(Runnable listener) { LISTENERS.add(listener); }

    static void removeStateListener(Runnable listener) { LISTENERS.remove(listener); }

    private static void publish(Snapshot next) {
        // Set before posting, and listeners read snapshot() rather than a passed value, so a
        // listener may already see a later snapshot.
        current = next;
        MAIN.post(() -> { for (Runnable listener : LISTENERS) listener.run(); });
    }

    static void connect(Context context) { send(context, CONNECT); }

    static void disconnect(Context context) { send(context, DISCONNECT); }

    static void applyAppRouting(Context context) { send(context, ROUTING); }

    static void clearError() {
        // Only an error goes back to idle; any other state is left as it is.
        if ("error".equals(current.state)) publish(Snapshot.IDLE);
    }

    private static void send(Context context, String action) {
        Intent intent = new Intent(context, TunnelService.class).setAction(action);
        // On Android 8 and later startForegroundService obliges the service to call
        // startForeground soon, which onStartCommand does first for CONNECT. The other actions use
        // startService.
        if (CONNECT.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Created in onCreate and used by every later path.
     */
    private NativeBridge.Trace trace;
    /**
     * Keeps the physical network state; both the network callbacks and connectOnce read it under
     * this object's lock.
     */
    private final PhysicalNetworkMonitor monitor = new PhysicalNetworkMonitor();
    private ConnectivityManager.NetworkCallback callback;
    /**
     * At most one live worker: a CONNECT while it runs is logged as a duplicate.
     */
    private Thread worker;
    /**
     * Written by stop and onDestroy and read by the worker thread, so volatile.
     */
    private volatile boolean stopping;
    /**
     * Set before the bridge is closed for a routing change, so work loops instead of ending.
     */
    private volatile boolean reconnect;
    private NativeBridge bridge;
    private AutoSelection selection;
    /**
     * The routing used for the current tun; a ROUTING intent compares the saved routing against
     * it.
     */
    private AppRouting routing = AppRouting.ALL;

    @Override
    public void onCreate() {
        super.onCreate();
        trace = new NativeBridge.Trace(this);
        trace.event("vpn_service", "phase", "created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (CONNECT.equals(action)) {
            // Called even for a duplicate, since every CONNECT may have come through
            // startForegroundService.
            startForeground(1, notification());
            if (worker != null && worker.isAlive()) {
                trace.event("vpn_service", "phase", "duplicate");
            } else {
                trace.event("vpn_service", "phase", "start");
                stopping = false;
                // Published before the thread starts, so screens show connecting at once.
                publish(new Snapshot("connecting", "", "", -1, null, ""));
                // Starts watching networks before the worker, so connectOnce finds the monitor
                // already fed.
                observeNetworks();
                worker = new Thread(this::work, "toshibu-tunnel");
                worker.start();
            }
        } else if (DISCONNECT.equals(action)) {
            stop();
        } else if (ROUTING.equals(action)) {
            // Reconnects only when a worker is live and the saved scope differs. With no worker,
            // the service was started only for this intent and stops.
            if (worker != null && worker.isAlive() && !AppRouting.load(this).sameScope(routing)) {
                publish(current.with("retrying", getString(R.string.app_routing_reconnecting)));
                reconnect = true;
                // Closing the bridge makes run return, and work sees reconnect and loops.
                closeBridge();
            } else if (worker == null || !worker.isAlive()) {
                stopSelf();
            }
        }
        // The system does not recreate the service after killing it; only a new CONNECT starts a
        // tunnel.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        trace.event("vpn_service", "phase", "revoked");
        stop();
    }

    @Override
    public void onDestroy() {
        // Set first, so the worker treats the failure caused by closing the bridge as a normal
        // end.
        stopping = true;
        closeBridge();
        unobserveNetworks();
        trace.event("vpn_service", "phase", "destroyed");
        super.onDestroy();
    }

    private void stop() {
        trace.event("vpn_service", "phase", "stop");
        stopping = true;
        closeBridge();
        unobserveNetworks();
        // With a live worker, idle is left to the worker's finally block, which knows whether the
        // run ended in an error.
        if (worker == null || !worker.isAlive()) publish(Snapshot.IDLE);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Locked so it cannot interleave with connectOnce assigning bridge or selection.
     */
    private synchronized void closeBridge() {
        if (selection != null) selection.close();
        if (bridge != null) bridge.close();
    }

    /**
     * Connects until stopped; a routing change closes the bridge and sets reconnect, so the loop
     * establishes a new tun with the new routing.
     */
    private void work() {
        SubscriptionAccount account = SubscriptionAccount.get(this);
        // The end state stays idle unless a failure arrives while not stopping.
        String ending = "idle", detail = "";
        try {
            do {
                // Cleared on each pass, so only a routing change during this pass causes another
                // one.
                reconnect = false;
                connectOnce(account);
            } while (reconnect && !stopping);
        } catch (CancellationException cancelled) {
            // A sign-out or a new selection ended this launch.
        } catch (Exception failure) {
            // While stopping, exceptions come from the bridge being closed on purpose and are not
            // shown.
            if (!stopping) {
                ending = "error";
                detail = SubscriptionAccount.feedback(failure);
                trace.event("vpn_service", "phase", "failed");
            }
        } finally {
            // Cleared under the lock, so a later closeBridge or network change does not touch a
            // finished bridge.
            synchronized (this) { bridge = null; selection = null; }
            Snapshot last = current;
            // Example: the core last sent failure=timeout and run returned without a stop, so the
            // end state is error with the timeout hint. An explicit failure keeps its own detail,
            // and a stop or a clean end gives IDLE.
            publish("error".equals(ending) ? last.with("error", detail)
                    : !stopping && !last.failure.isEmpty() ? last.with("error", last.retryHint())
                    : Snapshot.IDLE);
            // Checked on the main thread, where CONNECT is also handled: if a new worker has
            // already started, the service is not stopped under it.
            MAIN.post(() -> { if (worker == null || !worker.isAlive()) { stopForeground(true); stopSelf(); } });
        }
    }

    private void connectOnce(SubscriptionAccount account) throws Exception {
        // One revision is read up front and passed to every account call in this pass.
        long rev = account.revision();
        SubscriptionAccount.Launch launch;
        // The active network unless automatic selection picks another one below.
        Network network = getSystemService(ConnectivityManager.class).getActiveNetwork();
        if (account.view().automatic) {
            Map<String, SubscriptionAccount.Launch> candidates = account.prepareAuto(rev,
                    () -> stopping, () -> publish(current.with("connecting", "Готовим серверы…")));
            AutoSelection chosen = new AutoSelection(this, trace, candidates, account,
                    SystemClock.elapsedRealtime());
            // If stop ran while candidates were being probed, closeBridge saw no selection, so it
            // is closed here instead.
            synchronized (this) {
                if (stopping) { chosen.close(); throw new CancellationException(); }
                selection = chosen;
            }
            launch = chosen.next();
            network = chosen.network;
        } else {
            launch = account.cachedLaunch(rev);
            // A cached launch is preferred; otherwise one is fetched.
            if (launch == null) launch = account.launch(rev, false);
        }
        // Ends as a cancellation, so work reports idle and not an error.
        if (launch == null || launch.profile == null || !account.canStart(launch))
            throw new CancellationException();
        // A fresh snapshot names the launch and clears the previous pass's failure word.
        publish(new Snapshot("connecting", "", launch.name, -1, null, ""));
        // The tun is closed when run returns or throws.
        try (ParcelFileDescriptor tun = establish(launch)) {
            NativeBridge next = new NativeBridge(this, trace, this::report);
            synchronized (this) {
                // A stop that comes after establish returns before run; try-with-resources still
                // closes the tun.
                if (stopping) return;
                bridge = next;
                // A network change that came before the bridge existed is replayed now; with no
                // command but no network, the core is told "offline" before run.
                String command = monitor.nextCommand();
                if (command == null && monitor.isOffline()) command = "offline";
                if (command != null) next.networkCommand(command);
            }
            // Blocks until the core exits or the bridge is closed.
            next.run(launch, tun, network);
        }
        // An admission failure is reported to the account only when the run ended on its own and
        // the launch has a binding.
        if (current.failure.equals("admission") && !stopping && !reconnect && !launch.binding.isEmpty()) {
            account.rejected(launch);
        }
    }

    private ParcelFileDescriptor establish(SubscriptionAccount.Launch launch) throws Exception {
        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1400)
                .addAddress(InetAddress.getByName("10.111.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0);
        for (String dns : launch.profile.dnsServers) builder.addDnsServer(InetAddress.getByName(dns));
        // Saved so a later ROUTING intent can compare scopes.
        routing = AppRouting.load(this);
        try {
            routing.applyTo(builder, getPackageManager());
        } catch (AppRouting.EmptySelection empty) {
            publish(current.with("connecting", getString(R.string.app_routing_empty_error)));
        }
        ParcelFileDescriptor tun = builder.establish();
        // establish returns null when the app is not prepared as the VPN.
        if (tun == null) throw new IOException("Система Android не разрешила VPN-подключение.");
        trace.event("vpn_tun", "phase", "established");
        return tun;
    }

    /**
     * Turns one line of the core's status into the snapshot.
     */
    private void report(String value) {
        // Dispatches on the line's prefix and ignores lines it doesn't know. Example: "ping=42"
        // keeps the state and sets pingMs to 42, "ping=unavailable" sets -1, and "failure=timeout"
        // becomes retrying with the timeout hint.
        Snapshot last = current;
        if (value.startsWith("state=")) {
            String state = value.substring("state=".length());
            // Only online clears the failure word and detail. offline shows the no-network text,
            // and other states keep the current detail.
            publish(state.equals("online")
                    ? new Snapshot("online", "", last.resolved, last.pingMs, last.transport, "")
                    : state.equals("dialing") ? last.with("connecting", last.detail)
                    : state.equals("blocked") ? last.with("blocked", last.detail)
                    : last.with("retrying", state.equals("offline") ? "Нет сети." : last.detail));
        } else if (value.startsWith("transport=")) {
            publish(new Snapshot(last.state, last.detail, last.resolved, last.pingMs,
                    value.substring("transport=".length()), last.failure));
        } else if (value.startsWith("ping=")) {
            String ping = value.substring("ping=".length());
            publish(new Snapshot(last.state, last.detail, last.resolved,
                    ping.equals("unavailable") ? -1 : Long.parseLong(ping), last.transport, last.failure));
        } else if (value.startsWith("failure=")) {
            // The failure resets ping to -1 and takes its detail from retryHint.
            Snapshot failed = new Snapshot("retrying", "", last.resolved, -1, last.transport,
                    value.substring("failure=".length()));
            publish(failed.with("retrying", failed.retryHint()));
        } else if (value.equals("session_limit") || value.equals("session_conflict")) {
            // Only the detail changes; the state stays as it was.
            publish(last.with(last.state, value.equals("session_limit")
                    ? "Достигнут предел одновременных подключений."
                    : "Ключ используется на другом устройстве."));
        } else if (value.equals("try_next")) {
            publish(last.with("retrying", "Пробуем другой сервер."));
        }
    }

    private void observeNetworks() {
        // Registers once; the request needs INTERNET and NOT_VPN, so the app's own tun is not
        // reported.
        if (callback != null) return;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // The monitor returns false when nothing changed, and then no command is sent.
                synchronized (TunnelService.this) { if (!monitor.available(network.getNetworkHandle())) return; }
                changed("available");
            }

            @Override public void onLost(Network network) {
                synchronized (TunnelService.this) { if (!monitor.lost(network.getNetworkHandle())) return; }
                changed("lost");
            }
        };
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), callback);
        trace.event("vpn_network", "phase", "observing");
    }

    private void changed(String phase) {
        trace.event("vpn_network", "phase", phase);
        synchronized (this) {
            // With no bridge, nextCommand is not called, and connectOnce asks for it when it
            // creates the next bridge.
            if (bridge == null) return;
            String command = monitor.nextCommand();
            if (command != null) bridge.networkCommand(command);
        }
    }

    private void unobserveNetworks() {
        if (callback == null) return;
        try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {}
        callback = null;
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is allowed, so this runs on every CONNECT.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping opens the main screen, and the action sends DISCONNECT. Separate request codes
        // keep the two PendingIntents apart, and FLAG_IMMUTABLE is needed on newer Android.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, TunnelService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("VPN включён")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
                .build();
    }
}
