/*
 * At startup, creates the shared subscription account, lets the diagnostic log recover an earlier
 * crash, and then wraps the existing default uncaught-exception handler so that a crash is
 * captured before that handler runs.
 */
package world.toshibu.android;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ToshibuApplication extends Application {

    /**
     * Assigned in onCreate, so it is null until the application has been created.
     */
    SubscriptionAccount account;

    @Override
    public void onCreate() {
        super.onCreate();
        account = new SubscriptionAccount(this, new AccountApi(this));
        DiagnosticLog.recoverCrash(this);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With no existing default handler, no wrapper is installed and crashes are not captured
        // here.
        if (previous == null) {
            return;
        }
        // Records at most one crash report, then always hands over to the previous handler.
        AtomicBoolean reported = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            try {
                if (reported.compareAndSet(false, true)) {
                    DiagnosticLog.captureCrash(this, failure);
                }
            } catch (Throwable captureFailure) {
                // A failing diagnostic write must not suppress the normal crash path.
            }
            previous.uncaughtException(thread, failure);
        });
    }
}
