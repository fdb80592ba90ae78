/*
 * Builds a rounded card holding a title and a row of two text buttons that forward taps to an
 * Actions implementation. It starts hidden and shows nothing until its visibility is changed.
 */
package world.toshibu.android;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Hidden banner asking the user to rate the app or contact support.
final class ReviewPromptBanner extends LinearLayout {

    /**
     * Callbacks wired to the two buttons: the rate button calls rateApp and the support button
     * calls reviewSupport.
     */
    interface Actions {
        void rateApp();

        void reviewSupport();
    }

    final Button rate;

    final Button support;

    ReviewPromptBanner(PhoneStyle style, Actions actions) {
        super(style.context);
        setOrientation(VERTICAL);
        setBackground(style.shape(style.surface, 16, style.border));
        style.pad(this, 14, 12, 14, 8);

        TextView title = style.text(getResources().getText(R.string.review_title), 16f, style.ink, true);
        // A polite live region lets screen readers announce this title when it changes, without
        // interrupting speech already in progress.
        title.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        style.add(this, title, 0);

        LinearLayout row = style.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        style.add(this, row, 8);
        rate = style.button(getResources().getString(R.string.review_rate), 0, PhoneStyle.ButtonStyle.TEXT,
                actions::rateApp);
        rate.setBackground(style.touch(style.accentQuiet, 12, 0));
        support = style.button(getResources().getString(R.string.review_support), 0, PhoneStyle.ButtonStyle.TEXT,
                actions::reviewSupport);
        // Both buttons have zero width and share the row by weight. The support button gets 1.8 of
        // 2.8 parts, about 64% of the width left after its 8dp margin, and the rate button gets
        // the rest.
        row.addView(rate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams supportParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.8f);
        supportParams.setMarginStart(style.dp(8f));
        row.addView(support, supportParams);
        // GONE also removes the banner from layout, so it takes no space until shown.
        setVisibility(GONE);
    }
}
