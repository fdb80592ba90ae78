/*
 * Tracks which network handles are currently available and, through nextCommand, turns each batch
 * of changes into one command: "offline" when the set empties, "wake" when it refills after being
 * offline, otherwise "check_path".
 */
package world.toshibu.android;

import java.util.HashSet;
import java.util.Set;

final class PhysicalNetworkMonitor {
    private final Set<Long> networks = new HashSet<>();
    /**
     * Starts true, so the first nextCommand call always reports the current state.
     */
    private boolean changed = true;
    private boolean offline;

    boolean available(long network) {
        if (!networks.add(network)) return false;
        changed = true;
        return true;
    }

    boolean lost(long network) {
        if (!networks.remove(network)) return false;
        changed = true;
        return true;
    }

    boolean isOffline() { return offline; }

    String nextCommand() {
        if (!changed) return null;
        changed = false;
        if (networks.isEmpty()) {
            if (offline) return null;
            offline = true;
            return "offline";
        }
        if (offline) {
            offline = false;
            return "wake";
        }
        return "check_path";
    }
}
