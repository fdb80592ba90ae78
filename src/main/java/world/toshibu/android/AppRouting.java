/*
 * Holds the per-app VPN routing choice: all apps, only the listed packages, or all but the listed
 * packages. load() and save() keep it in private preferences, and applyTo() passes it to a
 * VpnService.Builder. Instances cannot be changed after construction.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class AppRouting {
    enum Mode {
        ALL,
        INCLUDE,
        EXCLUDE;

        /**
         * Any unknown or null name falls back to ALL.
         */
        static Mode fromName(String name) {
            return INCLUDE.name().equals(name) ? INCLUDE
                    : EXCLUDE.name().equals(name) ? EXCLUDE : ALL;
        }
    }

    static final class EmptySelection extends IOException {}

    static final AppRouting ALL = new AppRouting(Mode.ALL, Collections.emptySet());

    final Mode mode;
    final Set<String> packages;

    AppRouting(Mode mode, Set<String> packages) {
        this.mode = mode;
        // The package set is copied and wrapped, so later changes to the caller's set do not reach
        // this instance.
        this.packages = Collections.unmodifiableSet(new HashSet<>(packages));
    }

    static AppRouting load(Context context) {
        SharedPreferences values = preferences(context);
        // When "mode" has never been saved, the boolean "selected_only" decides between INCLUDE
        // and ALL.
        Mode fallback = values.getBoolean("selected_only", false) ? Mode.INCLUDE : Mode.ALL;
        return new AppRouting(Mode.fromName(values.getString("mode", fallback.name())),
                values.getStringSet("packages", Collections.<String>emptySet()));
    }

    void save(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString("mode", mode.name())
                .putStringSet("packages", packages);
        editor.apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_routing", Context.MODE_PRIVATE);
    }

    boolean sameScope(AppRouting other) {
        // Packages are ignored under ALL, so two ALL values match even when their sets differ.
        return mode == other.mode && (mode == Mode.ALL || packages.equals(other.packages));
    }

    /**
     * Packages that are not installed are skipped. If none was added, including when the set is
     * empty, EmptySelection is thrown.
     */
    void applyTo(VpnService.Builder builder, PackageManager packageManager) throws EmptySelection {
        if (mode == Mode.ALL) return;
        boolean selected = false;
        for (String packageName : packages) {
            try {
                packageManager.getApplicationInfo(packageName, 0);
                if (mode == Mode.INCLUDE) builder.addAllowedApplication(packageName);
                else builder.addDisallowedApplication(packageName);
                selected = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (!selected) throw new EmptySelection();
    }
}
