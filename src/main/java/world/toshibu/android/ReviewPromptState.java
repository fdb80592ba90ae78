/*
 * Decides whether the review prompt is running and how much of its window remains by counting
 * dashboard entries in a three-step cycle kept in SharedPreferences. prepare supplies those
 * preferences and seeds them once from legacy settings. The constructor and save carry the
 * per-entry flag and absolute deadline through a Bundle. remaining is polled with the current
 * time, and choose stops the prompt for good.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

// Tracks dashboard opens and the review prompt's deadline, surviving instance-state restarts.
final class ReviewPromptState {

    static final long DURATION_MS = 45_000L;

    private static final String CHOSEN = "chosen";

    /**
     * Holds the count of dashboard openings modulo three.
     */
    private static final String PHASE = "opens_modulo_three";

    private final SharedPreferences preferences;

    /**
     * True once the current dashboard entry has advanced the cycle, so repeated polling counts it
     * only once.
     */
    private boolean counted;

    /**
     * Absolute time on the same clock as the now argument; 0 means no prompt is pending.
     */
    private long deadline;

    // Migrates the legacy review settings into SharedPreferences on first use.
    static SharedPreferences prepare(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("review_prompt", Context.MODE_PRIVATE);
        // Legacy values are read only while this key is absent, so later openings are never
        // overwritten by the old settings.
        if (!preferences.contains(PHASE)) {
            LegacyReviewSettings legacy = LegacyReviewSettings.read(context.getFilesDir());
            preferences.edit()
                    .putInt(PHASE, legacy.opens % 3)
                    .putBoolean(CHOSEN, legacy.clicked)
                    .apply();
        }
        return preferences;
    }

    ReviewPromptState(SharedPreferences preferences, Bundle restored) {
        this.preferences = preferences;
        if (restored != null) {
            counted = restored.getBoolean("review.dashboardCounted");
            deadline = restored.getLong("review.deadline");
        }
    }

    void save(Bundle out) {
        out.putBoolean("review.dashboardCounted", counted);
        out.putLong("review.deadline", deadline);
    }

    // Evaluates the persisted third-opening decision at most once per dashboard entry and keeps that
    // same absolute deadline across restarts.
    long remaining(boolean active, long now) {
        if (!active) {
            // Leaving the dashboard clears the flag so the next entry is counted again.
            counted = false;
            deadline = 0L;
        } else if (preferences.getBoolean(CHOSEN, false)) {
            deadline = 0L;
        } else {
            if (!counted) {
                counted = true;
                // A stored phase of 2 becomes (2+1)%3 = 0 and starts a window of 45,000 ms, while
                // phases 0 and 1 become 1 and 2 with no prompt, so every third entry prompts.
                int opened = (preferences.getInt(PHASE, 0) + 1) % 3;
                preferences.edit().putInt(PHASE, opened).apply();
                deadline = opened == 0 ? now + DURATION_MS : 0L;
            }
        }
        long remaining = deadline - now;
        // A deadline 30,000 ms ahead returns 30,000. A past deadline, or one more than 45 seconds
        // ahead, such as after the clock moved back, returns 0.
        return remaining > 0L && remaining <= DURATION_MS ? remaining : 0L;
    }

    void choose() {
        deadline = 0L;
        preferences.edit().putBoolean(CHOSEN, true).apply();
    }
}
