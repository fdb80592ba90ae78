/*
 * Runs the app's single main screen, which connects and disconnects the VPN tunnel, signs into the
 * subscription account, picks servers, starts top-up payments, imports a profile file by hand and
 * shows diagnostics, using a television layout (Dashboard) or a phone layout (PhoneDashboard).
 * Slow work runs on the IO or LOCAL executors, and results come back through ui(), which drops
 * them once the activity is finishing or destroyed. render() is the one refresh point: it reads
 * the TunnelService snapshot and the account view and passes them to whichever dashboard exists.
 * Account operations go through accountTask, which allows one at a time and tags each with an
 * account revision so stale results can be told apart. Profile import is a small state machine
 * held in phase, source, certificate and document, and it survives recreation through the
 * saved-instance bundle.
 */
package world.toshibu.android;

import static android.os.SystemClock.elapsedRealtime;
import static world.toshibu.android.SubscriptionAccount.LOCAL;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Only one of dashboard and phone is ever created, chosen in onCreate by Dashboard.isTelevision;
 * most methods branch on which one is non-null, and the television branch reads dashboard.style.
 */
public final class MainActivity extends Activity implements Dashboard.Actions, PhoneDashboard.Actions {
    /**
     * Shares the executor exposed by SubscriptionAccount, so import, export and account calls from
     * this screen queue with that class's own work; LOCAL, imported statically, carries the local
     * loads.
     */
    private static final ExecutorService IO = SubscriptionAccount.IO;
    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult dispatch on them, and both picker codes reach the document picker
     * through choose.
     */
    private static final int PICK_JSON = 1;
    private static final int PICK_PEM = 2;
    private static final int VPN_CONSENT = 3;
    private static final int NOTIFICATIONS = 4;
    /**
     * Values of phase: REVIEW while a picked profile is parsed or shown for confirmation,
     * CERT_PICKER while the PEM picker is open, NONE when no import is running. render treats any
     * non-empty phase as working.
     */
    private static final String REVIEW = "review";
    private static final String CERT_PICKER = "certificate";
    private static final String NONE = "";
    /**
     * Carries the delayed re-renders; onDestroy removes every pending callback from it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Registered with TunnelService between onStart and onStop, so a tunnel state change ends the
     * busy state set by command() before its 5-second fallback fires.
     */
    private final Runnable stateChanged = () -> {
        awaitingCommand = false;
        render();
    };
    private boolean television;
    private Dashboard dashboard;
    private PhoneDashboard phone;
    private SubscriptionAccount account;
    /**
     * Stays true until loadProfile finishes, so primary() and profileMenu() ignore taps while the
     * stored profile and account are being read.
     */
    private boolean loading = true;
    /**
     * True while inspect() or saveDraft() runs in the background; render passes it to the
     * dashboards as the working flag.
     */
    private boolean working;
    /**
     * Set by command() and cleared by stateChanged or the 5-second fallback in command(); while
     * true, primary() ignores taps.
     */
    private boolean awaitingCommand;
    /**
     * Set only between onResume and onPause; updateReviewPrompt and showCatalogWarning do nothing
     * while it is false.
     */
    private boolean resumed;
    /**
     * Blocks a second export while one is in progress in shareDiagnostics.
     */
    private boolean exporting;
    /**
     * Set when loadProfile fails and cleared once an import saves a profile; render passes it to
     * the dashboards.
     */
    private boolean unreadableProfile;
    private ProfileStore.Profile profile;

    private String phase = NONE;
    /**
     * Content URI of the picked profile file and of the picked PEM file; both go into the
     * saved-instance bundle so an import continues after recreation.
     */
    private Uri source;
    private Uri certificate;
    /**
     * Parsed form of source; it is not saved, so after recreation inspect() rebuilds it from
     * source.
     */
    private ProfileStore.Imported document;
    /**
     * Flags copied from the parsed document in inspect(); they decide which fields and notes
     * showReview adds.
     */
    private boolean needsAddress;
    private boolean needsCertificate;
    /**
     * Text the user typed into the import dialog, trimmed by rememberFields; kept across
     * recreation and across reopening the dialog.
     */
    private String draftAddress;
    private String draftDns;
    /**
     * Import dialog currently open, if any; onDestroy dismisses it.
     */
    private AlertDialog review;
    private AlertDialog catalogWarningDialog;
    /**
     * Warning episode that catalogWarningDialog was built for; NONE when none has been shown.
     */
    private String visibleCatalogEpisode = NONE;
    /**
     * Null until ReviewPromptState.prepare finishes on LOCAL; until then the restored bundle waits
     * in savedReviewPrompt.
     */
    private ReviewPromptState reviewPrompt;
    private Bundle savedReviewPrompt;

    private void log(String event, String... details) {
        DiagnosticLog.event(this, event, details);
    }
    /**
     * Non-null only while the import dialog is open; rememberFields reads them and they are
     * dropped when that dialog closes.
     */
    private EditText dnsInput;
    private EditText addressInput;

    /**
     * Posted by updateReviewPrompt after the remaining delay, so the banner is recomputed without
     * any other event.
     */
    private final Runnable refreshReview = this::render;
    private PhoneSheet phoneSheet;
    private AppRoutingPicker appRoutingPicker;
    /**
     * Back callback registered on API 33 and later while phone assistance is visible; null when
     * none is registered.
     */
    private OnBackInvokedCallback phoneBack;
    /**
     * Allows one accountTask at a time; it is set on the main thread and cleared in the task's
     * finally block through ui().
     */
    private boolean accountBusy;
    /**
     * Account revision captured just before the VPN consent screen opens; onActivityResult
     * connects only if the revision is still the same.
     */
    private long consentRevision;
    private final Runnable accountChanged = this::render;
    /**
     * Receives the revision captured when the task was queued, so account calls can be matched to
     * the state they started from.
     */
    private interface Task { void run(long revision) throws Exception; }

    @Override
    public void onCreate(Bundle saved) {
        // The theme must be set before super.onCreate so the window is built with the television
        // style.
        television = Dashboard.isTelevision(this);
        if (television) {
            setTheme(R.style.TvTheme);
        }
        super.onCreate(saved);
        log("ui_open", "phase", "opened");
        // Night mode decides whether the transparent system bars need dark icons: light bars are
        // requested only in day mode.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // From API 29 the system would draw a contrast scrim behind the transparent navigation
        // bar; turning it off lets the content show through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
        // These flags let content draw under both system bars; the insets listener below pads the
        // root back so nothing sits under them.
        int visible = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!night) visible |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(visible);
        account = SubscriptionAccount.get(this);
        FrameLayout root;
        if (television) {
            root = dashboard = new Dashboard(this, this);
        } else {
            root = phone = new PhoneDashboard(this, this);
        }
        // Pads the root by the system window insets each time they change and returns the insets
        // unconsumed, so child views can still read them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // Restores the import draft and the review-prompt bundle; the review prompt bundle waits
        // in savedReviewPrompt until ReviewPromptState exists.
        if (saved != null) {
            savedReviewPrompt = saved.getBundle("appReview");
            source = saved.getParcelable("source");
            certificate = saved.getParcelable("certificate");
            phase = saved.getString("phase", NONE);
            draftDns = saved.getString("dns");
            draftAddress = saved.getString("address");
        }
        loadProfile();
        // Preferences are prepared on LOCAL to keep disk reads off the main thread, then the state
        // is built on the main thread from them and the restored bundle; clearing
        // savedReviewPrompt afterwards makes onSaveInstanceState write the live state instead.
        LOCAL.execute(() -> {
            SharedPreferences preferences = ReviewPromptState.prepare(getApplicationContext());
            ui(() -> {
                reviewPrompt = new ReviewPromptState(preferences, savedReviewPrompt);
                savedReviewPrompt = null;
                render();
            });
        });
        restorePhoneAccountCaption();
        // The parsed document is not kept across recreation, so an import that was at the REVIEW
        // step re-parses its source; inspect() then reopens the dialog.
        if (source != null && REVIEW.equals(phase)) inspect();
        // A routing draft is saved only when the picker was showing, and it is reopened only on
        // the phone layout.
        Bundle routing = saved == null ? null : saved.getBundle("appRouting");
        if (phone != null && routing != null) openAppRouting(routing);
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TunnelService.addStateListener(stateChanged);
        account.observers.add(accountChanged);
        render();
    }

    @Override
    protected void onResume() {
        // resumed must be true before render so the review banner and a pending catalog warning
        // can show.
        super.onResume();
        resumed = true;
        render();
        account.activate(this, true);
    }

    @Override
    protected void onPause() {
        // Drops the pending banner refresh so it cannot fire while paused; onResume renders again
        // and reschedules it.
        resumed = false;
        main.removeCallbacks(refreshReview);
        account.deactivate(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        TunnelService.removeStateListener(stateChanged);
        account.observers.remove(accountChanged);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Reads any open import dialog first so typed text is kept in draftAddress and draftDns
        // before they are saved.
        rememberFields();
        super.onSaveInstanceState(state);
        if (reviewPrompt != null) {
            Bundle prompt = new Bundle();
            reviewPrompt.save(prompt);
            state.putBundle("appReview", prompt);
        } else {
            state.putBundle("appReview", savedReviewPrompt);
        }
        if (appRoutingPicker != null && appRoutingPicker.dialog.isShowing()) {
            state.putBundle("appRouting", appRoutingPicker.draft());
        }
        state.putString("phase", phase);
        state.putParcelable("source", source);
        state.putParcelable("certificate", certificate);
        state.putString("dns", draftDns);
        state.putString("address", draftAddress);
    }

    @Override
    protected void onDestroy() {
        // Removes the command fallback and banner refresh and closes any open dialog or sheet;
        // assistanceVisible(false) unregisters the back callback on API 33 and later.
        main.removeCallbacksAndMessages(null);
        if (review != null) review.dismiss();
        if (catalogWarningDialog != null) catalogWarningDialog.dismiss();
        if (phoneSheet != null) phoneSheet.dismiss();
        assistanceVisible(false);
        super.onDestroy();
    }

    private void loadProfile() {
        // Loads the account and then the stored profile on LOCAL. A null profile is logged as
        // missing and is not an error; any exception from either load leaves profile unchanged,
        // marks it unreadable and classifies the failure with READ as the fallback stage. It runs
        // again after sign-in, logout and import so the screen shows the new state.
        LOCAL.execute(() -> {
            try {
                account.load();
                ProfileStore.Profile profile = ProfileStore.load(getApplicationContext());
                log("ui_profile", "phase", profile == null ? "missing" : "loaded");
                ui(() -> {
                    this.profile = profile;
                    loading = false;
                    render();
                });
            } catch (Exception failure) {
                ui(() -> {
                    loading = false;
                    unreadableProfile = true;
                    render();
                    log("ui_profile", "phase", "failed", "stage", ProfileStore.Failure.from(
                            failure, ProfileStore.Failure.READ).code);
                    message("Не удалось прочитать сохранённый профиль. "
                            + "Выберите клиентский файл заново.");
                });
            }
        });
    }

    private void ui(Runnable action) {
        // runOnUiThread runs at once on the main thread and posts otherwise; the finishing and
        // destroyed check stops late background results from touching views or opening dialogs on
        // a closed screen.
        runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) action.run(); });
    }

    private void restorePhoneAccountCaption() {
        // Phone only, and only when no login method is remembered yet. The revision is read before
        // the sign-in check; the main-thread step compares it again, so a sign-out or a new
        // sign-in in between discards the stale hint.
        if (phone == null || phone.hasLoginMethod()) return;
        LOCAL.execute(() -> {
            long revision = account.revision();
            if (!account.view().signedIn) return;
            try {
                JSONObject meta = ProfileStore.readSecret(getApplicationContext(), "account.v1");
                if (meta == null || !meta.has("telegramSignIn")) return;
                boolean telegram = meta.getBoolean("telegramSignIn");
                ui(() -> {
                    if (account.revision() == revision && account.view().signedIn
                            && !phone.hasLoginMethod()) {
                        phone.rememberLoginMethod(telegram);
                    }
                });
            } catch (Exception ignored) {
                // An unreadable sign-in hint leaves the caption unchanged.
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(24) is
     * round(66.0) = 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void render() {
        TunnelService.Snapshot state = TunnelService.snapshot();
        // busy covers loading and a pending tunnel command; the separate working flag also stays
        // on while any import phase is open.
        boolean busy = loading || awaitingCommand;
        SubscriptionAccount.View accountView = account.view();
        updateReviewPrompt(accountView);
        if (phone != null) {
            phone.render(state, busy, working || !phase.isEmpty(),
                    accountView, accountBusy, unreadableProfile);
        } else if (dashboard != null) {
            dashboard.render(profile, state, busy, working || !phase.isEmpty(),
                    accountView, accountBusy, unreadableProfile);
        }
        showCatalogWarning(accountView);
    }

    private void updateReviewPrompt(SubscriptionAccount.View accountView) {
        // The banner stays visible while remaining() returns a positive delay, and refreshReview
        // is rescheduled for exactly that delay so the banner is recomputed then; elapsedRealtime
        // keeps the count unaffected by wall-clock changes. With 4000 returned, the banner shows
        // and render runs again 4 s later.
        if (reviewPrompt == null || loading || !resumed || isFinishing() || isDestroyed()) return;
        long delay = reviewPrompt.remaining(accountView.signedIn, elapsedRealtime());
        // Both dashboards expose the same banner field, so one code path serves phone and
        // television.
        View banner = phone != null ? phone.reviewBanner : dashboard.reviewBanner;
        banner.setVisibility(delay > 0 ? View.VISIBLE : View.GONE);
        main.removeCallbacks(refreshReview);
        if (delay > 0) main.postDelayed(refreshReview, delay);
    }

    @Override
    public void rateApp() {
        // Records the choice before rendering so the banner is recomputed from the new state.
        reviewPrompt.choose();
        render();
        if (!openPlayListing(this)) {
            message("На устройстве нет приложения для открытия ссылки.");
        }
    }

    @Override
    public void reviewSupport() {
        reviewPrompt.choose();
        render();
        support();
    }

    /**
     * Tries the store app's listing URI restricted to the store package first; if no activity
     * handles it or the launch is refused, falls back to the web listing through launchExternal
     * and returns whether that opened.
     */
    static boolean openPlayListing(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))
                    .setPackage("com.android.vending"));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return launchExternal(context,
                    "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID);
        }
    }

    private void showCatalogWarning(SubscriptionAccount.View view) {
        // Runs only while resumed; a warning that arrives while paused shows on the render done by
        // onResume.
        if (!resumed || isFinishing() || isDestroyed()) return;
        String episode = view.catalogWarning;
        // An episode is a non-empty id for one warning. A dialog for another episode, or one left
        // open after the warning cleared to empty, is dismissed and its reference dropped, so the
        // next episode can open a new dialog.
        if (catalogWarningDialog != null && !visibleCatalogEpisode.equals(episode)) {
            catalogWarningDialog.dismiss();
            catalogWarningDialog = null;
        }
        // An empty episode means there is no warning, and an existing dialog for the same episode
        // is kept instead of opening a second one.
        if (episode.isEmpty() || catalogWarningDialog != null) return;
        visibleCatalogEpisode = episode;
        // Every way out of the dialog, whether continue, support or cancel, acknowledges the same
        // episode.
        catalogWarningDialog = new AlertDialog.Builder(this)
                .setTitle("Не удалось обновить подписку")
                .setMessage(view.warningHasKeys ? R.string.catalog_warning_cached
                        : R.string.catalog_warning_empty)
                .setPositiveButton("Продолжить", (dialog, which) ->
                        account.acknowledgeCatalogWarning(episode))
                .setNegativeButton(R.string.support_label, (dialog, which) -> {
                    account.acknowledgeCatalogWarning(episode);
                    support();
                })
                .setOnCancelListener(dialog -> account.acknowledgeCatalogWarning(episode))
                .show();
    }

    @Override
    public void assistanceVisible(boolean visible) {
        // On API 33 and later, back is delivered through OnBackInvokedDispatcher, so a callback
        // that routes back to phone.goBack is registered while assistance is shown and removed
        // when it hides; earlier versions use onKeyUp instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (visible && phoneBack == null) {
            phoneBack = phone::goBack;
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, phoneBack);
        } else if (!visible && phoneBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(phoneBack);
            phoneBack = null;
        }
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        // Below API 33 the back key goes to the phone dashboard first, and the activity's default
        // back handling runs only when goBack() returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && code == KeyEvent.KEYCODE_BACK
                && phone != null && phone.goBack()) {
            return true;
        }
        return super.onKeyUp(code, event);
    }

    private void accountTask(boolean invalidate, Task task) {
        accountTask(invalidate, IO, task);
    }

    private void accountTask(boolean invalidate, ExecutorService executor, Task task) {
        accountTask(invalidate, executor, task, this::message);
    }

    private void accountTask(boolean invalidate, ExecutorService executor, Task task,
                             Consumer<String> showError) {
        // A second request while one is running is dropped silently, with no queue and no message.
        if (accountBusy) return;
        accountBusy = true;
        // With invalidate true the account revision is bumped first, so results of work started
        // earlier can be told apart; otherwise the current revision is reused.
        long revision = invalidate ? account.invalidate() : account.revision();
        render();
        executor.execute(() -> {
            try {
                // A cancellation or a CatalogUncertain ends the task with nothing shown; any other
                // failure is recorded against the revision, and only a non-empty visible text is
                // shown.
                task.run(revision);
            } catch (CancellationException cancelled) {
            } catch (SubscriptionAccount.CatalogUncertain uncertain) {
                // Neither outcome is reported to the user.
            } catch (Exception failure) {
                String feedback = SubscriptionAccount.feedback(failure);
                account.note(revision, feedback);
                String visible = SubscriptionAccount.visibleFeedback(feedback);
                if (!visible.isEmpty()) ui(() -> showError.accept(visible));
            } finally {
                // This post is queued after any ui() calls the task made, so those run first and
                // still see accountBusy set.
                ui(() -> { accountBusy = false; render(); });
            }
        });
    }

    private boolean active() {
        return Dashboard.isActive(TunnelService.snapshot().state);
    }

    @Override
    public void primary() {
        if (loading || working || awaitingCommand) return;

        SubscriptionAccount.View view = account.view();
        if (active()) {
            command(false);
        } else if (view.needsTopUp()) {
            topUp();
        } else if (view.needsServer()) {
            servers();
        } else if (!view.signedIn) {
            loginId(true);
        } else try {
            // Captured before the consent screen, so onActivityResult can tell whether the account
            // changed while it was open.
            consentRevision = account.revision();
            // VpnService.prepare returns null when consent is already granted; the command is then
            // sent at once without a result round trip.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                log("ui_consent", "phase", "requested");
                startActivityForResult(consent, VPN_CONSENT);
            } else {
                log("ui_consent", "phase", "reused");
                command(true);
            }
        } catch (RuntimeException exception) {
            log("ui_consent", "phase", "failed");
            message("Android не разрешил открыть запрос на VPN-подключение.");
        }
    }

    private void command(boolean connect) {
        log("ui_command", "kind", connect ? "connect" : "disconnect", "phase", "requested");
        try {
            // Set before calling the service so the dashboards show busy right away; the catch
            // undoes it if the service call throws.
            awaitingCommand = true;
            render();
            if (connect) TunnelService.connect(this);
            else TunnelService.disconnect(this);
            // Fallback if no tunnel state change arrives; it clears the busy state after 5000 ms
            // in any case.
            main.postDelayed(() -> { awaitingCommand = false; render(); }, 5000);
            // Only after a connect on API 33 and later, and only if the notification permission is
            // missing and has not been asked for before.
            if (connect
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !getPreferences(MODE_PRIVATE).getBoolean("askedNotifications", false)) {
                // Ask only once; the flag is kept in the activity preferences.
                getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("askedNotifications", true).apply();
                log("ui_notifications", "phase", "requested");
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATIONS);
            }
        } catch (RuntimeException exception) {
            awaitingCommand = false;
            render();
            log("ui_command", "kind", connect ? "connect" : "disconnect", "phase", "failed");
            message("Не удалось передать команду VPN-службе Android.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The result is only logged; connecting does not wait for or depend on it.
        if (requestCode == NOTIFICATIONS) {
            log("ui_notifications", "phase",
                    results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                            ? "approved" : "denied");
        }
    }

    @Override
    public void account() {
        SubscriptionAccount.View view = account.view();
        if (!view.signedIn) {
            loginId(false);
            return;
        }
        // The hint is chosen in this order: unknown balance, balance of zero or less, available
        // subscription, otherwise checking server access. A balance of 0 shows the top-up hint
        // even when available is true.
        String hint = view.balance == null
                ? "Проверяем баланс"
                : view.balance <= 0
                ? "Требуется пополнение"
                : view.available
                ? "Подписка активна"
                : "Проверяем доступ к серверам";
        phoneAccount(view, hint);
    }

    private void logout() {
        // Stops an active tunnel, otherwise clears a stored tunnel error, before signing out.
        if (active()) TunnelService.disconnect(this);
        else TunnelService.clearError();
        // The revision is bumped so earlier account work is outdated; the profile is reloaded in
        // finally whether logout succeeds or throws.
        accountTask(true, revision -> {
            try { account.logout(revision, true); }
            finally { ui(this::loadProfile); }
        });
    }

    private EditText entry(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setSingleLine();
        // Saving is off because these dialogs are built fresh each time and their text is not
        // meant to come back on recreation.
        field.setSaveEnabled(false);
        field.setHint(hint);
        field.setContentDescription(hint);
        if (television) {
            PhoneStyle tv = dashboard.style;
            field.setTextColor(tv.ink);
            field.setHintTextColor(tv.muted);
            field.setTextSize(17);
            field.setMinHeight(tv.dp(54));
            field.setBackground(tv.touch(tv.raised, 13, tv.border));
            tv.pad(field, 12, 8, 12, 8);
        }
        return field;
    }

    private View tvAuthField(EditText field) {
        LinearLayout body = dashboard.style.column();
        dashboard.style.pad(body, 24, 10, 24, 10);
        dashboard.style.add(body, field, 0);
        return body;
    }

    private void configureTvAuthDialog(AlertDialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
        // Caps the dialog at 672 dp and leaves 48 dp of margin, never under 1 dp: a 960 dp screen
        // gets 672, a 600 dp screen 552, and a 40 dp screen 1.
        int width = Math.min(672, getResources().getConfiguration().screenWidthDp - 48);
        dialog.getWindow().setLayout(dp(Math.max(1, width)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void loginId(boolean telegram) {
        // The phone layout uses a sheet; the rest builds a television dialog.
        if (phone != null) {
            phoneLoginId(telegram);
            return;
        }

        EditText field = entry(telegram ? "Числовой Telegram ID" : "Email", telegram
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(telegram ? "Вход через Telegram" : "Вход по email")
                .setView(tvAuthField(field))
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Получить код", null);
        if (telegram) {
            builder.setMessage("Код придёт в боте @sample_helper_bot.")
                    .setNeutralButton("Открыть бот", null);
        }
        // Button listeners are replaced after show() so a tap on the positive button does not
        // close the dialog by itself; it closes only through requestLogin's done on valid input.
        AlertDialog dialog = builder.show();
        configureTvAuthDialog(dialog);
        if (telegram) dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> openExternal("https://t.me/sample_helper_bot"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                requestLogin(telegram, field.getText().toString(), dialog::dismiss, field::setError));
    }

    private void requestLogin(boolean telegram, String raw, Runnable done, Consumer<String> invalid) {
        // Input is trimmed first. A Telegram ID must parse as a long greater than zero: " 42 "
        // passes, while "0", "-5" and "12a" fail. An email must match Patterns.EMAIL_ADDRESS.
        String value = raw.trim();
        boolean valid;
        if (telegram) {
            try {
                valid = Long.parseLong(value) > 0;
            } catch (NumberFormatException notNumber) {
                valid = false;
            }
        } else {
            valid = Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }
        if (!valid) {
            invalid.accept(telegram
                    ? "Введите числовой Telegram ID."
                    : "Введите адрес в формате name@example.com.");
            return;
        }
        // The form closes before the network call; the code form opens afterwards on the main
        // thread with the flag returned by requestCode.
        done.run();
        accountTask(false, revision -> {
            boolean requestCode = account.requestCode(telegram, value);
            ui(() -> loginCode(telegram, requestCode, value));
        });
    }

    private void loginCode(boolean telegram, boolean requestCode, String target) {
        if (phone != null) {
            phoneLoginCode(telegram, requestCode, target);
            return;
        }

        EditText field = entry("Одноразовый код", InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Код для входа")
                .setMessage(telegram ? "Введите код из Telegram." : "Введите код из письма.")
                .setView(tvAuthField(field))
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Войти", null)
                .show();
        // As in loginId, the positive listener is set after show so an invalid code keeps the
        // dialog open.
        configureTvAuthDialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                verifyLogin(telegram, requestCode, target, field.getText().toString(),
                        dialog::dismiss, field::setError, this::message));
    }

    private void verifyLogin(boolean telegram, boolean requestCode, String target, String raw,
                             Runnable done, Consumer<String> invalid, Consumer<String> showError) {
        // Accepts exactly eight digits after trimming; "1234 5678" and a 7-digit code both fail.
        String code = raw.trim();
        if (!code.matches("[0-9]{8}")) {
            invalid.accept("Введите все 8 цифр.");
            return;
        }
        // Sign-in bumps the revision; errors go to showError, which lets the phone sheet show them
        // inline.
        accountTask(true, IO, revision -> {
            boolean signedIn = false;
            try {
                account.signIn(revision, telegram, requestCode, target, code);
                signedIn = true;
                account.refreshAsync();
            } finally {
                // Runs even if signIn threw, but only when the account now reads as signed in; the
                // login method is remembered only when signIn returned normally.
                if (account.view().signedIn) {
                    boolean remember = signedIn;
                    ui(() -> {
                        if (phone != null && remember) phone.rememberLoginMethod(telegram);
                        done.run();
                        loadProfile();
                    });
                }
            }
        }, showError);
    }

    @Override
    public void servers() {
        // Does nothing while the tunnel is active or an account task runs.
        if (active() || accountBusy) return;

        SubscriptionAccount.View view = account.view();
        if (!view.signedIn) {
            account();
            return;
        }
        // An unknown balance still lets the list open; only a known balance of zero or less leads
        // to top-up.
        if (view.balance != null && view.balance <= 0) {
            topUp();
            return;
        }

        phoneServers(view);
    }

    private void selectServer(String key, Runnable done) {
        // The sheet closes first; the selection runs on LOCAL, and the empty key is the automatic
        // choice used by phoneServers.
        done.run();
        accountTask(false, LOCAL, revision -> {
            account.select(revision, key);
            ui(TunnelService::clearError);
        });
    }

    private void refreshServers() {
        accountTask(false, revision -> {
            account.refresh(revision);
            // Posts again from the main thread so servers() runs after the finally step of
            // accountTask resets accountBusy; called directly here, servers() would return at once
            // because the task still counts as busy.
            ui(() -> main.post(this::servers));
        });
    }

    private void topUp() {
        if (phone != null) {
            phoneTopUp();
            return;
        }

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), 0, dp(20), 0);
        EditText field = entry("Сумма в рублях", InputType.TYPE_CLASS_NUMBER);
        body.addView(field);
        LinearLayout presets = new LinearLayout(this);
        body.addView(presets);
        // Each preset button only fills the field; the payment starts from the positive button.
        for (String amount : new String[]{"180", "360", "540"}) {
            Button preset = new Button(this);
            preset.setText(getString(R.string.ruble_amount, amount));
            preset.setOnClickListener(view -> field.setText(amount));
            presets.addView(preset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Пополнить баланс")
                .setView(body)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перейти к оплате", null)
                .show();
        // Set after show so an invalid amount keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                startPayment(field.getText().toString(), dialog::dismiss, field::setError));
    }

    private void startPayment(String raw, Runnable done, Consumer<String> invalid) {
        // A non-number leaves amount at 0, so it fails the same positive check as "0" does.
        long amount = 0;
        try {
            amount = Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
        }
        if (amount <= 0) {
            invalid.accept("Введите положительную сумму в рублях.");
            return;
        }

        long rubles = amount;
        accountTask(false, revision -> {
            String paymentUrl = account.payment(revision, rubles);
            ui(() -> {
                // The dialog closes and the payment page opens only if no other account task
                // bumped the revision since this one started.
                if (revision == account.revision()) {
                    done.run();
                    openExternal(paymentUrl);
                }
            });
        });
    }

    @Override
    public void downloads() {
        openExternal("https://downloads.example/android/");
    }

    private void openExternal(String address) {
        if (!launchExternal(this, address)) {
            message("На устройстве нет приложения для открытия ссылки.");
        }
    }

    private static boolean launchExternal(Context context, String address) {
        // The BROWSABLE category limits handlers to those that accept links; a missing handler or
        // a refused launch returns false instead of throwing.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    @Override
    public void support() {
        // The television layout uses the dialog fallback in openSupport; the phone layout falls
        // back to a sheet.
        if (phone == null) {
            openSupport(this);
            return;
        }

        String address = getString(R.string.support_url);
        // The sheet appears only when the support link could not be opened, and it lets the link
        // be copied instead.
        if (launchExternal(this, address)) return;
        PhoneSheet sheet = sheet(getString(R.string.support_label), R.drawable.phone_support, true);
        sheet.note("Если Telegram не открылся, скопируйте ссылку и откройте её вручную.", 0);
        sheet.add(sheet.style.item(R.drawable.phone_support, "@sample_support", address, 0, null), 12);
        sheet.button("Скопировать ссылку", R.drawable.phone_copy, PhoneStyle.ButtonStyle.PRIMARY, 14,
                () -> {
                    getSystemService(ClipboardManager.class).setPrimaryClip(
                            ClipData.newPlainText(getString(R.string.support_label), address));
                    sheet.dismiss();
                });
        sheet.show();
    }

    /**
     * Returns null when the link opened, otherwise the shown dialog that offers to copy the link.
     */
    static AlertDialog openSupport(Context context) {
        String address = context.getString(R.string.support_url);
        if (launchExternal(context, address)) return null;
        return new AlertDialog.Builder(context)
                .setTitle(R.string.support_label)
                .setMessage(address)
                .setPositiveButton("Скопировать ссылку", (dialog, which) ->
                        context.getSystemService(ClipboardManager.class).setPrimaryClip(
                                ClipData.newPlainText(context.getString(R.string.support_label), address)))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    @Override
    public void profileMenu(View anchor) {
        // No menu while loading, busy, waiting for a tunnel command or in the middle of an import;
        // signed-out users get the account flow instead.
        if (loading || working || awaitingCommand || !phase.isEmpty()) return;
        if (!account.view().signedIn) {
            account();
            return;
        }

        PopupMenu menu = new PopupMenu(this, anchor);
        // Reloading the server profile needs an idle tunnel, an available subscription, a selected
        // server and no manual profile in use.
        if (!active() && account.view().available && !account.view().manual
                && !account.view().selected.isEmpty()) {
            menu.getMenu().add("Обновить профиль сервера").setOnMenuItemClickListener(item -> {
                accountTask(false, revision -> account.launch(revision, true));
                return true;
            });
        }
        if (profile != null && !active() && !account.view().manual) {
            menu.getMenu().add("Использовать сохранённый файл").setOnMenuItemClickListener(item -> {
                // Switching to the saved file bumps the revision so earlier account work is
                // outdated.
                accountTask(true, account::useManual);
                return true;
            });
        }
        if (profile != null && (!account.view().signedIn || account.view().manual)) {
            menu.getMenu().add("Сведения о профиле").setOnMenuItemClickListener(item -> {
                showProfileDetails();
                return true;
            });
            if (!active()) {
                menu.getMenu().add("Импортировать другой профиль").setOnMenuItemClickListener(item -> {
                    choose(PICK_JSON);
                    return true;
                });
                menu.getMenu().add("Удалить профиль").setOnMenuItemClickListener(item -> {
                    // Checked again at click time because the tunnel may have connected while the
                    // menu was open.
                    if (!active()) confirmRemoval();
                    return true;
                });
            }
        } else {
            menu.getMenu().add("Импортировать профиль").setOnMenuItemClickListener(item -> {
                choose(PICK_JSON);
                return true;
            });
        }
        menu.show();
    }

    private void showProfileDetails() {
        if (profile == null) return;
        String details = "Выход в профиле\n" + profile.origin;
        // The address section is added only when the profile holds a non-empty address.
        if (profile.dialAddress != null && !profile.dialAddress.isEmpty()) {
            details += "\n\nАдрес в профиле\n" + profile.dialAddress;
        }
        details += "\n\nТранспорт\n" + Dashboard.transportName(profile.transport);
        details += "\n\nВнутреннее имя (ECH)\n" + (profile.requireEch
                ? "Обязательная защита" : "Обычный TLS");
        details += "\n\nDNS-серверы\n" + String.join(", ", profile.dnsServers);
        new AlertDialog.Builder(this)
                .setTitle("Сведения о профиле")
                .setMessage(details)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    private void confirmRemoval() {
        new AlertDialog.Builder(this)
                .setTitle("Удалить профиль?")
                .setMessage("Сохранённый импортированный профиль будет удалён с устройства.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> {
                    // The tunnel state is checked again on confirm; setting loading blocks
                    // primary() and the profile menu until removal ends.
                    if (active()) return;
                    loading = true;
                    render();
                    IO.execute(() -> {
                        try {
                            ProfileStore.remove(getApplicationContext());
                            log("ui_profile", "phase", "removed");
                            // profile is cleared only after the store removal succeeds; on failure
                            // the screen keeps the old profile.
                            ui(() -> { profile = null; loading = false; render(); });
                        } catch (Exception failure) {
                            log("ui_profile", "phase", "failed");
                            ui(() -> {
                                loading = false;
                                render();
                                message("Не удалось удалить профиль.");
                            });
                        }
                    });
                })
                .show();
    }

    @Override
    public void help() {
        log("ui_help", "phase", "opened");
        if (phone != null) {
            phoneHelp();
            return;
        }
        PhoneSheet sheet = sheet("Как подключиться", R.drawable.phone_help, true);
        LinearLayout steps = sheet.style.separatedGroup();
        sheet.style.add(steps, sheet.style.item(R.drawable.phone_user, "Вход и подписка",
                "Войдите по email или Telegram, проверьте баланс и выберите сервер подписки.", 0, null), 0);
        sheet.style.divider(steps);
        sheet.style.add(steps, sheet.style.item(R.drawable.phone_power, "Подключение",
                "Подтвердите системный запрос Android. Отключить VPN можно здесь или в уведомлении.", 0, null), 0);
        sheet.style.divider(steps);
        sheet.style.add(steps, sheet.style.item(R.drawable.phone_key, "Импорт профиля",
                "Выберите импорт в меню профиля. Для отдельного client.json может потребоваться PEM.", 0, null), 0);
        sheet.add(steps, 0);
        sheet.button("Понятно", 0, PhoneStyle.ButtonStyle.PRIMARY, 14, sheet::dismiss);
        sheet.show();
    }

    /**
     * The argument is the request code handed to startActivityForResult. Signed-out users get
     * nothing, and a profile pick is refused while the tunnel is active.
     */
    private void choose(int requestCode) {
        if (!account.view().signedIn) return;
        if (requestCode == PICK_JSON && active()) return;

        log("ui_import", "phase", "requested", "kind",
                requestCode == PICK_JSON ? "profile" : "pem");
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("*/*");
        // The picker is not limited by type, so any file can come back; the URI scheme is checked
        // in onActivityResult.
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            try {
                startActivityForResult(request, requestCode);
            } catch (ActivityNotFoundException missingDocumentPicker) {
                // Only television falls back to ACTION_GET_CONTENT when no picker handles
                // ACTION_OPEN_DOCUMENT; on the phone the failure goes straight to the outer
                // handler, which clears the draft.
                if (!television) throw missingDocumentPicker;
                startActivityForResult(request.setAction(Intent.ACTION_GET_CONTENT), requestCode);
            }
        } catch (RuntimeException exception) {
            clearDraft();
            render();
            log("ui_import", "phase", "failed", "result", "device");
            message("На устройстве нет доступного приложения для выбора документов.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VPN_CONSENT) {
            log("ui_consent", "phase",
                    result == RESULT_OK ? "approved" : "denied");
            // Connects only when consent was given, the tunnel is not already active, and the
            // account revision has not changed since primary() captured it; otherwise an approval
            // does nothing more.
            if (result == RESULT_OK && !active() && account.revision() == consentRevision) {
                command(true);
            }
            else if (result != RESULT_OK) message("Подключение отменено.");
            return;
        }
        if (request != PICK_JSON && request != PICK_PEM) return;
        // A cancelled or empty result clears the whole draft, including a profile already picked
        // when the PEM pick is cancelled.
        Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
        if (selected == null) {
            log("ui_import", "phase", "cancelled");
            clearDraft();
            render();
            return;
        }
        // Only content URIs are accepted; anything else clears the draft with a message.
        if (!ContentResolver.SCHEME_CONTENT.equals(selected.getScheme())) {
            log("ui_import", "phase", "invalid", "stage", "read");
            clearDraft();
            render();
            message("Выберите файл в системном приложении документов.");
            return;
        }
        log("ui_import", "phase", "selected", "kind",
                request == PICK_JSON ? "profile" : "pem");

        // A new profile starts a fresh draft; a PEM continues the current one only if a source is
        // still set.
        if (request == PICK_JSON) {
            clearDraft();
            source = selected;
            phase = REVIEW;
            inspect();
        } else if (source != null) {
            certificate = selected;
            phase = REVIEW;
            // After recreation the parsed document is gone, so it is parsed again; otherwise the
            // dialog reopens with the certificate now set.
            if (document == null) inspect();
            else showReview();
        }
    }

    private void inspect() {
        working = true;
        render();
        // The URI is captured so the result can be matched to source later.
        Uri selected = source;
        IO.execute(() -> {
            try {
                ProfileStore.Imported parsed = ProfileStore.inspect(
                        ProfileStore.read(getApplicationContext(), selected));
                String suggestedDns = parsed.defaultDns();
                ui(() -> {
                    // If another file was picked while this one was parsed, this result is
                    // dropped.
                    if (!selected.equals(source)) return;
                    working = false;
                    document = parsed;
                    needsAddress = parsed.needsDialAddress();
                    needsCertificate = parsed.needsCertificate();
                    log("ui_import", "phase", "reviewed", "kind", document.hasEmbeddedCertificate()
                            ? "embedded" : needsCertificate ? "external" : "system");
                    // A suggested DNS is used only when the user has no draft yet, so text
                    // restored from the bundle is kept.
                    if (draftDns == null) draftDns = suggestedDns;
                    showReview();
                });
            } catch (Exception failure) {
                ui(() -> {
                    clearDraft();
                    render();
                    // Parsing failures fall back to the PARSE stage when the failure cannot be
                    // classified further.
                    ProfileStore.Failure classified = ProfileStore.Failure.from(
                            failure, ProfileStore.Failure.PARSE);
                    log("ui_import", "phase", "invalid", "stage", classified.code);
                    message(classified.feedback);
                });
            }
        });
    }

    private void showReview() {
        // Checked again because sign-in or the tunnel may have changed while the file was read.
        if (!account.view().signedIn) {
            clearDraft();
            render();
            account();
            return;
        }
        if (active()) {
            clearDraft();
            render();
            message("Сначала отключите действующее VPN-соединение.");
            return;
        }

        phase = REVIEW;
        render();
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Lets the container take focus so, together with the hidden soft keyboard, the dialog
        // does not open straight into typing.
        body.setFocusableInTouchMode(true);
        body.setPadding(dp(24), dp(6), dp(24), dp(2));
        if (needsAddress) {
            addressInput = input(body, "Адрес первого узла", draftAddress, "IP:порт");
            note(body, "В профиле отсутствует числовой адрес. Укажите адрес входа или выхода, "
                    + "выданный владельцем сервера.");
        }
        dnsInput = input(body, "DNS-серверы", draftDns, "1.1.1.1");
        note(body, "Запросы для российских доменов из базы идут через сеть устройства, "
                + "для остальных — через VPN. По умолчанию используется Cloudflare. "
                + "Можно указать свои DNS через запятую.");
        if (document.hasEmbeddedCertificate()) {
            note(body, "Сертификат выхода включён в профиль.");
        } else if (needsCertificate) {
            note(body, certificate == null
                    ? "Для этого профиля потребуется сертификат выхода. На следующем шаге "
                    + "выберите PEM-файл из комплекта."
                    : "Сертификат выхода выбран.");
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        // Fixed when the dialog is built: the positive button either opens the PEM picker or
        // saves.
        boolean pickCertificate = needsCertificate && certificate == null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Импорт профиля")
                .setView(scroll)
                .setNegativeButton("Отмена", (dialog, which) -> cancelReview())
                .setPositiveButton(pickCertificate ? "Выбрать PEM" : "Сохранить", null)
                .setOnCancelListener(dialog -> cancelReview());
        // The positive listener is set after show so a failed address check keeps the dialog open.
        review = builder.create();
        review.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        review.show();
        review.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            rememberFields();
            // Checks the trimmed text rememberFields just stored; invalid input marks the field
            // and leaves the dialog open.
            if (needsAddress && !ProfileStore.isValidDialAddress(draftAddress)) {
                log("ui_import", "phase", "invalid", "stage", "address");
                addressInput.setError("Укажите числовой IP и порт, например 192.0.2.1:443.");
                return;
            }
            // References are dropped before picking or saving so rememberFields no longer reads
            // views of a closed dialog.
            review.dismiss();
            review = null;
            addressInput = null;
            dnsInput = null;
            if (pickCertificate) {
                // When the PEM comes back, onActivityResult sets REVIEW and calls showReview
                // again, which now offers Save because certificate is set.
                phase = CERT_PICKER;
                choose(PICK_PEM);
            } else {
                saveDraft();
            }
        });
    }

    private void cancelReview() {
        log("ui_import", "phase", "cancelled");
        clearDraft();
        render();
    }

    private void note(LinearLayout body, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(14);
        view.setPadding(0, dp(4), 0, dp(8));
        body.addView(view);
    }

    /**
     * Adds a label and a field to body; the generated id ties the label to the field for
     * accessibility.
     */
    private EditText input(LinearLayout body, String label, String value, String hint) {
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextSize(15);
        title.setPadding(0, dp(10), 0, 0);
        body.addView(title);
        EditText field = new EditText(this);
        field.setId(View.generateViewId());
        title.setLabelFor(field.getId());
        field.setSingleLine();
        // Plain visible text with suggestions off, used for addresses and DNS lists.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setHint(hint);
        // Saving is off because the values are kept by hand in draftAddress and draftDns.
        field.setSaveEnabled(false);
        field.setText(value == null ? "" : value);
        body.addView(field);
        return field;
    }

    private void rememberFields() {
        // Trimmed here, so validation and saving always see text without outer spaces.
        if (addressInput != null) draftAddress = addressInput.getText().toString().trim();
        if (dnsInput != null) draftDns = dnsInput.getText().toString().trim();
    }

    private void saveDraft() {
        // The import phase ends before saving starts; working keeps the screen busy until the save
        // finishes.
        working = true;
        phase = NONE;
        render();
        // The draft is copied into locals so the background save uses these values even if the
        // fields change later.
        ProfileStore.Imported parsed = document;
        Uri pem = certificate;
        String address = needsAddress ? draftAddress : null;
        String dns = draftDns;
        if (!account.view().signedIn) {
            clearDraft();
            render();
            account();
            return;
        }
        // The revision is bumped before saving so account work started earlier is outdated;
        // useManual then gets this revision.
        long revision = account.invalidate();
        IO.execute(() -> {
            try {
                // The certificate file is read only now, so a PEM that can no longer be opened
                // fails the save and returns to the import dialog.
                byte[] certificateBytes = pem == null ? null : ProfileStore.read(
                        getApplicationContext(), pem);
                ProfileStore.save(getApplicationContext(), parsed,
                        certificateBytes, address, dns);
                account.useManual(revision);
                ui(TunnelService::clearError);
                // The stored profile is loaded back after saving so the screen shows exactly what
                // was written.
                ProfileStore.Profile loaded = ProfileStore.load(getApplicationContext());
                log("ui_import", "phase", "saved");
                ui(() -> {
                    clearDraft();
                    profile = loaded;
                    unreadableProfile = false;
                    render();
                });
            } catch (Exception failure) {
                ui(() -> {
                    working = false;
                    // The certificate is cleared, so a profile that needs one asks for a new PEM
                    // when the dialog reopens.
                    certificate = null;
                    phase = REVIEW;
                    showReview();
                    ProfileStore.Failure classified = ProfileStore.Failure.from(
                            failure, ProfileStore.Failure.STORAGE);
                    log("ui_import", "phase", "failed", "stage", classified.code);
                    message(classified.feedback);
                });
            }
        });
    }

    /**
     * Resets every import field and the working flag; the dialog reference is dropped without
     * being dismissed here.
     */
    private void clearDraft() {
        phase = NONE;
        source = null;
        certificate = null;
        document = null;
        draftAddress = null;
        draftDns = null;
        addressInput = dnsInput = null;
        review = null;
        working = false;
    }

    @Override
    public void diagnostics() {
        log("ui_diagnostics", "phase", "opened");
        // The phone layout uses a sheet; the rest builds a dialog.
        if (phone != null) {
            phoneDiagnostics();
            return;
        }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(10), dp(20), dp(4));
        note(body, "Последние 60 событий, время UTC. Файл включает сохранённые события "
                + "за последние 30 суток.");

        TextView events = new TextView(this);
        events.setTextSize(13);
        events.setTypeface(Typeface.MONOSPACE);
        // Text selection stays off on television.
        events.setTextIsSelectable(!television);
        ScrollView eventScroll = new ScrollView(this);
        // Lets the television remote focus the scroll view so the log can be scrolled.
        if (television) eventScroll.setFocusable(true);
        eventScroll.addView(events);
        body.addView(eventScroll);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Журнал диагностики")
                .setView(body)
                .setPositiveButton("Закрыть", null)
                .setNegativeButton("Поделиться", null)
                .setNeutralButton("Обновить", null)
                .show();
        // Disables the refresh button while loading; the result is shown only if the dialog is
        // still open.
        Runnable refresh = () -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            events.setText("Загружаем события…");
            readJournal(preview -> {
                if (!dialog.isShowing()) return;
                events.setText(preview);
                eventScroll.scrollTo(0, 0);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            });
        };
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> refresh.run());
        // Replaces the default listener so sharing keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> shareDiagnostics());
        refresh.run();
    }

    private void readJournal(Consumer<String> show) {
        // Reads on IO; an empty log becomes a placeholder text and a read error a failure text, so
        // show always gets a string on the main thread.
        IO.execute(() -> {
            String preview;
            try {
                preview = DiagnosticLog.preview(getApplicationContext());
                if (preview.isEmpty()) preview = "Сохранённых событий пока нет.";
            } catch (Exception failure) {
                preview = "Не удалось прочитать журнал.";
            }
            String result = preview;
            ui(() -> show.accept(result));
        });
    }

    @Override
    public void shareDiagnostics() {
        // A second request is ignored until the export ends; both outcomes clear the flag before
        // anything else is done.
        if (exporting) return;
        exporting = true;
        log("ui_export", "phase", "requested");
        IO.execute(() -> {
            try {
                Uri exported = DiagnosticLog.export(getApplicationContext());
                ui(() -> {
                    exporting = false;
                    try {
                        Intent share = DiagnosticProvider.share(this, exported);
                        // On television the intent carried in EXTRA_INTENT is checked for a
                        // handler first, so a missing share target gives a clear message instead
                        // of an empty chooser.
                        if (television) {
                            Intent routed = share.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (getPackageManager()
                                    .queryIntentActivities(routed, PackageManager.MATCH_DEFAULT_ONLY)
                                    .isEmpty()) {
                                log("ui_export", "phase", "failed", "result", "device");
                                message("На телевизоре нет приложения для отправки файла. "
                                        + "Журнал можно открыть кнопкой «Журнал» на главном экране.");
                                return;
                            }
                        }
                        // A launch that throws is caught below and reported as a device failure.
                        startActivity(share);
                        log("ui_export", "phase", "opened");
                    } catch (RuntimeException cannotResolve) {
                        log("ui_export", "phase", "failed", "result", "device");
                        message("Не удалось открыть системное меню отправки.");
                    }
                });
            } catch (Exception failure) {
                ui(() -> {
                    exporting = false;
                    log("ui_export", "phase", "failed", "result", "io");
                    message("Не удалось создать файл журнала. Проверьте свободное место.");
                });
            }
        });
    }

    private PhoneSheet sheet(String title, int icon, boolean compact) {
        // Uses the television dashboard style or the phone style, whichever layout exists.
        return showSheet(new PhoneSheet(this, television
                ? dashboard.style : phone.style, title, icon, compact));
    }

    private PhoneSheet showSheet(PhoneSheet sheet) {
        // Keeps one sheet on screen at a time by closing the previous one.
        if (phoneSheet != null) phoneSheet.dismiss();
        phoneSheet = sheet;
        sheet.setOnDismissListener(dismissed -> {
            // The identity check matters because the old sheet's dismiss can come after phoneSheet
            // already points to the new sheet; closing the routing sheet also drops
            // appRoutingPicker, so onSaveInstanceState saves only a live picker.
            if (phoneSheet == sheet) phoneSheet = null;
            if (appRoutingPicker != null && appRoutingPicker.dialog == sheet) {
                appRoutingPicker = null;
            }
        });
        return sheet;
    }

    @Override
    public void appRouting() {
        // App routing exists only in the phone layout.
        if (phone != null) openAppRouting(null);
    }

    private void openAppRouting(Bundle draft) {
        // A restored draft brings back unsaved choices; the picker is shown first and its data
        // loaded afterwards.
        appRoutingPicker = new AppRoutingPicker(
                this, phone.style, active(), draft, this::saveAppRouting);
        showSheet(appRoutingPicker.dialog).show();
        appRoutingPicker.load();
    }

    private void saveAppRouting(AppRouting routing) {
        routing.save(this);
        // Changes are applied to a running tunnel right away; a failure only shows a message, and
        // the routing stays saved.
        if (active()) {
            try {
                TunnelService.applyAppRouting(this);
            } catch (RuntimeException exception) {
                message(getString(R.string.app_routing_apply_error));
            }
        }
    }

    private void phoneAccount(SubscriptionAccount.View view, String hint) {
        PhoneSheet sheet = sheet("Профиль", R.drawable.phone_user, false);
        PhoneStyle style = sheet.style;
        // On television the caption is a fixed account label; on the phone the dashboard builds it
        // from the label.
        PhoneStyle.Item header = style.item(R.drawable.phone_user, view.label,
                television ? "Аккаунт Toshibu" : phone.accountCaption(view.label), 0, null);
        style.pad(header, 11, 8, 11, 8);
        header.setBackground(style.shape(style.bg, 16, style.border));
        sheet.add(header, 0);

        LinearLayout balance = style.column();
        style.pad(balance, 16, 14, 16, 14);
        balance.setBackground(style.shape(style.raised, 20, style.border));
        style.add(balance, style.text("Баланс", 13, style.muted, true), 0);
        // An unknown balance shows a dash instead of a number.
        TextView amount = style.text(view.balance == null ? "—" : view.balance + " ₽", 40,
                style.ink, true);
        amount.setLetterSpacing(-0.045f);
        style.add(balance, amount, 5);
        style.add(balance, style.text(hint, 14, view.needsTopUp()
                ? style.warning : style.accent, false), 5);
        sheet.add(balance, 14);

        String notice = SubscriptionAccount.visibleFeedback(view.error);
        if (!notice.isEmpty()) sheet.note(notice, 12);
        sheet.button("Пополнить баланс", R.drawable.phone_wallet,
                PhoneStyle.ButtonStyle.PRIMARY, 14, () -> { if (television) sheet.dismiss(); topUp(); });
        sheet.button("Выйти из аккаунта", R.drawable.phone_exit,
                PhoneStyle.ButtonStyle.TEXT, 4, () -> { sheet.dismiss(); logout(); });
        sheet.show();
    }

    private void phoneLoginId(boolean telegram) {
        PhoneSheet sheet = sheet(telegram ? "Вход через Telegram" : "Вход по email",
                telegram ? R.drawable.phone_send : R.drawable.phone_mail, false);
        // Taps outside do not close the form, so typed input is not lost by accident.
        sheet.setCanceledOnTouchOutside(false);
        sheet.note(telegram
                ? "Введите ваш числовой Telegram ID. Его можно получить в боте @sample_helper_bot, в разделе Кабинет Код придёт в боте @sample_helper_bot."
                : "Введите адрес почты, на который отправить код для входа.", 0);
        PhoneSheet.Field field = sheet.field(telegram ? "Telegram ID" : "Email",
                telegram ? "123456789" : "name@example.com",
                telegram ? InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 16);
        sheet.button("Получить код", 0, PhoneStyle.ButtonStyle.PRIMARY, 16, () ->
                requestLogin(telegram, field.input.getText().toString(), sheet::dismiss, field::error));
        if (telegram) sheet.button("Открыть бота", R.drawable.phone_external,
                PhoneStyle.ButtonStyle.SECONDARY, 9, () -> openExternal("https://t.me/sample_helper_bot"));
        sheet.show();
    }

    private void phoneLoginCode(boolean telegram, boolean requestCode, String target) {
        PhoneSheet sheet = sheet("Код для входа", R.drawable.phone_key, false);
        sheet.setCanceledOnTouchOutside(false);
        sheet.note(telegram
                ? "Откройте @sample_helper_bot. Код запрошен для ID " + target + "."
                : "Письмо с кодом отправлено на " + target + ".", 0);
        PhoneSheet.Field field = sheet.field("Одноразовый код", "8 цифр",
                InputType.TYPE_CLASS_NUMBER, 16);
        sheet.button("Войти", 0, PhoneStyle.ButtonStyle.PRIMARY, 16, () ->
                verifyLogin(telegram, requestCode, target, field.input.getText().toString(),
                        sheet::dismiss, field::error, error -> {
                    if (sheet.isShowing()) field.error(error);
                }));
        // Reopens the first form, which replaces this sheet through showSheet.
        sheet.button(telegram ? "Изменить Telegram ID" : "Изменить почту", 0,
                PhoneStyle.ButtonStyle.TEXT, 4, () -> loginId(telegram));
        sheet.show();
    }

    private void phoneServers(SubscriptionAccount.View view) {
        PhoneSheet sheet = sheet("Серверы подписки", R.drawable.phone_server, false);
        sheet.note("Выберите сервер для VPN-соединения.", 0);
        // The empty key is the automatic choice, which selectServer passes to the account as is.
        PhoneStyle.Item automatic = sheet.style.item(R.drawable.phone_server, "Автоматически",
                view.automatic ? "Выбран" : "Выбрать при подключении",
                view.automatic ? R.drawable.phone_check : R.drawable.phone_next,
                () -> selectServer("", sheet::dismiss));
        sheet.style.pad(automatic, 11, 8, 11, 8);
        automatic.setSelected(view.automatic);
        automatic.setBackground(sheet.style.touch(sheet.style.bg, 16,
                view.automatic ? sheet.style.accent : sheet.style.border));
        if (view.automatic) automatic.trailing(R.drawable.phone_check, sheet.style.accent);
        sheet.add(automatic, 8);
        // The selected entry receives focus on television.
        PhoneStyle.Item focused = automatic;

        // An empty list shows the account's visible error if there is one, otherwise a hint to
        // refresh.
        if (view.servers.isEmpty()) {
            String notice = SubscriptionAccount.visibleFeedback(view.error);
            sheet.note(notice.isEmpty()
                    ? "Доступных серверов пока нет. Обновите список." : notice, 16);
        } else for (Map.Entry<String, String> server : view.servers.entrySet()) {
            // While a manual profile is in use, no subscription server is marked as selected.
            boolean selected = !view.manual
                    && server.getKey().equals(view.selected);
            String status = selected ? "Выбран" : "Доступен";
            PhoneStyle.Item row = sheet.style.item(R.drawable.phone_server,
                    "", "", selected ? R.drawable.phone_check : R.drawable.phone_next,
                    () -> selectServer(server.getKey(), sheet::dismiss));
            row.serverLabels(server.getValue(), status,
                    R.drawable.phone_server, sheet.style.accent);
            sheet.style.pad(row, 11, 8, 11, 8);
            row.setSelected(selected);
            row.setBackground(sheet.style.touch(sheet.style.bg, 16,
                    selected ? sheet.style.accent : sheet.style.border));
            if (selected) {
                row.trailing(R.drawable.phone_check, sheet.style.accent);
                // The last selected row gets focus; with none selected, focus stays on the
                // automatic row.
                focused = row;
            }
            sheet.add(row, 8);
        }
        sheet.button("Обновить список", R.drawable.phone_refresh,
                PhoneStyle.ButtonStyle.SECONDARY, 16, () -> { sheet.dismiss(); refreshServers(); });
        sheet.show();
        // Focus is requested after show() so television remote navigation starts on the current
        // choice.
        if (television) {
            focused.setFocusableInTouchMode(true);
            focused.requestFocus();
        }
    }

    private void phoneTopUp() {
        PhoneSheet sheet = sheet("Пополнить баланс", R.drawable.phone_wallet, false);
        sheet.note("Выберите сумму или введите свою.", 0);
        PhoneSheet.Field field = sheet.field("Сумма в рублях", "0 ₽", InputType.TYPE_CLASS_NUMBER, 16);

        PhoneStyle style = sheet.style;
        LinearLayout presets = style.row();
        String[] amounts = {"180", "360", "540"};
        Button[] buttons = new Button[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            String amount = amounts[i];
            // Each preset button fills the field, and the watcher below then highlights it.
            buttons[i] = style.button(getString(R.string.ruble_amount, amount), 0,
                    PhoneStyle.ButtonStyle.SECONDARY, () -> field.input.setText(amount));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) params.setMarginStart(style.dp(8));
            presets.addView(buttons[i], params);
        }
        field.input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            // A preset is highlighted only when the field text equals it exactly: typing "360"
            // marks the second button, and "3600" marks none. Styling changes only for buttons
            // whose state flips.
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                for (int i = 0; i < buttons.length; i++) {
                    boolean matches = amounts[i].contentEquals(value);
                    if (buttons[i].isSelected() != matches) {
                        buttons[i].setSelected(matches);
                        buttons[i].setTextColor(matches ? style.accent : style.ink);
                        buttons[i].setBackground(style.touch(matches ? style.accentQuiet : style.surface,
                                15, matches ? style.accent : style.border));
                    }
                }
            }

            public void afterTextChanged(Editable value) {
            }
        });
        sheet.add(presets, 10);

        PhoneStyle.Item note = style.item(R.drawable.phone_external,
                "Оплата откроется в браузере", "После возврата приложение проверит баланс.", 0, null);
        style.pad(note, 10, 8, 10, 8);
        note.setBackground(style.shape(style.bg, 16, style.border));
        sheet.add(note, 14);
        sheet.button("Перейти к оплате", R.drawable.phone_external, PhoneStyle.ButtonStyle.PRIMARY, 14,
                () -> startPayment(field.input.getText().toString(), sheet::dismiss, field::error));
        sheet.show();
    }

    private void phoneHelp() {
        PhoneSheet sheet = sheet("Как подключиться", R.drawable.phone_help, false);
        String[] steps = {
                "Войдите по email или Telegram и подтвердите вход кодом.",
                "Проверьте баланс и выберите сервер подписки.",
                "Нажмите «Подключить VPN» и подтвердите системный запрос Android."
        };
        PhoneStyle style = sheet.style;
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = style.row();
            row.setGravity(Gravity.TOP);
            TextView number = style.text(Integer.toString(i + 1), 15, style.accent, true);
            number.setGravity(Gravity.CENTER);
            number.setBackground(style.shape(style.accentQuiet, 18, 0));
            row.addView(number, new LinearLayout.LayoutParams(style.dp(30), style.dp(30)));
            TextView text = style.text(steps[i], 15, style.muted, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginStart(style.dp(10));
            params.topMargin = style.dp(4);
            row.addView(text, params);
            // The first row gets no top spacing, and each later row gets 13.
            sheet.add(row, i == 0 ? 0 : 13);
        }
        sheet.button("Поддержка", R.drawable.phone_support, PhoneStyle.ButtonStyle.SECONDARY, 16, this::support);
        sheet.show();
    }

    private void phoneDiagnostics() {
        PhoneSheet sheet = sheet("Журнал диагностики", R.drawable.phone_log, false);
        sheet.note("Последние 60 событий · UTC", 0);
        PhoneStyle style = sheet.style;
        TextView body = style.text("", 13, style.ink, false);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        body.setBackground(style.shape(style.chrome, 16, style.border));
        style.pad(body, 12, 12, 12, 12);
        sheet.add(body, 14);
        sheet.add(style.text("В файл входят сохранённые события за последние 30 суток.", 14, style.muted,
                false), 12);

        LinearLayout actions = style.row();
        // Built with an empty action because reload refers to this button; the real listener is
        // attached once reload exists.
        Button refresh = style.button("Обновить", R.drawable.phone_refresh, PhoneStyle.ButtonStyle.SECONDARY,
                () -> {
                });
        Button share = style.button("Поделиться", R.drawable.phone_share, PhoneStyle.ButtonStyle.PRIMARY,
                this::shareDiagnostics);
        actions.addView(refresh, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(style.dp(8));
        actions.addView(share, params);
        sheet.add(actions, 12);

        // Disables refresh while loading; a result is shown only if the sheet is still open.
        Runnable reload = () -> {
            PhoneStyle.state(refresh, false);
            body.setText("Загружаем события…");
            readJournal(preview -> {
                if (!sheet.isShowing()) return;
                body.setText(preview);
                PhoneStyle.state(refresh, true);
            });
        };
        refresh.setOnClickListener(view -> reload.run());
        sheet.show();
        reload.run();
    }

    private void message(String text) {
        // Television shows a dialog that must be closed; the phone shows a long toast.
        if (television) new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton("Закрыть", null)
                .show();
        else Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
