/*
 * Shows a sheet where the user picks a routing mode (all apps, only the chosen apps, or every app
 * except the chosen ones) and a set of launchable apps, then passes the result to a callback on
 * Save. The constructor restores a draft from a saved Bundle or from the stored AppRouting and
 * wires the two switches, the search field and the list. load() scans apps on a background
 * executor and posts the result back to the UI thread. There filter() rebuilds the visible rows,
 * and updateStatus() refreshes the status line and enables or disables Save. The selected set is
 * shared by the row click handler, the adapter and the save action.
 */
package world.toshibu.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

final class AppRoutingPicker {
    private final Activity activity;
    private final PhoneStyle style;
    private final PackageManager manager;
    /**
     * Package names currently ticked. The adapter reads it for check marks and Save passes it to
     * the callback. Until load() finishes it may still hold names that are no longer installed.
     */
    private final Set<String> selected;
    private final Button save;
    private final Switch selectedOnly;
    private final Switch excluded;
    private final PhoneSheet.Field search;
    private final ListView list;
    private final TextView status;
    private final AppList rows = new AppList();
    final PhoneSheet dialog;
    /**
     * Stays empty until load() posts the scanned apps; it is read and replaced only on the UI
     * thread.
     */
    private List<Entry> installed = Collections.emptyList();
    /**
     * load() clears loading on both success and failure. While either loading or failed is set,
     * updateStatus() keeps Save disabled in a choosing mode.
     */
    private boolean loading = true;
    private boolean failed;

    AppRoutingPicker(Activity activity,
                     PhoneStyle style,
                     boolean active,
                     Bundle saved,
                     Consumer<AppRouting> applied) {
        this.activity = activity;
        this.style = style;
        manager = activity.getPackageManager();
        AppRouting current = AppRouting.load(activity);
        AppRouting.Mode startedMode = current.mode;
        // A saved Bundle takes priority over stored settings, so recreation keeps the unsaved
        // draft. The stored mode is also the fallback when the bundle has no "mode" key.
        var draftMode = saved == null
                ? startedMode
                : AppRouting.Mode.fromName(saved.getString("mode", startedMode.name()));
        // Copied into a new set, so toggling rows never changes current.packages or the bundle's
        // list.
        selected = new HashSet<>(
                saved == null ? current.packages : saved.getStringArrayList("packages"));
        list = new ListView(activity);
        list.setDivider(null);
        list.setHeaderDividersEnabled(false);
        list.setItemsCanFocus(true);
        save = style.button(activity.getString(R.string.app_routing_save), 0,
                PhoneStyle.ButtonStyle.PRIMARY, () -> {
                    // The mode is read from the switches at tap time, and the selected set is
                    // passed as it stands then.
                    applied.accept(new AppRouting(mode(), selected));
                    dismiss();
                });
        dialog = new PhoneSheet(activity, style,
                activity.getString(R.string.app_routing_title), R.drawable.phone_routing,
                list, save);
        // INCLUDE turns on the first switch and EXCLUDE the second; ALL leaves both off.
        selectedOnly = routingSwitch(R.string.app_routing_selected,
                draftMode == AppRouting.Mode.INCLUDE);
        excluded = routingSwitch(R.string.app_routing_excluded,
                draftMode == AppRouting.Mode.EXCLUDE);
        dialog.add(selectedOnly, 0);
        dialog.add(excluded, 8);
        if (active) {
            dialog.note(
                    activity.getString(R.string.app_routing_reconnect_note), 8);
        }
        search = dialog.field(
                activity.getString(R.string.app_routing_search),
                activity.getString(R.string.app_routing_search_hint), InputType.TYPE_CLASS_TEXT, 16);
        // This runs before the TextWatcher is attached, so it does not call filter(). The final
        // filter() call in the constructor applies the restored query.
        if (saved != null) search.input.setText(saved.getString("search", ""));
        status = style.text("", 14, style.muted, false);
        // A polite live region lets screen readers announce status changes, such as the selected
        // count, without the user moving focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        dialog.add(status, 12);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, row, position, id) -> {
            var item = parent.getItemAtPosition(position);
            // Only Entry rows toggle; any other item at this position is ignored.
            if (!(item instanceof Entry)) return;
            String name = ((Entry) item).packageName();
            // remove() returns true only if the name was ticked, so its negation is the new state.
            // For example, an unticked package gives false, so checked becomes true and the name
            // is added back.
            boolean checked = !selected.remove(name);
            if (checked) selected.add(name);
            ((CheckedTextView) row).setChecked(checked);
            updateStatus();
        });
        search.input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Refilters on every text change.
                filter();
            }

            public void afterTextChanged(Editable value) {
            }
        });
        selectedOnly.setOnCheckedChangeListener((view, checked) -> {
            // Turning one switch on turns the other off, so at most one is on; turning both off
            // means ALL. The setChecked call fires the other listener too, so updateStatus() can
            // run twice.
            if (checked) excluded.setChecked(false);
            updateStatus();
        });
        excluded.setOnCheckedChangeListener((view, checked) -> {
            if (checked) selectedOnly.setChecked(false);
            updateStatus();
        });
        // On first run installed is still empty, so the search field is hidden and the status
        // shows the loading message.
        filter();
    }

    private Switch routingSwitch(int label, boolean checked) {
        var view = new Switch(activity);
        view.setText(label);
        view.setTextColor(style.ink);
        view.setTextSize(16);
        view.setMinHeight(style.dp(52));
        view.setSwitchPadding(style.dp(12));
        view.setBackground(style.touch(style.bg, 14, style.border));
        style.pad(view, 12, 8, 12, 8);
        view.setChecked(checked);
        return view;
    }

    private AppRouting.Mode mode() {
        // INCLUDE is checked first, so it wins if both switches were ever on together.
        return selectedOnly.isChecked() ? AppRouting.Mode.INCLUDE
                : excluded.isChecked() ? AppRouting.Mode.EXCLUDE : AppRouting.Mode.ALL;
    }

    private void dismiss() {
        dialog.dismiss();
    }

    /**
     * The keys must match the ones the constructor reads: mode, packages and search.
     */
    Bundle draft() {
        var out = new Bundle();
        out.putString("mode", mode().name());
        out.putStringArrayList("packages", new ArrayList<>(selected));
        out.putString("search", search.input.getText().toString());
        return out;
    }

    void load() {
        // The scan runs off the UI thread. Each result is dropped if the sheet has closed or the
        // activity is destroyed by the time it is posted back.
        SubscriptionAccount.LOCAL.execute(() -> {
            try {
                var apps = findApps();
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing() || activity.isDestroyed()) return;
                    installed = apps;
                    var exists = new HashSet<String>();
                    for (var app : apps) exists.add(app.packageName());
                    // Drops selections for packages that are no longer launchable. For example, a
                    // selection {a, gone} with installed apps {a} becomes {a}.
                    selected.retainAll(exists);
                    loading = false;
                    filter();
                });
            } catch (RuntimeException failure) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing() || activity.isDestroyed()) return;
                    loading = false;
                    failed = true;
                    filter();
                });
            }
        });
    }

    private List<Entry> findApps() {
        // Only apps with a launcher activity are listed.
        var launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        var entries = new ArrayList<Entry>();
        var seen = new HashSet<String>();
        for (var item : manager.queryIntentActivities(launcher, 0)) {
            if (item.activityInfo == null) continue;
            var info = item.activityInfo.applicationInfo;
            // Skips this app itself, and keeps one entry per package because one app can expose
            // several launcher activities.
            if (activity.getPackageName().equals(info.packageName)
                    || !seen.add(info.packageName)) continue;
            entries.add(new Entry(info, info.loadLabel(manager).toString()));
        }
        // The Collator sorts labels in the current locale's order, and package name breaks ties
        // between equal labels.
        var collator = Collator.getInstance();
        entries.sort(Comparator.comparing((Entry item) -> item.label, collator)
                .thenComparing(Entry::packageName));
        return entries;
    }

    private void filter() {
        // The search field is hidden while there are no apps to search.
        search.container.setVisibility(installed.isEmpty() ? View.GONE : View.VISIBLE);
        rows.visible.clear();
        // The query is trimmed and lowercased, but package names are compared as they are. An
        // empty query matches every item, because contains("") is true.
        String query = search.input.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (var item : installed) {
            if (item.label.toLowerCase(Locale.ROOT).contains(query)
                    || item.packageName().contains(query)) rows.visible.add(item);
        }
        rows.notifyDataSetChanged();
        updateStatus();
    }

    private void updateStatus() {
        // Save is disabled only in INCLUDE or EXCLUDE mode while apps are loading, the load
        // failed, or nothing is ticked. The status is hidden only in ALL mode after a good load,
        // with some rows shown and nothing ticked. For example, INCLUDE with 2 ticked apps shows
        // the count 2 and enables Save.
        boolean chooses = mode() != AppRouting.Mode.ALL;
        boolean waiting = chooses && (loading || failed || selected.isEmpty());
        boolean visible = chooses || loading || failed
                || rows.visible.isEmpty() || !selected.isEmpty();
        status.setVisibility(visible ? View.VISIBLE : View.GONE);
        PhoneStyle.state(save, !waiting);
        if (!visible) return;
        // Messages are checked in priority order, so loading or an error hides the count.
        if (loading) {
            status.setText(R.string.app_routing_loading);
        } else if (failed) {
            status.setText(R.string.app_routing_list_error);
        } else if (installed.isEmpty()) {
            status.setText(R.string.app_routing_no_apps);
        } else if (rows.visible.isEmpty()) {
            status.setText(R.string.app_routing_no_results);
        } else if (selected.isEmpty()) {
            status.setText(R.string.app_routing_choose);
        } else {
            status.setText(activity.getString(R.string.app_routing_count, selected.size()));
        }
    }

    /**
     * Keeps the label resolved once during the scan, so sorting and filtering never reload it.
     */
    private static final class Entry {
        final ApplicationInfo info;
        final String label;

        Entry(ApplicationInfo info, String label) {
            this.info = info;
            this.label = label;
        }

        String packageName() {
            return info.packageName;
        }
    }

    private final class AppList extends BaseAdapter {
        /**
         * The filtered subset currently shown; filter() clears and refills it.
         */
        final List<Entry> visible = new ArrayList<>();

        @Override
        public int getCount() {
            return visible.size();
        }

        @Override
        public Entry getItem(int position) {
            return visible.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row is reused only if it is a CheckedTextView; otherwise a new row is
            // built.
            var view = row instanceof CheckedTextView
                    ? (CheckedTextView) row : newRow();
            var item = getItem(position);
            view.setText(item.label);
            view.setChecked(selected.contains(item.packageName()));
            // The icon is loaded and sized to 32 dp on every bind, on the UI thread.
            Drawable icon = item.info.loadIcon(manager);
            icon.setBounds(0, 0, style.dp(32), style.dp(32));
            view.setCompoundDrawablesRelative(icon, null, null, null);
            return view;
        }

        private CheckedTextView newRow() {
            var view = new CheckedTextView(activity, null,
                    android.R.attr.checkedTextViewStyle);
            TypedValue indicator = new TypedValue();
            // Uses the theme's multiple-choice indicator when it resolves to a resource; otherwise
            // the style's default check mark stays.
            if (activity.getTheme().resolveAttribute(
                    android.R.attr.listChoiceIndicatorMultiple, indicator, true)
                    && indicator.resourceId != 0) {
                view.setCheckMarkDrawable(indicator.resourceId);
            }
            // The empty state set matches any row, so it must come last; checked rows get the
            // accent tint and all others get muted.
            view.setCheckMarkTintList(new ColorStateList(new int[][]{
                    {android.R.attr.state_checked}, {}
            }, new int[]{style.accent, style.muted}));
            view.setTextColor(style.ink);
            view.setTextSize(16);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinHeight(style.dp(52));
            view.setCompoundDrawablePadding(style.dp(12));
            view.setBackground(style.touch(Color.TRANSPARENT, 12, Color.TRANSPARENT));
            style.pad(view, 16, 8, 16, 8);
            return view;
        }
    }
}
