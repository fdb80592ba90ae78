/*
 * Builds and updates the main VPN screen. It has a header with a profile-menu button, a scrolling,
 * width-capped column (sign-in buttons, connection button, server row, review banner, status text,
 * file guide) and a bottom tab bar. The constructor creates the views and wires their clicks to
 * the Actions callbacks. After that, render is called with the current profile, tunnel snapshot
 * and progress flags, and it changes text, visibility, enabled state and D-pad focus links.
 * Controls turns the tunnel state and account into the command label and enable flags that render
 * uses.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import world.toshibu.android.PhoneStyle.ButtonStyle;
import world.toshibu.android.ProfileStore.Profile;
import world.toshibu.android.TunnelService.Snapshot;

/**
 * Root view of the screen. The caller builds it once and calls render again whenever profile,
 * tunnel or account state changes.
 */
final class Dashboard extends FrameLayout {
    final boolean television;
    final PhoneStyle style;
    private final LinearLayout country;
    private final ImageButton manage;
    private final Button telegram, email, support, journal, account, vpnTab, help, share;
    private final LinearLayout fileGuide;
    private final TextView description;
    private final ConnectionButton action;
    private final PhoneStyle.Item servers;
    final ReviewPromptBanner reviewBanner;
    /**
     * When set, the next render that can do so moves focus to the secondary target chosen in
     * updateFocus. It starts true on television devices, is set again when a focused primary
     * control stops being ready, and is cleared by any key press or by a successful focus request.
     */
    private boolean preferPrimaryFocus;
    /**
     * True if the UI mode type is television or the device reports the leanback feature; either
     * one is enough.
     */
    static boolean isTelevision(Context context) {
        return (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    Dashboard(Context context, Actions actions) {
        super(context);
        television = isTelevision(context);
        // On touch devices this stays false, so renders never move focus unless a focused control
        // loses readiness.
        preferPrimaryFocus = television;
        style = new PhoneStyle(context);
        setBackgroundColor(style.bg);

        LinearLayout page = style.column();
        addView(page, new LayoutParams(PhoneStyle.MATCH, PhoneStyle.MATCH));

        LinearLayout top = style.row();
        style.pad(top, 40, 12, 40, 8);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.toshibu_mark);
        logo.setBackground(style.shape(0xFF14141C, 9, 0));
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.setClipToOutline(true);
        top.addView(logo, new LinearLayout.LayoutParams(style.dp(36), style.dp(36)));
        TextView title = style.text(context.getString(R.string.app_name), 24, style.ink, true);
        LinearLayout.LayoutParams titleBox = new LinearLayout.LayoutParams(0, PhoneStyle.WRAP, 1);
        titleBox.setMarginStart(style.dp(12));
        top.addView(title, titleBox);
        manage = new ImageButton(context);
        manage.setImageDrawable(style.icon(R.drawable.ic_more, style.muted, 22));
        manage.setBackground(style.touch(style.surface, 12, style.border));
        manage.setContentDescription("Меню профиля");
        manage.setTooltipText("Меню профиля");
        manage.setOnClickListener(actions::profileMenu);
        top.addView(manage, new LinearLayout.LayoutParams(style.dp(52), style.dp(52)));
        style.add(page, top, 0);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(PhoneStyle.MATCH, 0, 1));
        FrameLayout center = new FrameLayout(context);
        scroll.addView(center, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP));
        LinearLayout content = style.column();
        style.pad(content, 32, 24, 32, 24);
        center.addView(content, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP,
                Gravity.CENTER));
        // Caps the content column width on wide screens.
        center.addOnLayoutChangeListener((v, left, layoutTop, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            // The bounds passed in are left, top, right, bottom, so right - left is the current
            // width. On a view wider than style.dp(728) the column is narrowed to that value and
            // centred by its gravity; a narrower view keeps its own width.
            int width = Math.min(right - left, style.dp(728));
            // Only a real change writes the width and requests a layout, which stops the listener
            // from scheduling layouts on every pass.
            if (width > 0 && content.getLayoutParams().width != width) {
                content.getLayoutParams().width = width;
                content.requestLayout();
            }
        });

        email = style.button("Войти через email", R.drawable.phone_mail, ButtonStyle.PRIMARY, actions::account);
        telegram = style.button("Войти через Telegram", R.drawable.phone_send, ButtonStyle.SECONDARY, actions::primary);
        style.add(content, email, 0);
        style.add(content, telegram, 12);
        // The connection button and the second sign-in button share the primary callback; render
        // shows only one of them at a time.
        action = new ConnectionButton(style, actions::primary);
        style.add(content, action, 0);
        country = style.separatedGroup();
        style.add(content, country, 12);
        servers = style.serverItem(actions::servers);
        style.add(country, servers, 0);
        reviewBanner = new ReviewPromptBanner(style, actions);
        style.add(content, reviewBanner, 12);
        description = style.text("", 15, style.muted, false);
        description.setGravity(Gravity.CENTER);
        description.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        style.add(content, description, 10);
        support = style.button(context.getString(R.string.support_label), R.drawable.phone_support, ButtonStyle.TEXT,
                actions::support);
        style.add(content, support, 12);

        fileGuide = style.separatedGroup();
        style.add(fileGuide, style.text("Файлы подключения", 18, style.ink, true), 12);
        style.add(fileGuide, style.item(R.drawable.phone_key, "Клиентский профиль",
            "Переносимый файл Toshibu или client.json от владельца сервера.", 0, null), 8);
        style.divider(fileGuide);
        style.add(fileGuide, style.item(R.drawable.phone_shield, "Сертификат выхода",
            "Отдельный PEM нужен, если client.json ссылается на файл сертификата.", 0, null), 0);
        style.add(content, fileGuide, 10);

        LinearLayout tabs = style.column();
        tabs.setBackgroundColor(style.chrome);
        style.divider(tabs);
        LinearLayout tabRow = style.row();
        tabRow.setGravity(Gravity.CENTER);
        style.pad(tabRow, 40, 8, 40, 12);
        LinearLayout.LayoutParams tabsBox = new LinearLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP);
        tabsBox.gravity = Gravity.CENTER_HORIZONTAL;
        tabs.addView(tabRow, tabsBox);
        // Caps the tab row width on wide screens.
        tabs.addOnLayoutChangeListener((v, left, layoutTop, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            int width = Math.min(right - left, style.dp(1080));
            if (width > 0 && tabsBox.width != width) {
                tabsBox.width = width;
                tabRow.requestLayout();
            }
        });
        style.add(page, tabs, 0);
        // The VPN tab does not navigate. It sends focus to the first usable control: the
        // connection button if enabled, else the banner's rate button if the banner is shown, else
        // the support button.
        vpnTab = style.button("VPN", R.drawable.phone_shield, ButtonStyle.TEXT,
                () -> {
                    if (action.isEnabled()) {
                        action.requestFocus();
                    } else if (reviewBanner.isShown()) {
                        reviewBanner.rate.requestFocus();
                    } else {
                        support.requestFocus();
                    }
                });
        // Marks the VPN tab as the current tab and gives it the accent background; the other tabs
        // keep the muted look from navigationButton.
        vpnTab.setSelected(true);
        vpnTab.setBackground(style.touch(style.accentQuiet, 15, 0));
        account = navigationButton("Профиль", R.drawable.phone_user, actions::account);
        help = navigationButton("Помощь", R.drawable.phone_help, actions::help);
        journal = navigationButton("Журнал", R.drawable.phone_log, actions::diagnostics);
        share = navigationButton("Поделиться журналом",
                R.drawable.phone_share, actions::shareDiagnostics);
        // The profile and share tabs get weight 1.3 against 1 for the rest, so they receive a
        // larger share of the row's width.
        for (Button tab : new Button[] { vpnTab, account, help, journal, share }) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, PhoneStyle.WRAP,
                tab == account || tab == share ? 1.3F : 1);
            layout.setMarginStart(style.dp(8));
            tabRow.addView(tab, layout);
        }
        // Gives every interactive view an id for focus links and a visible focus ring for D-pad navigation.
        View[] focusable = { manage, email, telegram, action, servers,
            support, vpnTab, account, help, journal, share, reviewBanner.rate,
            reviewBanner.support };
        for (View view : focusable) {
            view.setId(View.generateViewId());
            view.setFocusable(true);
            GradientDrawable ring = style.shape(0, 15, 0);
            ring.setStroke(style.dp(3), style.ink);
            StateListDrawable foreground = new StateListDrawable();
            // StateListDrawable uses the first state that matches, and the empty state set matches
            // everything, so the focused ring must be added before the transparent fallback.
            foreground.addState(new int[] { android.R.attr.state_focused }, ring);
            foreground.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            view.setForeground(foreground);
            // Only Button instances get the larger text and two-line limit; other focusable views
            // keep their own text settings.
            if (view instanceof Button) {
                ((Button) view).setTextSize(18);
                ((Button) view).setMaxLines(2);
            }
        }
    }
    /**
     * Starts from a TEXT-style button, then replaces its text colour and start icon with muted
     * ones at size 20, so inactive tabs look quieter than the selected VPN tab.
     */
    private Button navigationButton(String label, int icon, Runnable action) {
        Button button = style.button(label, icon, ButtonStyle.TEXT, action);
        button.setTextColor(style.muted);
        button.setCompoundDrawablesRelative(style.icon(icon, style.muted, 20), null, null, null);
        return button;
    }
    /**
     * Must run on the UI thread after construction. Each call recomputes every visible piece from
     * its arguments alone, apart from preferPrimaryFocus and the banner's visibility, which is
     * read here but set elsewhere.
     */
    void render(Profile profile, Snapshot snapshot, boolean busy,
                boolean importing, SubscriptionAccount.View account, boolean scanning, boolean importFailed) {
        // The parameter named account is the subscription view; the tab button field of the same
        // name is reached as this.account below.
        boolean signedOut = !account.signedIn;
        Controls state = new Controls(snapshot.state, busy, importing, account, scanning);
        // Once signed in, or while the tunnel is active, the connection button is the primary
        // control; otherwise the second sign-in button is.
        boolean externalAction = account.signedIn || state.active;
        View primary = externalAction ? action : telegram;
        // If the focused primary control is no longer ready, the flag is set so that a later
        // updateFocus can put focus back.
        if (!state.ready && primary.hasFocus()) {
            preferPrimaryFocus = true;
        }
        email.setVisibility(signedOut ? VISIBLE : GONE);
        telegram.setVisibility(externalAction ? GONE : VISIBLE);
        action.setVisibility(externalAction ? VISIBLE : GONE);
        telegram.setText(state.command);
        PhoneStyle.state(telegram, state.ready);
        PhoneStyle.state(email, state.accountEnabled);

        String text = state.command;
        String copy = "";
        // The text goes on the connection button and the copy goes in the description. In "error"
        // the button keeps the command label, for example a retry label for automatic accounts.
        switch (snapshot.state) {
            case "connecting" -> {
                text = "Подключение";
                copy = account.automatic ? snapshot.detail : snapshot.retryHint();
            }
            case "online" -> {
                text = "VPN подключён";
            }
            case "retrying" -> {
                text = "Восстановление";
                copy = snapshot.retryHint();
            }
            case "blocked" -> {
                text = "Доступ приостановлен";
                copy = "Отключите VPN и проверьте настройки профиля.";
            }
            case "error" -> copy = "Проверьте сеть и настройки профиля.";
            // Idle states: for signed-in automatic accounts the copy shows balance and server
            // hints, checked in order (unknown balance, then balance at or below zero, then
            // missing server). A visible sync error replaces any of these.
            default -> {
                if (account.signedIn && !account.manual) {
                    if (account.balance == null) {
                        copy = "Проверяем подписку.";
                    } else if (account.balance <= 0) {
                        copy = "Пополните баланс для подключения.";
                    } else if (account.needsServer()) {
                        copy = "Выберите сервер из каталога подписки.";
                    }
                } else if (account.signedIn && importFailed) {
                    copy = "Не удалось прочитать профиль. Импортируйте клиентский файл.";
                }
                String syncError = SubscriptionAccount.visibleFeedback(account.error);
                if (!syncError.isEmpty()) {
                    copy = syncError;
                }
            }
        }
        // In error and blocked states a non-empty visible technical detail takes the place of the
        // fixed hint. For example, a blocked snapshot with a detail shows that detail instead of
        // the settings advice.
        String technicalDetail = SubscriptionAccount.visibleFeedback(snapshot.detail);
        if (("error".equals(snapshot.state) || "blocked".equals(snapshot.state))
                && !technicalDetail.isEmpty()) {
            copy = technicalDetail;
        }
        int statusIcon = "error".equals(snapshot.state)
                || "blocked".equals(snapshot.state)
                ? R.drawable.phone_warning : R.drawable.phone_power;
        action.render(
                snapshot.state, text, state.command, statusIcon, state.active, state.ready);
        // In the error state the copy is never empty, so the description is always shown there,
        // under a heading line.
        display(description,
            "error".equals(snapshot.state)
                ? "Ошибка соединения\n" + copy : copy);
        description.setVisibility(copy.isEmpty() ? GONE : VISIBLE);
        // The server group stays visible while active or for manual accounts even when the picker
        // is hidden; it is enabled only when Controls allows picking.
        country.setVisibility(state.showPicker || account.manual || state.active ? VISIBLE : GONE);
        String serverTitle = account.displayServer(snapshot);
        servers.serverLabels(serverTitle, "",
                state.active ? R.drawable.phone_lock : R.drawable.phone_server,
                state.active ? style.muted : style.accent,
                inlineMetrics(snapshot));
        servers.trailing(state.active ? 0 : R.drawable.phone_next, style.muted);
        servers.setEnabled(state.pickerEnabled);
        vpnTab.setVisibility(signedOut ? GONE : VISIBLE);
        // A known balance is appended to the profile tab label, so a balance of 150 gives the
        // label followed by "  ·  150 ₽".
        this.account.setVisibility(signedOut ? GONE : VISIBLE);
        this.account.setText("Профиль" + (account.balance == null ? "" : "  ·  " + account.balance + " ₽"));
        PhoneStyle.state(this.account, state.accountEnabled);
        // While busy, the menu stays only if a profile exists; it is visible but disabled while
        // busy or importing.
        manage.setVisibility(account.signedIn && (!busy || profile != null) ? VISIBLE : GONE);
        manage.setEnabled(!busy && !importing);
        fileGuide.setVisibility(account.signedIn && account.manual && profile == null && !busy
            ? VISIBLE : GONE);
        // The banner shows its own support button, so the standalone one is hidden while the
        // banner is visible to avoid two.
        support.setVisibility(reviewBanner.getVisibility() == VISIBLE ? GONE : VISIBLE);
        updateFocus(signedOut, primary, state.pickerEnabled);
    }

    /**
     * Rebuilds the up/down/left/right focus links for the current visibility. actionTarget is
     * whichever support-style control is on screen; every other link leads into it or out of it
     * towards the journal tab.
     */
    private void updateFocus(boolean signedOut, View externalPrimary, boolean serverPickerEnabled) {
        boolean reviewVisible = reviewBanner.getVisibility() == VISIBLE;
        View actionTarget = reviewVisible ? reviewBanner.rate : support;
        // A disabled primary control is replaced by actionTarget so that focus links never point
        // at a control that cannot take focus.
        View primary = externalPrimary.isEnabled() ? externalPrimary : actionTarget;
        // When signed out with email usable, email is the first stop; otherwise it is the primary
        // control.
        View secondary = signedOut && email.isEnabled() ? email : primary;
        View requestedTarget = serverPickerEnabled ? servers : primary;
        email.setFocusedByDefault(signedOut);
        action.setFocusedByDefault(!signedOut);
        email.setNextFocusDownId(primary.getId());
        int fallbackUpId = secondary == actionTarget ? -1 : secondary.getId();
        // actionTarget's up link must not point to itself, so it falls back to secondary, or to no
        // link (-1) if secondary is actionTarget too. Example: signed out, email enabled, sign-in
        // disabled, no picker gives primary = support, and support's up link goes to email.
        int targetId = requestedTarget == actionTarget ? fallbackUpId : requestedTarget.getId();
        // Up from the primary control goes to email when signed out, else to the menu button if it
        // is visible and enabled, else nowhere.
        int primaryUpId = signedOut && email.isEnabled() ? email.getId()
                : manage.getVisibility() == VISIBLE && manage.isEnabled() ? manage.getId() : -1;
        externalPrimary.setNextFocusUpId(primaryUpId);
        externalPrimary.setNextFocusDownId(
                (serverPickerEnabled ? servers : actionTarget).getId());
        servers.setNextFocusUpId(primary.getId());
        servers.setNextFocusDownId(actionTarget.getId());
        actionTarget.setNextFocusUpId(targetId);
        actionTarget.setNextFocusDownId(journal.getId());
        if (reviewVisible) {
            reviewBanner.rate.setNextFocusRightId(reviewBanner.support.getId());
            reviewBanner.support.setNextFocusLeftId(reviewBanner.rate.getId());
            reviewBanner.support.setNextFocusUpId(targetId);
            reviewBanner.support.setNextFocusDownId(journal.getId());
        }
        manage.setNextFocusDownId(secondary.getId());
        Button[] tabs = { vpnTab, account, help, journal, share };
        View visibleTab = null;
        // Links only the visible, enabled tabs horizontally.
        for (Button tab : tabs) {
            tab.setNextFocusUpId(actionTarget.getId());
            tab.setNextFocusLeftId(View.NO_ID);
            tab.setNextFocusRightId(View.NO_ID);
            // Hidden or disabled tabs keep cleared side links and are skipped. When signed out,
            // the VPN and profile tabs are hidden, so help, journal and share link only to each
            // other.
            if (tab.getVisibility() != VISIBLE || !tab.isEnabled()) {
                continue;
            }
            if (visibleTab != null) {
                visibleTab.setNextFocusRightId(tab.getId());
                tab.setNextFocusLeftId(visibleTab.getId());
            }
            visibleTab = tab;
        }
        // Only moves focus outside touch mode and when secondary is not actionTarget. The flag is
        // cleared only if requestFocus succeeds, so a failed attempt is retried on the next
        // render.
        if (preferPrimaryFocus && secondary != actionTarget && !isInTouchMode()
                && secondary.requestFocus()) {
            preferPrimaryFocus = false;
        }
    }
    /**
     * Skips setText when the content is unchanged, so repeated renders with the same copy leave
     * the description untouched.
     */
    private static void display(TextView view, String value) {
        if (!value.contentEquals(view.getText())) {
            view.setText(value);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Once the user presses any key, renders stop pulling focus away from where the user moved
        // it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            preferPrimaryFocus = false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * These four states count as an active tunnel; any other value, including null, is inactive.
     */
    static boolean isActive(String state) {
        return "connecting".equals(state)
            || "online".equals(state)
            || "retrying".equals(state)
            || "blocked".equals(state);
    }
    /**
     * Returns text only when online, and it begins with a separator so it can be appended to
     * another label. Example: pingMs 42 with transport "h3-h2" gives " • 42мс • http/3 / http/2";
     * pingMs 0 shows "<1"; a negative ping is left out.
     */
    static String inlineMetrics(Snapshot snapshot) {
        if (!"online".equals(snapshot.state)) {
            return "";
        }
        String ping = snapshot.pingMs < 0 ? "" : " • " +
                (snapshot.pingMs == 0 ? "<1" : snapshot.pingMs) + "мс";
        // A null or unrecognised transport gives no protocol part, so only the ping part is
        // returned.
        String protocol = "h3".equals(snapshot.transport) ? "http/3"
                : "h3-h2".equals(snapshot.transport) ? "http/3 / http/2"
                : "h2".equals(snapshot.transport) ? "http/2" : "";
        if (protocol.isEmpty()) {
            return ping;
        }
        return ping + " • " + protocol;
    }
    /**
     * Longer form of the transport label; any value other than "h3" or "h3-h2", null included, is
     * reported as HTTP/2.
     */
    static String transportName(String transport) {
        if ("h3".equals(transport)) {
            return "HTTP/3";
        }
        if ("h3-h2".equals(transport)) {
            return "HTTP/3 с резервным HTTP/2";
        }
        return "HTTP/2";
    }
    /**
     * Immutable flags and label derived once per render from tunnel state, progress flags and
     * account.
     */
    static final class Controls {
        final String command;
        final boolean active;
        final boolean showPicker;
        final boolean pickerEnabled;
        final boolean ready;
        final boolean accountEnabled;
        /**
         * Label rules are applied in order and later ones override earlier ones. Progress (busy,
         * then importing, then scanning while inactive) beats top-up, server choice and retry,
         * which beat the signed-out sign-in label.
         */
        Controls(String state, boolean busy, boolean importing, SubscriptionAccount.View account,
                boolean scanning) {
            active = isActive(state);
            showPicker = account.signedIn && !account.needsServer()
                && !account.needsTopUp();
            pickerEnabled = showPicker && !active && !scanning
                && !importing && !busy;
            // Scanning blocks the primary control only while inactive, so an active tunnel can
            // still be disconnected during a scan.
            ready = !busy && !importing && (!scanning || active);
            accountEnabled = !busy && !importing && !scanning;
            String label = active ? "Отключить VPN" : "Подключить VPN";
            if (!active && !account.signedIn) {
                label = "Войти через Telegram";
            }
            // These checks do not require sign-in, so a top-up or server need replaces the sign-in
            // label.
            if (!active && account.needsTopUp()) {
                label = "Пополнить баланс";
            } else if (!active && account.needsServer()) {
                label = "Выбрать сервер";
            } else if (account.automatic && state.equals("error")) {
                label = "Повторить";
            }
            if (busy) {
                label = "Подождите…";
            } else if (importing) {
                label = "Импорт профиля…";
            } else if (scanning && !active) {
                label = "Подождите…";
            }
            command = label;
        }
    }
    /**
     * Callbacks the host supplies for the screen's buttons, together with those the review banner
     * needs.
     */
    interface Actions extends ReviewPromptBanner.Actions {
        void primary();
        void account();
        void support();
        void diagnostics();
        void shareDiagnostics();
        void help();
        /**
         * Bound directly as the menu button's click listener, so the anchor is the clicked menu
         * button itself.
         */
        void profileMenu(View anchor);
        void servers();
    }
}
