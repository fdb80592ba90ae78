/*
 * Builds the phone dashboard screen: a title bar, a scrolling page area with three pages of which
 * at most one shows (signed-out landing, connection page, help list), and a bottom tab bar shown
 * only when signed in. The constructor wires each button and tab to the host's Actions callbacks.
 * render takes a tunnel snapshot and account view, switches pages when the sign-in state changes,
 * and refreshes the connection button, server row, status text and journal button. The page choice
 * rests on two flags, signedIn and showingHelp, which updatePage turns into visibility. The chosen
 * login method lives in the "phone_ui" preferences under "telegramSignIn".
 */
package world.toshibu.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PhoneDashboard extends FrameLayout {
    /**
     * Host callbacks. Each button or tab runs one of them, and assistanceVisible reports when the
     * help page opens or closes. It extends the banner's Actions because the same object is also
     * handed to ReviewPromptBanner.
     */
    interface Actions extends ReviewPromptBanner.Actions {
        void primary();
        void account();
        void servers();
        void appRouting();
        void diagnostics();
        void shareDiagnostics();
        void help();
        void downloads();
        void support();
        void assistanceVisible(boolean visible);
    }

    final PhoneStyle style;
    private final Actions actions;
    private final SharedPreferences appearance;
    private final ScrollView scroll;
    private final LinearLayout pages;
    private final LinearLayout welcome;
    private final Button email;
    private final Button telegram;
    private final LinearLayout vpn;
    private final ConnectionButton action;
    private final LinearLayout country;
    private final PhoneStyle.Item server;
    final ReviewPromptBanner reviewBanner;
    private final TextView statusDetail;
    private final Button journal;
    private final Button support;
    private final LinearLayout assistance;
    private final LinearLayout navigation;
    private final Tab vpnTab;
    private final Tab profileTab;
    private final Tab helpTab;
    /**
     * Height of the scroll viewport, captured in the scroll view's onMeasure and read by
     * CenteredConnection. It stays zero until the scroll view is first measured.
     */
    private int viewportHeight;
    /**
     * Mirrors account.signedIn from the last render that changed it. It starts false, so the
     * landing page shows first.
     */
    private boolean signedIn;
    /**
     * Chooses the help page over the connection page. It only matters while signed in.
     */
    private boolean showingHelp;

    PhoneDashboard(Context context, Actions actions) {
        super(context);
        style = new PhoneStyle(context);
        this.actions = actions;
        // Only the login-method key is stored here.
        appearance = context.getSharedPreferences("phone_ui", Context.MODE_PRIVATE);
        setBackgroundColor(style.bg);

        LinearLayout root = style.column();
        addView(root, new LayoutParams(PhoneStyle.MATCH, PhoneStyle.MATCH));

        LinearLayout titleBar = style.row();
        style.pad(titleBar, 20, 6, 20, 6);
        titleBar.setMinimumHeight(style.dp(58));
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.toshibu_mark);
        logo.setBackground(style.shape(0xFF14141C, 9, 0));
        // Clips the logo image to its rounded background's outline.
        logo.setClipToOutline(true);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleBar.addView(logo, new LinearLayout.LayoutParams(style.dp(31), style.dp(31)));
        TextView title = style.text(context.getString(R.string.app_name), 21, style.ink, true);
        title.setLetterSpacing(-0.025f);
        LinearLayout.LayoutParams brand = new LinearLayout.LayoutParams(PhoneStyle.WRAP, PhoneStyle.WRAP);
        brand.setMarginStart(style.dp(10));
        titleBar.addView(title, brand);
        root.addView(titleBar, new LinearLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP));

        scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Set before super.onMeasure, because ScrollView measures its children inside that
                // call and CenteredConnection needs this height during its own measure.
                viewportHeight = MeasureSpec.getSize(heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Stretches pageFrame to at least the viewport height, so short pages still fill the
        // visible area.
        scroll.setFillViewport(true);
        scroll.setDefaultFocusHighlightEnabled(false);
        // Zero height with weight 1 gives the scroll view all the space between the title bar and
        // the navigation bar.
        root.addView(scroll, new LinearLayout.LayoutParams(PhoneStyle.MATCH, 0, 1f));

        FrameLayout pageFrame = new FrameLayout(context);
        scroll.addView(pageFrame, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP));
        pages = style.column();
        style.pad(pages, 20, 13, 20, 20);
        pageFrame.addView(pages, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.MATCH,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        pageFrame.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            // Caps the page column at 540dp and lets the frame's gravity center it. At density 2,
            // a 1200px-wide frame gives pages 1080px, while a 900px frame gives 900px.
            int width = Math.min(right - left, style.dp(540));
            // Only writes the width when it differs, because this listener fires on every layout.
            // An unconditional requestLayout would keep scheduling layouts. Zero widths during
            // early passes are skipped.
            if (width > 0 && pages.getLayoutParams().width != width) {
                pages.getLayoutParams().width = width;
                pages.requestLayout();
            }
        });

        welcome = style.column();
        style.add(pages, welcome, 0);
        style.add(welcome, trialOffer(), 0);

        email = style.button("Войти через email",
                R.drawable.phone_mail, PhoneStyle.ButtonStyle.PRIMARY, actions::account);
        telegram = style.button("Войти через Telegram", R.drawable.phone_send,
                PhoneStyle.ButtonStyle.SECONDARY, actions::primary);
        style.add(welcome, email, 16);
        style.add(welcome, telegram, 9);
        style.add(welcome, style.button(context.getString(R.string.support_label),
                R.drawable.phone_support, PhoneStyle.ButtonStyle.TEXT, actions::support), 12);
        // Vertically centers the signed-out landing content within the visible scroll area.
        View.OnLayoutChangeListener centerLanding = (view, left, top, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> {
            // Half the leftover height, less the landing's own top offset, is how far it is
            // shifted down. For example, a scroll of 1600, title bar 116 and welcome 800 give
            // extra 342. With welcome top 26 the shift is 316. A negative result is clamped to 0,
            // so taller content stays at the top.
            int extra = (scroll.getHeight() - titleBar.getHeight() - welcome.getHeight()) / 2;
            welcome.setTranslationY(Math.max(0, extra - welcome.getTop()));
        };
        // Registered on both the scroll view and the landing column, so it reruns when either the
        // viewport or the landing's content size changes.
        scroll.addOnLayoutChangeListener(centerLanding);
        welcome.addOnLayoutChangeListener(centerLanding);

        // Connection page: connect button, server row, review banner, status text, journal button
        // and support link, stacked and vertically centered.
        vpn = new CenteredConnection(context);
        style.add(pages, vpn, 0);
        action = new ConnectionButton(style, actions::primary);
        style.add(vpn, action, 0);
        country = style.column();
        country.setMinimumHeight(style.dp(48));
        country.setGravity(Gravity.CENTER_VERTICAL);
        style.add(vpn, country, 12);
        server = style.serverItem(actions::servers);
        style.add(country, server, 0);
        // Widens the server item's touch area to the whole country column, which is at least 48dp
        // tall. The delegate is rebuilt on each layout so its bounds, given in the column's own
        // coordinates, follow size changes.
        country.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> country.setTouchDelegate(new TouchDelegate(
                new Rect(0, 0, right - left, bottom - top), server)));
        reviewBanner = new ReviewPromptBanner(style, actions);
        style.add(vpn, reviewBanner, 12);
        statusDetail = style.text("", 14, style.muted, false);
        statusDetail.setGravity(Gravity.CENTER);
        // A polite live region lets accessibility services announce status changes without
        // interrupting.
        statusDetail.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        style.add(vpn, statusDetail, 12);
        journal = style.button("Открыть журнал", R.drawable.phone_log,
                PhoneStyle.ButtonStyle.SECONDARY, actions::diagnostics);
        style.add(vpn, journal, 16);
        support = style.button(context.getString(R.string.support_label), R.drawable.phone_support,
                PhoneStyle.ButtonStyle.TEXT, actions::support);
        style.add(vpn, support, 12);

        assistance = style.column();
        style.add(pages, assistance, 0);
        TextView assistanceTitle = style.text("Помощь", 30, style.ink, true);
        assistanceTitle.setLetterSpacing(-0.04f);
        style.add(assistance, assistanceTitle, 0);
        LinearLayout help = style.separatedGroup();
        style.add(assistance, help, 16);
        // Each row goes through item, which puts a divider before every row except the first.
        item(help, R.drawable.phone_support, context.getString(R.string.support_label),
                "Telegram · @helpdesk_example", R.drawable.phone_next, actions::support);
        item(help, R.drawable.phone_help, "Как подключиться",
                "Вход, выбор сервера и подключение", R.drawable.phone_next, actions::help);
        item(help, R.drawable.phone_globe, "Клиенты для других ОС",
                "Страница загрузок Toshibu", R.drawable.phone_external, actions::downloads);
        item(help, R.drawable.phone_log, "Журнал диагностики", "События подключения",
                R.drawable.phone_next, actions::diagnostics);
        item(help, R.drawable.phone_share, "Поделиться журналом", "Файл JSONL",
                R.drawable.phone_next, actions::shareDiagnostics);

        navigation = style.column();
        navigation.setBackgroundColor(style.chrome);
        style.divider(navigation);
        LinearLayout tabs = style.row();
        style.pad(tabs, 12, 3, 12, 0);
        navigation.addView(tabs, new LinearLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP));
        // The VPN and Help tabs switch pages locally through page. The routing and profile tabs
        // hand off to the host.
        vpnTab = new Tab("VPN", R.drawable.phone_shield, () -> page(false));
        Tab applicationRouting = new Tab(context.getString(R.string.app_routing_title),
                R.drawable.phone_routing, actions::appRouting);
        profileTab = new Tab("Профиль", R.drawable.phone_user, actions::account);
        helpTab = new Tab("Помощь", R.drawable.phone_help, () -> page(true));
        tabs.addView(vpnTab, new LinearLayout.LayoutParams(0, PhoneStyle.MATCH, 1f));
        // Weight 1.8 gives the routing tab, whose title comes from a resource, more width than the
        // other three.
        tabs.addView(applicationRouting, new LinearLayout.LayoutParams(0, PhoneStyle.MATCH, 1.8f));
        tabs.addView(profileTab, new LinearLayout.LayoutParams(0, PhoneStyle.MATCH, 1f));
        tabs.addView(helpTab, new LinearLayout.LayoutParams(0, PhoneStyle.MATCH, 1f));
        root.addView(navigation, new LinearLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.WRAP));
        // Applies the initial visibility. With signedIn false, only the landing shows and the
        // navigation bar is hidden.
        updatePage();
    }

    /**
     * Builds a rounded card with a top-left to bottom-right gradient from accentQuiet to surface.
     * A text column takes the remaining width, 12dp short of a 42dp gift badge at the end.
     * setColors replaces the shape's single fill color with the gradient.
     */
    private View trialOffer() {
        LinearLayout offer = style.row();
        GradientDrawable background = style.shape(style.accentQuiet, 20, style.border);
        background.setOrientation(GradientDrawable.Orientation.TL_BR);
        background.setColors(new int[]{style.accentQuiet, style.surface});
        offer.setBackground(background);
        style.pad(offer, 18, 18, 18, 18);
        LinearLayout copy = style.column();
        TextView title = style.text(getContext().getString(R.string.trial_offer_title),
                21, style.ink, true);
        title.setLetterSpacing(-0.02f);
        style.add(copy, title, 0);
        style.add(copy, style.text(getContext().getString(R.string.trial_offer_audience),
                15, style.muted, false), 5);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, PhoneStyle.WRAP, 1f);
        textParams.setMarginEnd(style.dp(12));
        offer.addView(copy, textParams);
        int size = style.dp(42);
        offer.addView(style.badge(R.drawable.phone_gift, style.accent, style.accentQuiet, 42, 24),
                new LinearLayout.LayoutParams(size, size));
        return offer;
    }

    private void item(LinearLayout parent, int icon, String title, String detail, int trailing,
            Runnable action) {
        if (parent.getChildCount() != 0) style.divider(parent);
        style.add(parent, style.item(icon, title, detail, trailing, action), 0);
    }

    /** Centers the active connection content within the visible viewport. */
    private final class CenteredConnection extends LinearLayout {
        /**
         * Extra space above the content, computed in onMeasure and applied in onLayout.
         */
        private int topGap;

        CenteredConnection(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Only the button, server row, support link and review banner count toward the
            // centered height. The status text and journal button are left out.
            int actionHeight = heightWithMargins(action);
            int pickerHeight = heightWithMargins(country);
            int helpHeight = heightWithMargins(support);
            int reviewHeight = heightWithMargins(reviewBanner);
            int contentHeight = actionHeight + pickerHeight + helpHeight + reviewHeight;
            // For example, with viewportHeight 1600, page padding 26 top and 40 bottom, and
            // contentHeight 700, topGap is (1600 - 26 - 40 - 700) / 2 = 417. Content taller than
            // the viewport gives 0.
            topGap = Math.max(0, (viewportHeight - pages.getPaddingTop()
                    - pages.getPaddingBottom() - contentHeight) / 2);
            // Grows the measured height by topGap and resolves it against the parent's spec. The
            // shift puts the height state bits back where resolveSizeAndState expects them.
            setMeasuredDimension(getMeasuredWidthAndState(), resolveSizeAndState(
                    getMeasuredHeight() + topGap, heightMeasureSpec,
                    getMeasuredState() << MEASURED_HEIGHT_STATE_SHIFT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // After the normal layout, every visible child is pushed down by topGap to match the
            // enlarged measured height.
            super.onLayout(changed, left, top, right, bottom);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() != GONE) child.offsetTopAndBottom(topGap);
            }
        }

        /**
         * A gone child contributes nothing. The cast is to LinearLayout's LayoutParams, which
         * every child of this column uses.
         */
        private int heightWithMargins(View child) {
            if (child.getVisibility() == GONE) return 0;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
    }

    /**
     * Icon-over-label tab. The whole tab is the focus and click target and is described by its
     * text. The label is hidden from accessibility so the text is not read twice.
     */
    private final class Tab extends LinearLayout {
        private final int icon;
        private final ImageView glyph;
        private final TextView label;

        Tab(String text, int icon, Runnable action) {
            super(PhoneDashboard.this.getContext());
            this.icon = icon;
            setOrientation(VERTICAL);
            setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            setMinimumHeight(style.dp(58));
            style.pad(this, 2, 6, 2, 4);
            setBackground(style.touch(0, 12, 0));
            setFocusable(true);
            setContentDescription(text);
            setOnClickListener(view -> action.run());
            // Starts muted; active() recolors the glyph later.
            glyph = style.badge(icon, style.muted, 0, 26, 22);
            addView(glyph, new LayoutParams(style.dp(54), style.dp(26)));
            label = style.text(text, 12, style.muted, true);
            label.setGravity(Gravity.CENTER);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams params = new LayoutParams(PhoneStyle.WRAP, PhoneStyle.WRAP);
            params.topMargin = style.dp(4);
            addView(label, params);
        }

        /**
         * Rebuilds the icon drawable and its pill background in accent colors when active, and
         * muted with a transparent pill otherwise. setSelected exposes the state to accessibility.
         */
        void active(boolean active) {
            setSelected(active);
            glyph.setImageDrawable(style.icon(icon, active ? style.accent : style.muted, 22));
            glyph.setBackground(style.shape(active ? style.accentQuiet : Color.TRANSPARENT,
                    14, 0));
            label.setTextColor(active ? style.accent : style.muted);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports the tab as a Button, so accessibility services announce it as one.
            info.setClassName(Button.class.getName());
        }
    }

    /**
     * Returns true only when it consumed back navigation by leaving the help page. Otherwise the
     * caller handles back itself.
     */
    boolean goBack() {
        if (!showingHelp) return false;
        page(false);
        return true;
    }

    private void page(boolean help) {
        // Returns early when the page is unchanged, so assistanceVisible fires only on a real
        // switch.
        if (showingHelp == help) return;
        showingHelp = help;
        updatePage();
        actions.assistanceVisible(help);
        // Each page switch starts from the top of the scroll area.
        scroll.scrollTo(0, 0);
    }

    private void updatePage() {
        // Signed out shows only the landing. Signed in shows the navigation bar plus either the
        // connection page or the help page. Tab highlights are updated even while the bar is
        // hidden.
        welcome.setVisibility(signedIn ? GONE : VISIBLE);
        vpn.setVisibility(signedIn && !showingHelp ? VISIBLE : GONE);
        assistance.setVisibility(signedIn && showingHelp ? VISIBLE : GONE);
        navigation.setVisibility(signedIn ? VISIBLE : GONE);
        vpnTab.active(!showingHelp);
        helpTab.active(showingHelp);
    }

    void rememberLoginMethod(boolean viaTelegram) {
        // apply writes asynchronously. hasLoginMethod and accountCaption read the in-memory value
        // straight away.
        appearance.edit().putBoolean("telegramSignIn", viaTelegram).apply();
    }

    boolean hasLoginMethod() {
        // Tests only whether the key exists, not its value.
        return appearance.contains("telegramSignIn");
    }

    /** Without a stored login method, the caption falls back to the login's prefix. */
    String accountCaption(String login) {
        // A stored choice wins. Otherwise the default comes from the login text, so "Telegram x"
        // with no stored key yields the Telegram caption.
        boolean telegram = appearance.getBoolean("telegramSignIn", login.startsWith("Telegram "));
        return telegram ? "Аккаунт Telegram" : "Аккаунт email";
    }

    void render(TunnelService.Snapshot snapshot, boolean busy, boolean importing,
            SubscriptionAccount.View account, boolean scanning, boolean profileUnreadable) {
        // Hides the support link while the review banner is visible, based on the banner's
        // visibility at the start of this call.
        support.setVisibility(reviewBanner.getVisibility() == VISIBLE ? GONE : VISIBLE);
        // Page state changes only on a sign-in transition. Signing out also clears the stored
        // login method and leaves the help page, telling the host directly rather than going
        // through page.
        if (signedIn != account.signedIn) {
            signedIn = account.signedIn;
            if (!signedIn) {
                appearance.edit().remove("telegramSignIn").apply();
                if (showingHelp) {
                    showingHelp = false;
                    actions.assistanceVisible(false);
                }
            }
            updatePage();
            scroll.scrollTo(0, 0);
        }
        String state = snapshot.state;
        // Controls derives the ready, enabled, active, command and picker flags used below from
        // the state and account inputs.
        Dashboard.Controls controls = new Dashboard.Controls(state, busy, importing, account,
                scanning);
        PhoneStyle.state(email, controls.accountEnabled);
        PhoneStyle.state(telegram, controls.ready);
        PhoneStyle.state(profileTab, controls.accountEnabled);
        // While signed out, the Telegram button turns into a disconnect action when a tunnel is
        // active. Text and icon are restyled only when the text actually changes. The early return
        // skips updating the hidden connection page.
        if (!signedIn) {
            String welcomeAction = controls.active ? "Отключить VPN" : "Войти через Telegram";
            if (!welcomeAction.contentEquals(telegram.getText())) {
                telegram.setText(welcomeAction);
                style.styleButton(telegram, controls.active ? R.drawable.phone_power
                        : R.drawable.phone_send, PhoneStyle.ButtonStyle.SECONDARY);
            }
            return;
        }
        boolean active = controls.active;
        String command = controls.command;
        String title;
        String hint;
        int icon = R.drawable.phone_power;
        // Picks the title and hint for each tunnel state. Any unrecognized state falls into the
        // disconnected case.
        switch (state) {
            case "online":
                title = "VPN подключён";
                hint = "";
                break;
            case "connecting":
                title = "Подключение";
                // Automatic accounts show the snapshot's own detail while connecting; others show
                // the retry hint.
                hint = account.automatic ? snapshot.detail : snapshot.retryHint();
                break;
            case "retrying":
                title = "Восстановление";
                hint = snapshot.retryHint();
                icon = R.drawable.phone_refresh;
                break;
            case "blocked":
                title = "Доступ приостановлен";
                hint = "Отключите VPN и проверьте настройки подписки.";
                icon = R.drawable.phone_warning;
                break;
            case "error":
                title = "Ошибка соединения";
                hint = "Проверьте сеть и настройки профиля.";
                break;
            default:
                title = "VPN отключён";
                // For non-manual accounts the checks run in order. A null balance means the
                // subscription is still being checked, a balance of 0 or less asks for a top-up,
                // and a missing server asks for a choice. Otherwise the hint is empty.
                if (!account.manual) {
                    hint = account.balance == null ? "Проверяем подписку."
                            : account.balance <= 0 ? "Пополните баланс для подключения."
                            : account.needsServer() ? "Выберите сервер из каталога подписки." : "";
                } else {
                    hint = profileUnreadable ? "Не удалось прочитать профиль."
                            : "Профиль готов к подключению.";
                }
                // A non-empty account error replaces whatever hint was chosen above.
                String accountError = SubscriptionAccount.visibleFeedback(account.error);
                if (!accountError.isEmpty()) hint = accountError;
                break;
        }
        String runtimeHint = SubscriptionAccount.visibleFeedback(snapshot.detail);
        // In the error and blocked states, a non-empty runtime detail from the snapshot overrides
        // the fixed hint.
        if (("error".equals(state) || "blocked".equals(state)) && !runtimeHint.isEmpty()) {
            hint = runtimeHint;
        }
        // Applies only while inactive, with the wallet icon taking precedence over the server
        // icon.
        if (!active && account.needsTopUp()) icon = R.drawable.phone_wallet;
        else if (!active && account.needsServer()) icon = R.drawable.phone_server;
        // The server row shows for manual profiles, when Controls asks for the picker, or while a
        // tunnel is active. When hidden, its labels are left as they were.
        boolean showServer = controls.showPicker || account.manual;
        country.setVisibility((showServer || active) ? VISIBLE : GONE);
        if (showServer || active) {
            String selectedServer = account.displayServer(snapshot);
            // When active, the row shows a muted lock icon and no trailing arrow. When inactive,
            // it shows an accent server icon with a next arrow.
            server.serverLabels(selectedServer, "", active ? R.drawable.phone_lock
                    : R.drawable.phone_server, active ? style.muted : style.accent,
                    Dashboard.inlineMetrics(snapshot));
            server.trailing(active ? 0 : R.drawable.phone_next, style.muted);
            server.setEnabled(controls.pickerEnabled);
        }
        action.render(state, title, command, icon, active, controls.ready);
        // In the error state the title is repeated above the hint. replace skips setText when the
        // text is unchanged.
        replace(statusDetail, state.equals("error") ? title + "\n" + hint : hint);
        // An empty status text is hidden so it takes no space.
        statusDetail.setVisibility(statusDetail.length() == 0 ? GONE : VISIBLE);
        // The journal button appears only in the error state.
        journal.setVisibility(state.equals("error") ? VISIBLE : GONE);
    }

    private static void replace(TextView view, String text) {
        // contentEquals compares the strings without allocating, so repeated renders with the same
        // text leave the view untouched.
        if (!text.contentEquals(view.getText())) view.setText(text);
    }
}
