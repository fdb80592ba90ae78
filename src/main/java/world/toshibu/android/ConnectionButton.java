/*
 * Draws a clickable row with a leading icon area and centred two-line text, and restyles it from
 * render() by state string, glyph and avatar flag. render() fills two overlaid text groups, one
 * for the connecting title and one for the current copy. When the state changes, it cancels any
 * running animator, calls settle() to fix visibility, and starts a scan or confirmation animation
 * if the view is aggregately visible. Each frame goes through drawFrame(), which forwards progress
 * to the ConnectionEmblem, crossfades the groups while confirming and invalidates so onDraw paints
 * a gradient beam. Visibility and detach callbacks stop and settle, which leaves progress at 1 so
 * no beam is drawn at rest.
 */
package world.toshibu.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The VPN connect button, with an animated emblem while connecting and a confirmation once online. */
final class ConnectionButton extends LinearLayout {
    static final String ONLINE_TITLE = "VPN подключён";
    static final String CONNECTING_TITLE = "Подключение";

    /**
     * Each scan plays once: the end listener only settles, so a new scan starts only from render
     * or from becoming visible while connecting.
     */
    private static final long SCAN_MS = 2520L;
    private static final long CONFIRM_MS = 800L;

    private final PhoneStyle style;
    private final ConnectionEmblem emblem;
    private final ImageView icon;
    private final Copy connecting;
    private final Copy current;
    private final TextView sizingTitle;
    private final TextView sizingDetail;
    private final LinearGradient scanBeam;
    private final LinearGradient confirmBeam;
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix beamMatrix = new Matrix();
    private final RectF beamBounds = new RectF();
    private final float radius;
    private ValueAnimator animator;
    /**
     * Starts empty, so the first render with a non-empty state counts as a state change.
     */
    private String state = "";
    /**
     * A value of 1 means at rest; onDraw draws no beam at 1 or above.
     */
    private float progress = 1f;
    private int copyHeight;
    /**
     * -1 never equals a real inner width, so the first onMeasure always computes copyHeight.
     */
    private int sizingWidth = -1;
    private boolean confirming;
    /**
     * Last value seen by onVisibilityAggregated; render only starts animations while this is true.
     */
    private boolean aggregatelyVisible;
    private int lastGlyph;

    ConnectionButton(PhoneStyle style, Runnable click) {
        super(style.context);
        this.style = style;
        radius = style.dp(18);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        setMinimumHeight(style.dp(74));
        setFocusable(true);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        setOnClickListener(v -> click.run());
        style.pad(this, 16, 10, 16, 10);

        FrameLayout leading = new FrameLayout(style.context);
        addView(leading, new LayoutParams(style.dp(44), style.dp(44)));
        icon = style.badge(R.drawable.phone_power, style.onAccent, 0, 44, 24);
        leading.addView(icon, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.MATCH));
        emblem = new ConnectionEmblem(style);
        leading.addView(emblem, new FrameLayout.LayoutParams(PhoneStyle.MATCH, PhoneStyle.MATCH));

        FrameLayout copy = new FrameLayout(style.context);
        // The text is hidden from accessibility because the button's own content description
        // carries it instead.
        copy.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LayoutParams copyParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        copyParams.setMarginStart(style.dp(8));
        addView(copy, copyParams);
        // Both groups share one frame; current is added second, so it is drawn over connecting.
        connecting = new Copy(copy);
        current = new Copy(copy);

        // Never added to the hierarchy; it and sizingDetail exist only to measure sample text in
        // onMeasure.
        sizingTitle = style.text("", 18, style.ink, true);
        sizingTitle.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        sizingDetail = style.text("Отключить VPN", 13, style.muted, false);

        scanBeam = beam(0x298FF6E2, style.dark ? 0x1359F4E3 : 0x1200665D);
        confirmBeam = beam(style.dark ? 0x6A58F5A0 : 0x663AE084, style.dark ? 0x3A24D775 : 0x3826C86F);
    }

    /**
     * The gradient spans x 0 to 1, and onDraw scales it to the beam width with a matrix. Both ends
     * keep the RGB of transparent with zero alpha, and CLAMP extends those clear ends, so nothing
     * shows outside the band.
     */
    private static LinearGradient beam(int color, int transparent) {
        int clear = transparent & 0x00FFFFFF;
        return new LinearGradient(0, 0, 1, 0,
                new int[]{clear, transparent, color, transparent, clear},
                new float[]{0f, .34f, .73f, .87f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * While connecting, current already holds ONLINE_TITLE but stays invisible, ready for the
     * confirmation crossfade. With avatar it shows title over detail; otherwise detail becomes the
     * title with no second line. Example: connecting, no avatar, detail "X" gives CONNECTING_TITLE
     * over "X" in one group and ONLINE_TITLE alone in the other.
     */
    void render(String state, String title, String detail, int glyph, boolean avatar, boolean enabled) {
        boolean newConnecting = state.equals("connecting");
        boolean newOnline = state.equals("online");
        // Refreshed only for connecting or online, so the connecting copy still holds its text
        // while it fades out after going online.
        if (newConnecting || newOnline)
            connecting.set(CONNECTING_TITLE, detail, style.ink);
        current.set(newConnecting ? ONLINE_TITLE : avatar ? title : detail,
                avatar ? detail : "",
                avatar ? style.ink : style.onAccent);
        String action = avatar ? title + ", " + detail : detail;
        CharSequence previous = getContentDescription();
        // Skips setting an unchanged description, since on a polite live region a reset could be
        // announced again.
        if (!action.contentEquals(previous != null ? previous : ""))
            setContentDescription(action);
        PhoneStyle.state(this, enabled);

        boolean stateChanged = !this.state.equals(state);
        // Background, icon and animation are only reworked when the state or the glyph differs
        // from the last call.
        if (stateChanged || lastGlyph != glyph) {
            lastGlyph = glyph;
            boolean showEmblem = newConnecting || newOnline;
            icon.setVisibility(showEmblem ? GONE : VISIBLE);
            emblem.setVisibility(showEmblem ? VISIBLE : GONE);
            // Chosen in order online, connecting, avatar, else accent; the plain accent case gets
            // a zero stroke.
            int fill = newOnline ? (style.dark ? 0xFF193D32 : 0xFFD7F4E5)
                    : newConnecting ? style.accentQuiet
                    : avatar ? style.surface : style.accent;
            int stroke = newOnline ? (style.dark ? 0xFF478F73 : 0xFF6BA986)
                    : newConnecting ? (style.dark ? 0xFF407C80 : 0xFF78A59D)
                    : avatar ? style.border : 0;
            setBackground(style.touch(fill, 18, stroke));
            if (!showEmblem)
                icon.setImageDrawable(style.icon(glyph, avatar ? style.ink : style.onAccent, 24));
            if (stateChanged) {
                // Confirmation plays only for connecting followed directly by online; reaching
                // online from any other state just settles.
                boolean success = this.state.equals("connecting") && newOnline;
                // stop() clears animator before cancelling, so the cancelled animator's end
                // callback returns early instead of settling with the old state.
                stop();
                this.state = state;
                settle();
                // Scan while connecting; play the confirmation when connecting turns online.
                if (aggregatelyVisible && (newConnecting || success))
                    animate(success);
            }
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Width left for the text: measured width minus horizontal padding, the 44dp leading frame
        // and its 8dp margin.
        int inner = getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                - style.dp(44) - style.dp(8);
        // With no room for text, the height from super is kept.
        if (inner <= 0) return;
        // Reserve the height of the tallest title at the current width so the button does not jump.
        if (inner != sizingWidth) {
            sizingWidth = inner;
            int width = MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int visualTitle = 0;
            // Each sample is measured at exactly the inner width with unspecified height, so
            // wrapped titles count. Example: heights 24, 24, 48 and 24 px, a 9 px gap and an 18 px
            // detail give copyHeight 75.
            for (String sample : new String[]{
                    "Подключить VPN", CONNECTING_TITLE, ONLINE_TITLE, "Восстановление"}) {
                sizingTitle.setText(sample);
                sizingTitle.measure(width, unspecified);
                visualTitle = Math.max(visualTitle, sizingTitle.getMeasuredHeight());
            }
            sizingDetail.measure(width, unspecified);
            copyHeight = visualTitle + style.dp(3) + sizingDetail.getMeasuredHeight();
        }
        int wanted = copyHeight + getPaddingTop() + getPaddingBottom();
        // The height is the larger of super's and the padded copy height, resolved against the
        // parent's spec with the child state carried over.
        setMeasuredDimension(getMeasuredWidthAndState(),
                resolveSizeAndState(Math.max(getMeasuredHeight(), wanted),
                        heightSpec, getMeasuredState() << MEASURED_HEIGHT_STATE_SHIFT));
    }

    // Reported to accessibility services as a button.
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Button.class.getName());
    }

    private void animate(boolean confirming) {
        // Skip motion when animators are disabled system-wide.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        // Set before the first drawFrame so that frame and onDraw already use the confirmation
        // crossfade and beam.
        this.confirming = confirming;
        // settle() left the connecting group INVISIBLE for online; it must be visible so it can
        // fade out over the current group.
        if (confirming) connecting.group.setVisibility(VISIBLE);
        ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
        animator = next;
        next.setDuration(confirming ? CONFIRM_MS : SCAN_MS);
        next.setInterpolator(new LinearInterpolator());
        next.addUpdateListener(animation -> drawFrame(animation.getAnimatedFraction()));
        next.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // Ignores the end of an animator that was replaced or stopped, since stop() nulls
                // the field first.
                if (animator != ended) return;
                animator = null;
                settle();
            }
        });
        // Draws the start frame before start() so the first visible frame is at zero.
        drawFrame(0f);
        next.start();
    }

    private void stop() {
        ValueAnimator old = animator;
        animator = null;
        if (old != null) old.cancel();
    }

    /**
     * Restores the resting layout for the current state. Online keeps the connecting group
     * INVISIBLE so it still takes space. Alphas reset to 1 and drawFrame(1f) ends any beam.
     */
    private void settle() {
        boolean newConnecting = state.equals("connecting");
        connecting.group.setVisibility(newConnecting ? VISIBLE : state.equals("online") ? INVISIBLE : GONE);
        current.group.setVisibility(newConnecting ? INVISIBLE : VISIBLE);
        connecting.group.setAlpha(1f);
        current.group.setAlpha(1f);
        confirming = false;
        drawFrame(1f);
    }

    private void drawFrame(float value) {
        progress = value;
        boolean scanning = state.equals("connecting");
        if (scanning || state.equals("online"))
            emblem.frame(scanning, confirming, value);
        if (confirming) {
            // The connecting copy fades out over the first 36%, and the current copy fades in from
            // 12% to 57%. Example: at 0.3, the alphas are about 0.07 and 0.35.
            connecting.group.setAlpha(1f - ease(value / .36f));
            current.group.setAlpha(ease((value - .12f) / .45f));
        }
        invalidate();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        if (aggregatelyVisible == visible) return;
        aggregatelyVisible = visible;
        // Becoming visible while connecting restarts the scan from zero; becoming hidden stops it
        // and settles.
        if (visible && state.equals("connecting")) animate(false);
        if (!visible) {
            stop();
            settle();
        }
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        settle();
        // Cleared so that the next aggregated visible call differs from the stored value and can
        // restart the scan.
        aggregatelyVisible = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float inset = style.dp(1);
        // Inset 1dp on each side so the beam stays inside the background's outline.
        beamBounds.set(inset, inset, width - inset, height - inset);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress >= 1f || beamBounds.isEmpty()) return;
        // The scan beam is 45% of the bounds width; the confirmation beam is full width and eased.
        float width = beamBounds.width() * (confirming ? 1f : .45f);
        float time = confirming ? ease(progress) : progress;
        // The band starts just left of the bounds and ends at the right edge. Example: bounds
        // 0–300 while scanning give width 135, and x runs from -135 to 300, reaching 82.5 at time
        // 0.5.
        float x = beamBounds.left - width + (beamBounds.width() + width) * time;
        LinearGradient effect = confirming ? confirmBeam : scanBeam;
        beamMatrix.setScale(width, 1f);
        beamMatrix.postTranslate(x, 0f);
        effect.setLocalMatrix(beamMatrix);
        beamPaint.setShader(effect);
        // Filling the rounded rect with the shifted shader limits the beam to the button's rounded
        // shape.
        canvas.drawRoundRect(beamBounds, radius, radius, beamPaint);
    }

    /**
     * Smoothstep on the input clamped to 0–1: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with a flat
     * start and end.
     */
    private static float ease(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }

    /** One stable text/detail pair, occupying a shared full-width centre frame. */
    private final class Copy {
        /**
         * Both groups are centred full-width in the same frame, so they overlap exactly; set()
         * skips unchanged text and colour and hides an empty detail line so the title centres
         * alone.
         */
        final LinearLayout group = style.column();
        final TextView title;
        final TextView detail;

        Copy(FrameLayout frame) {
            frame.addView(group, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            title = style.text("", 18, style.ink, true);
            title.setGravity(Gravity.CENTER);
            detail = style.text("", 13, style.muted, false);
            detail.setGravity(Gravity.CENTER);
            style.add(group, title, 0);
            style.add(group, detail, 3);
        }

        void set(String text, String line, int titleColor) {
            if (!text.contentEquals(title.getText())) title.setText(text);
            if (!line.contentEquals(detail.getText())) detail.setText(line);
            if (title.getCurrentTextColor() != titleColor) title.setTextColor(titleColor);
            detail.setVisibility(line.isEmpty() ? GONE : VISIBLE);
        }
    }
}
