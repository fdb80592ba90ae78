/*
 * Picks a light or dark palette once from the night-mode setting and offers factories that build
 * text views, rows, columns, drawables, buttons and list items in dp units. PhoneSheet and the
 * Item rows draw all their colours and shapes from this one instance. touch layers a focus-aware
 * border and a ripple over shape. Item lays out a badge, a title and subtitle column, and a
 * trailing icon. Server rows centre their text and can swap the badge for a flag bitmap resolved
 * through ServerFlags, caching the last name so the resolve only runs when the name changes.
 * ActionButton widens its side padding so that an icon and label stay centred together in
 * fixed-width buttons.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PhoneStyle {
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * One shared bold typeface for headings and buttons.
     */
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    final Context context;
    /**
     * Built from the app assets; only serverLabels uses it to resolve names into a title and an
     * optional flag bitmap.
     */
    final ServerFlags flags;
    final boolean dark;
    final int bg, surface, raised, border, ink, muted, accent, onAccent, accentQuiet, warning,
            danger, dangerBg, chrome;

    PhoneStyle(Context context) {
        this.context = context;
        flags = new ServerFlags(context.getAssets());
        // Night mode is read once, so every colour field stays fixed for this instance's lifetime.
        dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        bg = dark ? 0xFF10111A : 0xFFF3F5FB;
        surface = dark ? 0xFF191D2C : 0xFFFFFFFF;
        raised = dark ? 0xFF20263A : 0xFFE8EDF8;
        border = dark ? 0xFF343E56 : 0xFFC1CBDF;
        ink = dark ? 0xFFF3F5FF : 0xFF172039;
        muted = dark ? 0xFFAEB9D1 : 0xFF4E5E7A;
        accent = dark ? 0xFF59F4E3 : 0xFF00665D;
        onAccent = dark ? 0xFF052725 : 0xFFFFFFFF;
        accentQuiet = dark ? 0xFF16343D : 0xFFD7F0EB;
        warning = dark ? 0xFFFFD08C : 0xFF805100;
        danger = dark ? 0xFFFFAC9E : 0xFFA33333;
        dangerBg = dark ? 0xFF382632 : 0xFFFFEBE7;
        chrome = dark ? 0xFF0F1120 : 0xFFFFFFFF;
    }

    /**
     * Rounds to whole pixels: at density 2.75, 13dp gives 35.75 and rounds to 36px.
     */
    int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    TextView text(CharSequence value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Adds 2dp of extra spacing between lines, with the multiplier left at 1.
        view.setLineSpacing(dp(2), 1);
        if (bold) view.setTypeface(BOLD);
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Children always span the parent's width and wrap their height; topDp is the gap above them.
     */
    void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        // A transparent stroke means no border at all; any other colour draws a 1dp outline.
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The focused state is added before the empty catch-all set, because StateListDrawable uses
     * the first match; focused views therefore get an accent border. The white mask shape with the
     * same radius limits the ripple to the rounded outline.
     */
    Drawable touch(int color, int radius, int stroke) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                shape(color, radius, accent));
        states.addState(new int[0], shape(color, radius, stroke));
        return new RippleDrawable(ColorStateList.valueOf(dark ? 0x29FFFFFF : 0x2900665D),
                states, shape(Color.WHITE, radius, Color.TRANSPARENT));
    }

    Drawable icon(int resource, int color, int sizeDp) {
        // mutate keeps the tint from leaking to other drawables that share the same resource
        // state.
        Drawable drawable = context.getDrawable(resource).mutate();
        drawable.setTint(color);
        // Bounds are set here because compound drawables are drawn at their existing bounds.
        drawable.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        return drawable;
    }

    ImageView badge(int resource, int color, int background, int sizeDp, int iconDp) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(icon(resource, color, iconDp));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is centred by equal padding: a 40dp badge with a 22dp icon gives 9dp, and a
        // 24dp badge with a 20dp icon gives 2dp.
        int padding = (sizeDp - iconDp) / 2;
        pad(view, padding, padding, padding, padding);
        view.setBackground(shape(background, 11, Color.TRANSPARENT));
        // Badges are decorative and skipped by accessibility services.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    Button button(String label, int icon, ButtonStyle kind, Runnable action) {
        Button button = new ActionButton();
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(BOLD);
        button.setLetterSpacing(0);
        button.setGravity(Gravity.CENTER);
        // Clears the default minimum sizes so only the minimum height set next applies: 48dp for
        // text buttons and 52dp otherwise.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(kind == ButtonStyle.TEXT ? 48 : 52));
        // Removing the state list animator drops the default press elevation animation.
        button.setStateListAnimator(null);
        styleButton(button, icon, kind);
        // 13dp horizontal padding is also the floor ActionButton keeps when it recentres its
        // content.
        pad(button, 13, 9, 13, 9);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void styleButton(Button button, int icon, ButtonStyle kind) {
        // PRIMARY uses onAccent text on an accent fill; TEXT uses accent text on no fill;
        // SECONDARY uses ink text on surface with a border.
        int textColor = kind == ButtonStyle.PRIMARY ? onAccent
                : kind == ButtonStyle.TEXT ? accent : ink;
        int backgroundColor = kind == ButtonStyle.PRIMARY ? accent
                : kind == ButtonStyle.SECONDARY ? surface : Color.TRANSPARENT;
        button.setTextColor(textColor);
        button.setBackground(touch(backgroundColor, 15,
                kind == ButtonStyle.SECONDARY ? border : Color.TRANSPARENT));
        // An icon of 0 means no icon, and any existing compound drawable is left as it is.
        if (icon != 0) {
            setButtonIcon(button, icon, kind);
        }
    }

    void setButtonIcon(Button button, int icon, ButtonStyle kind) {
        // The start icon is tinted to match the text colour of the same kind.
        button.setCompoundDrawablesRelative(icon(icon, kind == ButtonStyle.PRIMARY ? onAccent
                : kind == ButtonStyle.TEXT ? accent : ink, 20), null, null, null);
        button.setCompoundDrawablePadding(dp(8));
    }

    /**
     * Disabled views are also faded to 65% opacity as a visual cue.
     */
    static void state(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1 : .65f);
    }

    LinearLayout separatedGroup() {
        LinearLayout group = column();
        pad(group, 12, 0, 12, 0);
        group.setBackground(shape(surface, 16, border));
        return group;
    }

    View divider(LinearLayout parent) {
        View divider = new View(context);
        divider.setBackgroundColor(border);
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(divider, new LinearLayout.LayoutParams(MATCH, dp(1)));
        return divider;
    }

    Item item(int icon, CharSequence title, CharSequence subtitle, int trailing, Runnable action) {
        return new Item(icon, title, subtitle, trailing, action, false);
    }

    Item serverItem(Runnable action) {
        return new Item(R.drawable.phone_server, "", "", R.drawable.phone_next, action, true);
    }

    enum ButtonStyle { PRIMARY, SECONDARY, TEXT }

    final class Item extends LinearLayout {
        /**
         * A row is actionable only when it has a click action; only then does it get focus, a
         * background and a content description.
         */
        private final boolean actionable;
        private final boolean serverRow;
        private final ImageView badge;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView ending;
        /**
         * serverGlyph, serverTint, serverName and serverLabel remember the last server update, so
         * serverLabels can skip redundant resolves and badge redraws.
         */
        private int serverGlyph;
        private int serverTint;
        private String serverName;
        private ServerFlags.Label serverLabel;

        Item(int icon, CharSequence titleText, CharSequence subtitleText, int trailing,
             Runnable action, boolean serverRow) {
            super(context);
            actionable = action != null;
            this.serverRow = serverRow;
            // Compact sizing applies only to server rows when not on television.
            boolean compact = serverRow && !Dashboard.isTelevision(context);
            int badgeSize = compact ? 24 : 36;
            int spacing = compact ? 6 : 11;
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(compact ? 48 : 56));
            pad(this, compact ? 12 : 0, compact ? 2 : 8, compact ? 12 : 0, compact ? 2 : 8);
            badge = badge(icon, accent, accentQuiet, badgeSize, 20);
            addView(badge, new LinearLayout.LayoutParams(dp(badgeSize), dp(badgeSize)));
            LinearLayout copy = column();
            LinearLayout.LayoutParams copyParams =
                    new LinearLayout.LayoutParams(0, WRAP, 1);
            copyParams.setMarginStart(dp(spacing));
            // Server rows mirror the start side so the text centres between the badge and the end
            // icon: compact gives 24 + 6 = 30dp at the start and 20 + (24 - 20 + 6) = 30dp at the
            // end.
            copyParams.setMarginEnd(serverRow ? dp(badgeSize) - dp(20) + dp(spacing) : dp(6));
            title = text(titleText, 16, ink, true);
            subtitle = text(subtitleText, 13, muted, false);
            add(copy, title, 0);
            add(copy, subtitle, 3);
            if (serverRow) {
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
                // Invisible two-line placeholder keeps the row height stable.
                TextView spacer = text("", 16, ink, true);
                spacer.setLines(2);
                spacer.setVisibility(View.INVISIBLE);
                spacer.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // copy is centred vertically over the invisible spacer, so a one-line title sits
                // midway within the fixed two-line height.
                FrameLayout centered = new FrameLayout(context);
                centered.addView(spacer, new FrameLayout.LayoutParams(MATCH, WRAP));
                centered.addView(copy, new FrameLayout.LayoutParams(MATCH, WRAP,
                        Gravity.CENTER_VERTICAL));
                addView(centered, copyParams);
            } else {
                addView(copy, copyParams);
            }
            ending = new ImageView(context);
            ending.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(ending, new LinearLayout.LayoutParams(dp(20), dp(20)));
            // The starting trailing icon goes through the same visibility rule that later updates
            // use.
            trailing(trailing, muted);
            if (actionable) {
                // Hiding the text column makes the row read as a single node announced through its
                // content description.
                copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                setFocusable(true);
                // Compact server rows look like bordered cards; other rows only show the ripple
                // and the focus border.
                setBackground(compact ? touch(surface, 14, border) : touch(Color.TRANSPARENT, 12,
                        Color.TRANSPARENT));
                setOnClickListener(view -> action.run());
                setAccessibilityDelegate(new AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host,
                                                                            AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Reporting the Button class makes accessibility services announce the row
                        // as a button.
                        info.setClassName(Button.class.getName());
                    }
                });
            }
            labels(titleText, subtitleText);
        }

        void labels(CharSequence titleText, CharSequence subtitleText) {
            labels(titleText, subtitleText, titleText);
        }

        private void labels(CharSequence titleText, CharSequence subtitleText,
                            CharSequence accessibleTitle) {
            // setText only runs when the text differs from what the view already shows.
            if (!titleText.equals(title.getText())) title.setText(titleText);
            if (!subtitleText.equals(subtitle.getText())) subtitle.setText(subtitleText);
            // An empty subtitle is removed from the layout instead of leaving a blank line.
            subtitle.setVisibility(subtitleText.length() == 0 ? View.GONE : View.VISIBLE);
            // Example: the title "Main" with the subtitle "Ready" is described as "Main, Ready";
            // with an empty subtitle, only "Main".
            if (actionable) setContentDescription(subtitleText.length() != 0
                    ? accessibleTitle + ", " + subtitleText : accessibleTitle);
        }

        void serverLabels(String name, String subtitle, int fallbackGlyph, int fallbackTint) {
            serverLabels(name, subtitle, fallbackGlyph, fallbackTint, "");
        }

        void serverLabels(String name, String subtitle, int fallbackGlyph, int fallbackTint,
                          String suffix) {
            // name must be non-null, since equals is called on it; flags.resolve runs only when
            // the name changes.
            boolean sameServer = name.equals(serverName);
            if (!sameServer) {
                serverName = name;
                serverLabel = flags.resolve(name);
            }
            // The visible title comes from the resolved label, while accessibility hears the raw
            // name, both with the suffix added.
            labels(serverLabel.title + suffix, subtitle, name + suffix);
            // A flag bitmap fills the whole badge, cropped and clipped to its rounded background,
            // and is set only when the server changes.
            if (!sameServer && serverLabel.flag != null) {
                badge.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pad(badge, 0, 0, 0, 0);
                badge.setClipToOutline(true);
                badge.setImageBitmap(serverLabel.flag);
            } else if (serverLabel.flag == null && (!sameServer
                    || serverGlyph != fallbackGlyph || serverTint != fallbackTint)) {
                badge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Padding is derived from the badge's pixel width: a 24dp badge gives (dp(24) -
                // dp(20)) / 2 on each side.
                int padding = (badge.getLayoutParams().width - dp(20)) / 2;
                badge.setPadding(padding, padding, padding, padding);
                badge.setClipToOutline(false);
                badge.setImageDrawable(icon(fallbackGlyph, fallbackTint, 20));
            }
            // Stored on every call, so the next call can tell whether the fallback glyph or tint
            // has changed.
            serverGlyph = fallbackGlyph;
            serverTint = fallbackTint;
        }

        void trailing(int icon, int tint) {
            // Server rows keep the empty slot INVISIBLE rather than GONE, so the mirrored margin
            // still centres their text.
            ending.setVisibility(icon == 0 ? (serverRow ? INVISIBLE : GONE) : VISIBLE);
            if (icon != 0) ending.setImageDrawable(icon(icon, tint, 20));
        }
    }

    private final class ActionButton extends Button {
        ActionButton() { super(context); }

        /**
         * When the width is exact and an icon is present, the side padding grows so the icon and
         * text stay centred as a group. Example at density 2: width 400px, text 120px, icon 40px,
         * gap 16px and dp(10) = 20 give content 196 and padding (400 - 196) / 2 = 102px.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int horizontal = dp(13);
            Drawable icon = getCompoundDrawablesRelative()[0];
            if (icon != null && View.MeasureSpec.getMode(widthMeasureSpec)
                    == View.MeasureSpec.EXACTLY) {
                float contentWidth = Layout.getDesiredWidth(getText(), getPaint())
                        + icon.getBounds().width() + getCompoundDrawablePadding() + dp(10);
                horizontal = Math.max(horizontal, Math.round((View.MeasureSpec.getSize(
                        widthMeasureSpec) - contentWidth) / 2));
            }
            // Padding is reset only when it differs, so a measure pass does not request layout
            // again for unchanged values.
            if (getPaddingStart() != horizontal || getPaddingEnd() != horizontal) {
                setPaddingRelative(horizontal, getPaddingTop(), horizontal, getPaddingBottom());
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
