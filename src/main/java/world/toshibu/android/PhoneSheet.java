/*
 * Builds a dialog sheet with a rounded surface, then a header holding an optional badge, the title
 * and a close button, then a divider. Below that, the body column is either wrapped in a
 * ScrollView capped to the screen height, or placed as a non-selectable header of a supplied
 * ListView with a fixed footer holding the action button. Callers fill the body through add, note,
 * button and field after construction. Each Field bundles a label, a single-line input and a
 * hidden error line: error shows it, and the next edit hides it again. The window is transparent
 * and dimmed, and is placed either centred or as a bottom sheet.
 */
package world.toshibu.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

final class PhoneSheet extends Dialog {
    final PhoneStyle style;
    /**
     * Content column that add, note, button and field append to; it lives inside the ScrollView or
     * as the list's header view.
     */
    final LinearLayout body;
    private final Activity activity;

    /**
     * Scrolling form without a list; compact narrows the width ceiling and centres the window.
     */
    PhoneSheet(Activity activity, PhoneStyle style, String title, int icon, boolean compact) {
        this(activity, style, title, icon, compact, null, null);
    }

    /**
     * List form: compact is always false here, so the window sits at the bottom unless
     * Dashboard.isTelevision is true, and the action goes into a fixed footer.
     */
    PhoneSheet(Activity activity, PhoneStyle style, String title, int icon, ListView list, Button action) {
        this(activity, style, title, icon, false, list, action);
    }

    private PhoneSheet(Activity activity, PhoneStyle style, String title, int icon, boolean compact,
                       ListView list, Button action) {
        super(activity, R.style.PhoneSheetTheme);
        this.activity = activity;
        this.style = style;
        setTitle(title);
        FrameLayout root = new FrameLayout(getContext());
        style.pad(root, 8, 8, 8, 8);
        LinearLayout surface = style.column();
        surface.setBackground(style.shape(style.surface, 24, style.border));
        // Clipping keeps children from drawing over the 24dp rounded corners of the surface
        // background.
        surface.setClipToOutline(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            surface.setAccessibilityPaneTitle(title);
        }
        boolean tv = Dashboard.isTelevision(activity);
        // Example: screenWidthDp 360 gives min(340, 346) = 340 when compact; screenWidthDp 900
        // without compact gives 520, or 640 on television.
        int width = Math.min(activity.getResources().getConfiguration().screenWidthDp - 20,
                tv ? 640 : compact ? 346 : 520);
        // Rail mode only applies to the list form below 340dp width; it drops the badge and the
        // heading margin and makes the window full height.
        boolean rail = list != null && width < 340;
        // Width is floored at 180dp. Height wraps for the scroll form but matches for the list
        // form, so the list's weight can fill the space.
        root.addView(surface, new FrameLayout.LayoutParams(style.dp(Math.max(180, width)),
                list == null ? PhoneStyle.WRAP : PhoneStyle.MATCH, Gravity.CENTER_HORIZONTAL));

        LinearLayout header = style.row();
        style.pad(header, 16, 10, 10, 10);
        // Lets the header take the initial focus at the end of construction instead of the first
        // input field.
        if (!tv) header.setFocusableInTouchMode(true);
        if (!rail) header.addView(style.badge(icon, style.accent, style.accentQuiet, 40, 22),
                new LinearLayout.LayoutParams(style.dp(40), style.dp(40)));
        TextView heading = style.text(title, 22, style.ink, true);
        heading.setLetterSpacing(-0.025f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(0, PhoneStyle.WRAP, 1);
        if (!rail) headingParams.setMarginStart(style.dp(12));
        header.addView(heading, headingParams);
        ImageButton close = new ImageButton(style.context);
        close.setImageDrawable(style.icon(R.drawable.phone_close, style.muted, 22));
        close.setBackground(style.touch(Color.TRANSPARENT, 24, Color.TRANSPARENT));
        close.setContentDescription("Закрыть окно");
        close.setOnClickListener(view -> dismiss());
        // On television the close button is made focusable in touch mode because it gets the
        // initial focus.
        if (tv) close.setFocusableInTouchMode(true);
        header.addView(close, new LinearLayout.LayoutParams(style.dp(48), style.dp(48)));
        style.add(surface, header, 0);
        style.divider(surface);

        body = style.column();
        style.pad(body, 16, 16, 16, 16);
        if (list == null) {
            ScrollView scroller = new ScrollView(getContext()) {
                // Caps the scroll area so the sheet never grows past the screen height.
                @Override protected void onMeasure(int width, int height) {
                    Configuration configuration = activity.getResources().getConfiguration();
                    // Example: screenHeightDp 700 gives a 586dp cap; at 200 the floor of 112dp
                    // applies, since 200 - 114 = 86.
                    int cap = style.dp(Math.max(112, configuration.screenHeightDp - 114));
                    // When the parent imposes a bound (EXACTLY or AT_MOST), the cap also stays
                    // within it. AT_MOST lets short content wrap instead of filling the cap.
                    if (View.MeasureSpec.getMode(height) != View.MeasureSpec.UNSPECIFIED)
                        cap = Math.min(cap, View.MeasureSpec.getSize(height));
                    super.onMeasure(width,
                            View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST));
                }
            };
            scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scroller.addView(body, new FrameLayout.LayoutParams(PhoneStyle.MATCH,
                    PhoneStyle.WRAP));
            style.add(surface, scroller, 0);
        } else {
            // The body scrolls with the list rows, and passing false for isSelectable keeps it
            // from being selectable as a list item.
            list.addHeaderView(body, null, false);
            // Zero height with weight 1 gives the list all the space left between the header and
            // the footer.
            surface.addView(list, new LinearLayout.LayoutParams(PhoneStyle.MATCH, 0, 1));
            style.divider(surface);
            LinearLayout footer = style.column();
            style.pad(footer, 16, 12, 16, 12);
            // The action button sits in a footer outside the list, so it stays visible while rows
            // scroll.
            style.add(footer, action, 0);
            style.add(surface, footer, 0);
        }

        setContentView(root);
        if (tv) close.requestFocus();
        else header.requestFocus();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(style.dark ? .72f : .58f);
        // Compact or television sheets are centred; all others hang from the bottom edge.
        window.setGravity(compact || tv ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The keyboard stays hidden when the sheet opens, and the window resizes rather than being
        // covered once the keyboard appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        int height = activity.getResources().getConfiguration().screenHeightDp;
        // The list form without rail and with at least 520dp of height takes four fifths of the
        // screen, capped at 720dp: 800dp gives 640dp, and 1000dp gives 720dp. Otherwise it fills
        // the height, and the scroll form wraps.
        window.setLayout(PhoneStyle.MATCH, list != null
                ? (!rail && height >= 520 ? style.dp(Math.min(720, height * 4 / 5)) : PhoneStyle.MATCH)
                : PhoneStyle.WRAP);
    }

    /**
     * topDp becomes the child's top margin; the child spans the full width of body.
     */
    void add(View view, int topDp) { style.add(body, view, topDp); }

    void note(String value, int topDp) {
        add(style.text(value, 16, style.muted, false), topDp);
    }

    /**
     * The parameter style shadows the field, so the factory is reached through this.style.
     */
    Button button(String label, int icon, PhoneStyle.ButtonStyle style, int topDp, Runnable action) {
        Button button = this.style.button(label, icon, style, action);
        add(button, topDp);
        return button;
    }

    /**
     * The Field builds its views first, and its container is then appended to body.
     */
    Field field(String label, String hint, int type, int topDp) {
        Field field = new Field(label, hint, type);
        add(field.container, topDp);
        return field;
    }

    final class Field {
        /**
         * Initialised before the constructor body runs, so the adds inside the constructor have a
         * parent.
         */
        final LinearLayout container = style.column();
        final EditText input;
        private final TextView message;
        Field(String label, String hint, int type) {
            TextView heading = style.text(label, 14, style.ink, true);
            add(heading, 0);
            input = new EditText(activity);
            // A generated id is needed so setLabelFor can tie the heading to the input for
            // accessibility.
            input.setId(View.generateViewId());
            heading.setLabelFor(input.getId());
            input.setInputType(type);
            input.setSingleLine(true);
            // Instance state is not saved, so the input text is not restored by the view state
            // machinery.
            input.setSaveEnabled(false);
            input.setTextColor(style.ink);
            input.setHintTextColor(style.muted);
            input.setHint(hint);
            input.setTextSize(16);
            input.setMinHeight(style.dp(54));
            input.setBackground(style.touch(style.bg, 13, style.border));
            style.pad(input, 12, 8, 12, 8);
            add(input, 7);
            message = style.text("", 14, style.danger, false);
            // A polite live region lets screen readers announce the error text when it appears.
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            message.setVisibility(View.GONE);
            add(message, 7);
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start,
                                                        int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start,
                                                    int before, int count) {
                    // Any edit clears a shown error and restores the normal focus-aware background
                    // that error replaced.
                    if (message.getVisibility() != View.GONE) {
                        message.setVisibility(View.GONE);
                        input.setBackground(style.touch(style.bg, 13, style.border));
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        /**
         * Appends to this field's container rather than to the sheet body.
         */
        private void add(View view, int topDp) { style.add(container, view, topDp); }

        void error(String text) {
            message.setText(text);
            message.setVisibility(View.VISIBLE);
            // Uses a plain shape with a danger-coloured border, dropping the ripple and focus
            // states until the error clears.
            input.setBackground(style.shape(style.bg, 13, style.danger));
            input.requestFocus();
        }
    }
}
