/*
 * Chooses a server by running a native probe over the candidate launches on its own thread. Server
 * names reported within one second of start are queued. The constructor first checks that the
 * network is usable, then starts the probe. The bridge callback drops duplicate, late or
 * post-close names, and an empty end marker is queued when probing stops. next() waits until the
 * deadline for a queued name and returns its launch, hasReserve() peeks for a waiting name, and
 * close() stops the bridge and wakes any waiter.
 */
package world.toshibu.android;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class AutoSelection implements AutoCloseable {
    private final NativeBridge.Trace trace;
    private final long start;
    private final long deadline;
    private final Map<String, SubscriptionAccount.Launch> rows;
    private final NativeBridge helper;
    private final ConnectivityManager connectivity;
    /**
     * An empty string marks the end of results; next() and hasReserve() treat any empty entry as
     * no name.
     */
    private static final String END = "";
    private final LinkedBlockingQueue<String> results =
            new LinkedBlockingQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    final Network network;
    private int attempt;
    private boolean finished;

    AutoSelection(VpnService service,
                  NativeBridge.Trace trace,
                  Map<String, SubscriptionAccount.Launch> candidates,
                  SubscriptionAccount account,
                  long preTunnelStart) throws IOException {
        this.trace = trace;
        // A concurrent copy is used because the probe thread reads the map while next() looks up
        // names.
        rows = new ConcurrentHashMap<>(candidates);
        connectivity = service.getSystemService(ConnectivityManager.class);
        network = connectivity.getActiveNetwork();
        // Runs before the bridge and thread exist, so a missing or changed network fails without
        // starting a probe.
        checkNetwork(false);
        start = SystemClock.elapsedRealtime();
        // The callback and next() share this 1000 ms deadline.
        deadline = start + 1_000;
        var seen = new HashSet<String>();
        helper = new NativeBridge(service, trace, result -> {
            // Each name is queued at most once, and only before the deadline while the selection
            // is still open.
            if (!closed.get() && SystemClock.elapsedRealtime() < deadline
                    && seen.add(result)) results.offer(result);
        });
        new Thread(() -> {
            try {
                helper.probe(rows, network, deadline, account, preTunnelStart);
            } catch (Exception failure) {
                if (!closed.get()) trace.event("vpn_selection", "phase", "failed",
                        "result", "bridge");
            } finally {
                // Empty marker tells next() that no further results will arrive.
                results.offer(END);
            }
        }, "toshibu-probe").start();
    }

    void checkNetwork(boolean allowChange) throws IOException {
        // The network captured at construction must still have internet and not be a VPN. When
        // allowChange is false, it must also still be the active network.
        var active = network == null ? null : connectivity.getNetworkCapabilities(network);
        if (active == null
                || !active.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                || !active.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            throw new IOException("Нет доступной сети. Проверьте подключение к интернету.");
        }
        if (!allowChange && !network.equals(connectivity.getActiveNetwork())) {
            throw new IOException("Сеть изменилась. Повторите подключение.");
        }
    }

    boolean hasReserve() {
        // True only when a real name is waiting at the head; an empty queue or the end marker
        // gives false.
        var peeked = results.peek();
        return peeked != null && !peeked.isEmpty();
    }

    SubscriptionAccount.Launch next() throws Exception {
        if (closed.get() || finished) {
            throw new IOException("Нет доступных серверов для автовыбора");
        }
        // After the deadline the wait is 0, so poll returns only a name already queued.
        var clockWait = Math.max(0, deadline - SystemClock.elapsedRealtime());
        String name = results.poll(clockWait, TimeUnit.MILLISECONDS);
        long elapsed = SystemClock.elapsedRealtime() - start;
        // The first attempt succeeds only within 1000 ms; later attempts accept any queued name.
        // For example, if attempt is 0 and a name is polled at 1200 ms, this fails with "timeout".
        if (name != null && !name.isEmpty() && !closed.get()
                && (attempt != 0 || elapsed < 1_000)) {
            trace.event("vpn_selection", "phase", "selected", "ms",
                    Long.toString(elapsed), "candidates", Integer.toString(rows.size()),
                    "attempt", Integer.toString(++attempt));
            return rows.get(name);
        }
        // Once finished, every later call throws at the first check.
        finished = true;
        trace.event("vpn_selection", "phase", "failed", "ms",
                Long.toString(elapsed), "candidates", Integer.toString(rows.size()),
                "result", elapsed >= 1_000 ? "timeout" : "unavailable");
        // Network failures are reported ahead of the generic message. After at least one attempt,
        // a change of active network is allowed.
        checkNetwork(attempt > 0);
        throw new IOException("Нет доступных серверов для автовыбора");
    }

    @Override public void close() {
        // compareAndSet makes close run once. Clearing the queue and then queuing END wakes a
        // blocked next() so it ends at once.
        if (closed.compareAndSet(false, true)) {
            results.clear();
            results.offer(END);
            helper.close();
        }
    }
}
