/*
 * Holds the signed-in subscription account: session token, balance, subscription id, server
 * catalog, selection mode and the per-server profiles stored on disk. It saves all of this as one
 * secret record and exposes it to the UI as View snapshots. Network calls run outside the object
 * lock on the IO executor or the issuer pool. Operations take a revision number and check it under
 * the lock before writing state, so a logout or invalidate makes late results fail with
 * CancellationException. A refresh runs load, then balance, resolveSubscription, refreshCatalog
 * and prefetch. Connecting goes through launch or prepareAuto, which return Launch records that
 * stillSelected and canStart check again later.
 */
package world.toshibu.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.JsonToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionAccount {
    /**
     * IO is a single thread, so refreshes and auto-preparation tasks submitted here run one after
     * another, never at the same time.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();
    static final String AUTO = "Автоматически", NO_AUTO = "Нет доступных серверов для автовыбора";
    /**
     * One hour in milliseconds, the period of the hourly refresh.
     */
    static final long HOUR = 3_600_000;
    /**
     * Name of the secret record that persist writes and load reads.
     */
    private static final String RECORD = "account.v1";
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Called on the main thread by changed(). The copy-on-write set lets observers be added or
     * removed while a notification is iterating.
     */
    final CopyOnWriteArraySet<Runnable> observers = new CopyOnWriteArraySet<>();
    /**
     * Clients that keep the hourly refresh scheduled; the timer is cancelled when the last one
     * deactivates.
     */
    private final HashSet<Object> activeClients = new HashSet<>();
    /**
     * Refreshes and then reschedules itself. The removeCallbacks call first stops a direct run()
     * from activate leaving two copies posted.
     */
    private final Runnable hourly = new Runnable() {
        @Override public void run() {
            refreshAsync();
            main.removeCallbacks(this);
            main.postDelayed(this, HOUR);
        }
    };
    /**
     * Generation counter; operations started with an older value are cancelled by check or ignored
     * by note.
     */
    private long revision;
    /**
     * catalogEpisode is a random id for the current "catalog could not be confirmed" warning, or
     * empty; acknowledgedEpisode is the one the user last dismissed.
     */
    private String session, sub = "", selected = "", label = "", error = "", catalogEpisode = "",
                   acknowledgedEpisode = "";
    /**
     * Null means the balance is not known yet, and that case is treated as not blocking.
     */
    private Long balance;
    /**
     * allowed means the current catalog came from the service; denied means the subscription was
     * refused; manual means an imported profile is used; prefetching tells moreCandidates whether
     * waiting can still help.
     */
    private boolean loaded, denied, warningHasKeys, manual, allowed, prefetching;
    private Map<String, String> servers = Collections.emptyMap();
    /**
     * excluded holds ids the catalog itself marks as not eligible for automatic choice;
     * eligibleIds is the native classification result for classifiedServers.
     */
    private Set<String> excluded = Collections.emptySet(), eligibleIds = Collections.emptySet();
    /**
     * The exact servers map instance eligibleIds was computed for, compared by reference; any new
     * map makes the cache stale.
     */
    private Map<String, String> classifiedServers;
    /**
     * Incremented each time a managed profile is saved; waiters rescan candidates only when it
     * changes.
     */
    private long profileVersion;
    private long user;
    /**
     * Binding id mapped to the token digest of a key the tunnel rejected, so the same key is
     * hidden and not reused.
     */
    private final Map<String, String> rejectedKeys = new LinkedHashMap<>();
    private final AccountApi api;
    /**
     * Up to three profile requests run in parallel during prefetch.
     */
    private static final ExecutorService ISSUERS = Executors.newFixedThreadPool(3);

    SubscriptionAccount(Context app, AccountApi api) { this.app = app; this.api = api; }
    /**
     * Returns the single instance held by the application object.
     */
    static SubscriptionAccount get(Context context) {
        return ((ToshibuApplication) context.getApplicationContext()).account;
    }

    /**
     * The revision is captured before queuing, so a logout in between cancels the task.
     * Cancellation and CatalogUncertain are silent, since the latter already raised a warning;
     * other errors become the visible error text.
     */
    void refreshAsync() {
        long rev = revision();
        IO.execute(() -> {
            try { refresh(rev); }
            catch (CancellationException | CatalogUncertain cancelled) {}
            catch (Exception e) { note(rev, feedback(e)); }
        });
    }

    /**
     * With refresh true the hourly task runs now and reschedules itself. Otherwise only the first
     * client schedules a tick one hour out; two clients activated in a row post it once.
     */
    void activate(Object client, boolean refresh) {
        boolean first = activeClients.isEmpty();
        activeClients.add(client);
        if (refresh) { hourly.run(); return; }
        if (first) main.postDelayed(hourly, HOUR);
    }

    /**
     * The timer stops only when no clients remain.
     */
    void deactivate(Object client) {
        activeClients.remove(client);
        if (activeClients.isEmpty()) main.removeCallbacks(hourly);
    }

    /**
     * Suffix match also hides combined messages such as "name · timeout text" built by
     * issueMissing.
     */
    static String visibleFeedback(String message) {
        return message == null || message.endsWith(NetworkProblem.TIMEOUT.message) ? "" : message;
    }

    /**
     * Checked in order: API and catalog failures keep their own message, then network
     * classification, then a plain IOException whose message starts with a Cyrillic letter, which
     * is how this class words its own errors. Anything else gets the generic network message.
     */
    static String feedback(Exception e) {
        if (e instanceof AccountApi.Failure || e instanceof CatalogUncertain) return e.getMessage();
        if (e instanceof IOException) {
            NetworkProblem problem = NetworkProblem.from((IOException) e);
            if (problem != null) return problem.message;
        }
        if (e.getClass() == IOException.class && e.getMessage() != null
                && e.getMessage().matches("[А-Яа-яЁё].*")) return e.getMessage();
        return "Не удалось выполнить запрос. Проверьте сеть и повторите.";
    }

    synchronized View view() { return new View(this); }

    /**
     * Ignores stale or empty episodes. The acknowledgement lives in separate preferences, so
     * rewriting the account record does not reset it.
     */
    synchronized void acknowledgeCatalogWarning(String episode) {
        if (episode.isEmpty() || !episode.equals(catalogEpisode)) return;
        acknowledgedEpisode = episode;
        app.getSharedPreferences("account-alerts", Context.MODE_PRIVATE)
                .edit().putString("ack", episode).apply();
        changed();
    }

    synchronized long revision() { return revision; }

    /**
     * Invalidates every operation started with an earlier revision.
     */
    synchronized long invalidate() { return ++revision; }

    private synchronized void check(long rev) {
        if (rev != revision) throw new CancellationException();
    }

    /**
     * Posted to the main looper, so observers run on the main thread after the lock is released
     * and read state through view().
     */
    private void changed() { main.post(() -> { for (Runnable r : observers) r.run(); }); }

    /**
     * Errors from a superseded revision are dropped.
     */
    synchronized void note(long rev, String message) {
        if (rev != revision) return;
        error = message;
        changed();
    }

    /**
     * Runs once per process. A record whose audience differs from the API's is discarded with its
     * keys, and the account starts signed out.
     */
    synchronized void load() throws Exception {
        if (loaded) return;
        JSONObject object = ProfileStore.readSecret(app, RECORD);
        if (object != null) {
            user = object.getLong("user");
            // forgetKeys must run before clear, because clear resets user to 0 and the key file
            // prefix depends on the user.
            if (!api.audience().equals(object.optString("audience"))) {
                forgetKeys();
                ProfileStore.removeSecret(app, RECORD);
                clear();
                loaded = true;
                changed();
                return;
            }
            session = secret(object, "session");
            label = object.getString("label");
            sub = object.getString("subscription");
            JSONObject rejected = object.optJSONObject("rejectedKeys");
            // Rejected keys are stored by server id only and rebuilt into full binding ids, which
            // uses user and sub read above.
            if (rejected != null) for (Iterator<String> it = rejected.keys(); it.hasNext(); ) {
                String name = it.next();
                rejectedKeys.put(binding(uuid(name)), rejected.getString(name));
            }
            selected = object.getString("selected");
            // uuid is called only to validate; a malformed stored subscription id throws and
            // leaves loaded false.
            if (!sub.isEmpty()) {
                uuid(sub);
                ProfileStore.migrateManagedNames(app, user, sub);
            }
            if (!selected.isEmpty()) selected = uuid(selected);
            // Older records without selectionMode: manual true means imported, otherwise an empty
            // selection means auto and a set one means fixed.
            String selectionMode = object.optString("selectionMode",
                    object.optBoolean("manual") ? "imported" : selected.isEmpty() ? "auto" : "fixed");
            manual = selectionMode.equals("imported");
            // Fixed mode needs a selected id; an unknown mode or fixed with none fails as an
            // invalid catalog.
            if (manual || selectionMode.equals("auto")) selected = "";
            else if (!selectionMode.equals("fixed") || selected.isEmpty()) throw invalidCatalog();
            denied = object.optBoolean("denied");
            catalogEpisode = object.optString("catalogEpisode", "");
            warningHasKeys = object.optBoolean("warningHasKeys");
            acknowledgedEpisode = app.getSharedPreferences("account-alerts", Context.MODE_PRIVATE)
                    .getString("ack", "");
            balance = object.has("balance") ? object.getLong("balance") : null;
            // Servers are restored only when access is not denied, the balance is unknown or
            // positive, and a subscription is known.
            if (!denied && (balance == null || balance > 0) && !sub.isEmpty()) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                HashSet<String> ineligible = new HashSet<>();
                JSONArray array = object.optJSONArray("servers");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject server = array.getJSONObject(i);
                        String id = uuid(server.getString("id"));
                        if (map.put(id, server.getString("name")) != null) throw invalidCatalog();
                        if (explicitlyExcluded(server)) ineligible.add(id);
                    }
                } else if (!selected.isEmpty() && localManaged(binding(selected)) != null) {
                    map.put(selected, "Сохранённый сервер");
                }
                servers = Collections.unmodifiableMap(map);
                excluded = ineligible;
                allowed = !map.isEmpty();
            }
        }
        loaded = true;
        changed();
    }

    /**
     * All callers hold the object lock. The record is rewritten in full each time.
     */
    private void persist() throws Exception {
        JSONArray array = new JSONArray();
        JSONObject rejected = new JSONObject();
        for (Map.Entry<String, String> entry : rejectedKeys.entrySet())
            rejected.put(entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1), entry.getValue());
        for (Map.Entry<String, String> entry : servers.entrySet())
            array.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getValue())
                    .put("autoEligible", !excluded.contains(entry.getKey())));
        ProfileStore.writeSecret(app, RECORD, new JSONObject()
                .put("audience", api.audience())
                .put("user", user).put("session", session).put("label", label)
                .put("subscription", sub).put("selected", selected).put("manual", manual)
                .put("denied", denied)
                .put("selectionMode", manual ? "imported" : selected.isEmpty() ? "auto" : "fixed")
                .put("rejectedKeys", rejected)
                .put("balance", balance).put("servers", array).put("catalogEpisode", catalogEpisode)
                .put("warningHasKeys", warningHasKeys));
    }

    /**
     * Accepts only text equal, ignoring case, to the canonical UUID form and returns the canonical
     * lowercase string. Short forms that UUID.fromString accepts, such as "1-1-1-1-1",
     * canonicalise differently and are rejected.
     */
    private static String uuid(String value) throws IOException {
        try {
            String canonical = UUID.fromString(value).toString();
            if (value.equalsIgnoreCase(canonical)) return canonical;
        } catch (IllegalArgumentException invalid) {}
        throw new IOException("Некорректный идентификатор в ответе сервера.");
    }

    /**
     * A token must be a string of 1 to 16384 printable ASCII characters with no spaces.
     */
    private static String secret(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String) || !((String) value).matches("[!-~]{1,16384}"))
            throw new IOException("Сервис вернул некорректный токен.");
        return (String) value;
    }

    /**
     * Only JSON integers pass; doubles, strings and null are rejected.
     */
    private static long accountInteger(JSONObject object, String name) throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw new IOException("Сервис вернул некорректные данные аккаунта.");
        return ((Number) value).longValue();
    }

    /**
     * Key of a managed profile, e.g. user 7, subscription S, server X gives "managed.7.S.X";
     * forgetKeys deletes by the "managed.7." prefix.
     */
    private String binding(String id) {
        return "managed." + user + "." + sub + "." + id;
    }

    /**
     * Returns true when the email login path answered 404 and the registration code was requested
     * instead; the caller passes that as newEmail to signIn. Other failures, and every Telegram
     * failure, are rethrown.
     */
    boolean requestCode(boolean byTelegram, String identity) throws Exception {
        JSONObject request = identity(byTelegram, identity);
        String path = byTelegram ? "/auth/telegram" : "/auth/email/login";
        try {
            api.site(path + "/request-code", request, null);
            return false;
        } catch (AccountApi.Failure notFound) {
            if (byTelegram || notFound.status != 404) throw notFound;
        }
        api.site("/auth/email/register/request-code", request, null);
        return true;
    }

    /**
     * A non-numeric Telegram id throws NumberFormatException.
     */
    private static JSONObject identity(boolean byTelegram, String value) throws Exception {
        return byTelegram ? new JSONObject().put("telegram_id", Long.parseLong(value))
                : new JSONObject().put("email", value);
    }

    /**
     * Both network calls run without the lock. The result is applied only if the revision still
     * matches and no session exists yet, so a second concurrent sign-in is cancelled.
     */
    void signIn(long rev, boolean byTelegram, boolean newEmail, String identity, String code)
            throws Exception {
        String path = byTelegram ? "/auth/telegram/exchange-code"
                : newEmail ? "/auth/email/register/confirm" : "/auth/email/login/exchange-code";
        JSONObject token = api.site(path, identity(byTelegram, identity)
                .put("one_time_code", code)
                .put("session_name", app.getString(R.string.app_name) + " Android"), null);
        String nextSession = secret(token, "access_token");
        JSONObject me = api.site("/auth/me", null, nextSession);
        long nextUser = accountInteger(me, "main_user_id");
        long nextBalance = accountInteger(me, "balance");
        synchronized (this) {
            check(rev);
            if (session != null) throw new CancellationException();
            user = nextUser;
            session = nextSession;
            // Falls back to the identity typed by the user when the service reports no email.
            label = me.isNull("email") ? (byTelegram ? "Telegram " + identity : identity) : me.getString("email");
            // The catalog is not trusted until the first refresh after sign-in.
            allowed = false;
            manual = false;
            balance = nextBalance;
            // If writing the record fails, memory is cleared too, so the session is never kept
            // without being stored.
            try { persist(); } catch (Exception persistError) { clear(); throw persistError; }
            changed();
        }
    }

    /**
     * Switches to imported-profile mode; the profile itself is loaded later from ProfileStore.
     */
    synchronized void useManual(long rev) throws Exception {
        check(rev);
        if (session == null) throw new IOException("Для импорта войдите в аккаунт.");
        manual = true;
        selected = "";
        error = "";
        persist();
        changed();
    }

    /**
     * Resets memory only; the record, key files and revision are handled by callers.
     */
    private void clear() {
        session = null;
        user = 0;
        error = "";
        label = "";
        selected = "";
        sub = "";
        balance = null;
        denied = false;
        manual = false;
        allowed = false;
        catalogEpisode = "";
        servers = Collections.emptyMap();
        excluded = Collections.emptySet();
        classifiedServers = null;
        eligibleIds = Collections.emptySet();
        rejectedKeys.clear();
    }

    /**
     * Deletes every managed key file of the current user, across all subscriptions.
     */
    private void forgetKeys() {
        String prefix = "managed." + user + ".";
        File[] files = app.getNoBackupFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        if (files != null) for (File file : files) new AtomicFile(file).delete();
    }

    /**
     * Runs on the main thread and disconnects only when the tunnel is active.
     */
    private void stop() {
        main.post(() -> {
            if (Dashboard.isActive(TunnelService.snapshot().state)) TunnelService.disconnect(app);
        });
    }

    /**
     * Incrementing the revision under the lock cancels all in-flight work. The remote logout runs
     * after the lock is released, using the token captured before clearing.
     */
    void logout(long rev, boolean revokeRemote) throws Exception {
        String token;
        synchronized (this) {
            check(rev);
            token = session;
            ++revision;
            ProfileStore.removeSecret(app, RECORD);
            forgetKeys();
            clear();
            changed();
            stop();
        }
        if (revokeRemote && token != null)
            api.site("/auth/logout", new JSONObject(), token);
    }

    /**
     * Generic so it can stand in return statements; it always throws, logging out first on 401.
     */
    private <T> T unauthorized(long rev, AccountApi.Failure failure) throws Exception {
        if (failure.status == 401) logout(rev, false);
        throw failure;
    }

    /**
     * Returns whether the balance is positive; false also when signed out. A different user id
     * from the service forces a logout.
     */
    private boolean balance(long rev) throws Exception {
        check(rev);
        String token = session;
        if (token == null) return false;
        JSONObject me;
        try { me = api.site("/auth/me", null, token); }
        catch (AccountApi.Failure failure) { return unauthorized(rev, failure); }
        long nextBalance = accountInteger(me, "balance");
        long nextUser = accountInteger(me, "main_user_id");
        synchronized (this) {
            check(rev);
            if (nextUser != user) {
                logout(rev, false);
                throw new IOException("Учётная запись изменилась. Войдите снова.");
            }
            // With nextBalance 50 and a stored 50 nothing is persisted, but observers are still
            // notified below.
            boolean changed = balance == null || balance != nextBalance;
            balance = nextBalance;
            // A zero or negative balance drops the catalog and all keys and stops the tunnel.
            if (nextBalance <= 0) {
                changed |= !catalogEpisode.isEmpty();
                catalogEpisode = "";
                allowed = false;
                servers = Collections.emptyMap();
                forgetKeys();
                error = "Пополните баланс для подключения.";
                stop();
            }
            if (changed) persist();
            this.changed();
        }
        return nextBalance > 0;
    }

    /**
     * Asks the service for the current subscription id and, when it differs, discards keys,
     * rejections, selection and catalog tied to the old one.
     */
    private void resolveSubscription(long rev) throws Exception {
        check(rev);
        api.checkConfiguration();
        String current;
        // unauthorized always throws, so the return is never reached.
        try { current = api.subscriptionId(session); }
        catch (AccountApi.Failure failure) { unauthorized(rev, failure); return; }
        synchronized (this) {
            check(rev);
            if (current.equals(sub)) return;
            forgetKeys();
            rejectedKeys.clear();
            // The tunnel is stopped only when an earlier subscription existed.
            if (!sub.isEmpty()) stop();
            selected = "";
            servers = Collections.emptyMap();
            allowed = false;
            catalogEpisode = "";
            sub = current;
            persist();
            this.changed();
        }
    }

    /**
     * With alias null this fetches the catalog; otherwise it fetches the profile for that server
     * id.
     */
    private byte[] catalogOrProfile(long rev, String alias) throws Exception {
        check(rev);
        try { return api.connect(sub, alias); }
        catch (AccountApi.Failure failure) {
            check(rev);
            // A catalog 404 with no error code is treated as uncertain rather than as denial.
            if (alias == null && failure.status == 404 && failure.code.isEmpty()) {
                synchronized (this) {
                    check(rev);
                    // Only the first uncertain failure opens an episode, so repeated failures keep
                    // the same id and an earlier acknowledgement still holds.
                    if (catalogEpisode.isEmpty()) {
                        warningHasKeys = false;
                        // warningHasKeys records whether a usable local profile exists, imported
                        // or managed.
                        if (manual)
                            try { warningHasKeys = ProfileStore.load(app) != null; }
                            catch (Exception ignored) {}
                        for (String id : servers.keySet()) {
                            if (warningHasKeys || localManaged(binding(id)) != null) {
                                warningHasKeys = true;
                                break;
                            }
                        }
                        catalogEpisode = UUID.randomUUID().toString();
                        persist();
                        changed();
                    }
                }
                throw new CatalogUncertain();
            }
            // Only 401, 403 and a 404 with code subscription_unavailable deny access; other
            // failures pass through unchanged.
            if (failure.status != 401 && failure.status != 403
                    && !(failure.status == 404 && "subscription_unavailable".equals(failure.code)))
                throw failure;
            synchronized (this) {
                check(rev);
                allowed = false;
                denied = true;
                catalogEpisode = "";
                forgetKeys();
                servers = Collections.emptyMap();
                stop();
                changed();
                persist();
            }
            // For the 404 case the balance is refreshed so the UI can show a top-up need before
            // the error is thrown.
            if (failure.status != 404)
                throw new IOException("Сервис подписки отклонил запрос доступа.");
            balance(rev);
            throw new IOException("Подписка недоступна. Проверьте баланс и доступ в профиле.");
        }
    }

    /**
     * Stops after the balance check when the balance is not positive or no one is signed in.
     */
    void refresh(long rev) throws Exception {
        load();
        if (!balance(rev)) return;
        refreshCatalog(rev);
    }

    private void refreshCatalog(long rev) throws Exception { refreshCatalog(rev, true); }

    /**
     * Builds the catalog from entries whose protocol equals the one accepted value. Every entry
     * still needs a non-blank protocol, and accepted ones a non-blank name and a canonical id.
     */
    private void refreshCatalog(long rev, boolean preload) throws Exception {
        resolveSubscription(rev);
        byte[] catalog = catalogOrProfile(rev, null);
        String json = new String(catalog, StandardCharsets.UTF_8);
        // The body must be a complete JSON array, checked before parsing.
        if (!AccountApi.completeJson(json, JsonToken.BEGIN_ARRAY)) throw invalidCatalog();
        JSONArray array = new JSONArray(json);
        LinkedHashMap<String, String> next = new LinkedHashMap<>();
        HashSet<String> ineligible = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject server = array.getJSONObject(i);
            Object protocol = server.opt("protocol");
            if (!(protocol instanceof String) || ((String) protocol).trim().isEmpty())
                throw invalidCatalog();
            if (!"Toshibu-Connect".equals(protocol)) continue;
            Object name = server.opt("name");
            if (!(name instanceof String) || ((String) name).trim().isEmpty()) throw invalidCatalog();
            String id = uuid(server.getString("id"));
            if (next.put(id, (String) name) != null) throw invalidCatalog();
            if (explicitlyExcluded(server)) ineligible.add(id);
        }
        Map<String, String> published = Collections.unmodifiableMap(next);
        synchronized (this) {
            check(rev);
            // Profiles for servers missing from the new catalog are deleted.
            for (String id : servers.keySet())
                if (!next.containsKey(id)) ProfileStore.removeSecret(app, binding(id));
            // The tunnel stops if the fixed selection vanished.
            if (!selected.isEmpty() && !next.containsKey(selected)) stop();
            servers = published;
            excluded = ineligible;
            allowed = true;
            denied = false;
            catalogEpisode = "";
            error = "";
            persist();
            changed();
        }
        // Background prefetch is best effort here (required false).
        if (preload) prefetch(rev, published, false);
    }

    /**
     * Excluded when autoEligible is present and not the boolean true, so false or the string
     * "true" both exclude it. Country codes "FR" and "FRA" in any case also exclude it; a missing
     * or null flag alone does not.
     */
    private static boolean explicitlyExcluded(JSONObject server) {
        String country = server.optString("countryCode").trim();
        return (!server.isNull("autoEligible") && !Boolean.TRUE.equals(server.opt("autoEligible")))
                || "FR".equalsIgnoreCase(country) || "FRA".equalsIgnoreCase(country);
    }

    private static IOException invalidCatalog() {
        return new IOException("Сервис вернул некорректный каталог серверов.");
    }

    /**
     * Returns the cached result when this exact map was classified already. The native call runs
     * outside the lock, and if servers is replaced meanwhile the result is discarded with a
     * cancellation.
     */
    private Set<String> eligible(Map<String, String> snapshot) throws Exception {
        Map<String, String> source;
        synchronized (this) {
            if (snapshot != servers) throw new CancellationException();
            if (classifiedServers == snapshot) return eligibleIds;
            source = new LinkedHashMap<>(snapshot);
            source.keySet().removeAll(excluded);
        }
        Set<String> result = NativeBridge.eligible(app, source);
        synchronized (this) {
            if (snapshot != servers) throw new CancellationException();
            classifiedServers = snapshot;
            return eligibleIds = result;
        }
    }

    /**
     * While the flag is set, moreCandidates keeps waiting; notifyAll in finally wakes it when
     * prefetching ends, even on failure.
     */
    private void prefetch(long rev, Map<String, String> snapshot, boolean required) throws Exception {
        synchronized (this) { prefetching = true; }
        try { issueMissing(rev, snapshot, required); }
        finally { synchronized (this) { prefetching = false; notifyAll(); } }
    }

    /**
     * Fetches profiles for eligible servers in parallel, then, unless required, the rest one at a
     * time. With required, it fails if nothing is eligible or any eligible fetch fails.
     */
    private void issueMissing(long rev, Map<String, String> snapshot, boolean required) throws Exception {
        // Captured so queued jobs cancel themselves if the subscription switches.
        String expectedSubscription = sub;
        Set<String> candidates;
        try { candidates = eligible(snapshot); }
        catch (CancellationException cancelled) { throw cancelled; }
        catch (Exception failure) {
            // Best-effort mode continues with no parallel candidates when classification fails.
            if (required) throw failure;
            candidates = Collections.emptySet();
        }
        if (required && candidates.isEmpty()) throw new IOException(NO_AUTO);
        Map<String, Future<Object>> pending = new LinkedHashMap<>();
        for (String id : candidates) {
            pending.put(id, ISSUERS.submit(() -> {
                // Each job checks access and catalog membership again under the lock before doing
                // network work.
                synchronized (SubscriptionAccount.this) {
                    checkAccess(rev);
                    if (!allowed || !expectedSubscription.equals(sub) || !servers.containsKey(id))
                        throw new CancellationException();
                }
                return ensureManaged(rev, id, false);
            }));
        }
        Exception requiredFailure = null;
        String failure = "";
        for (Map.Entry<String, Future<Object>> job : pending.entrySet()) {
            try { job.getValue().get(); }
            catch (ExecutionException wrapped) {
                Exception cause = wrapped.getCause() instanceof Exception
                        ? (Exception) wrapped.getCause() : wrapped;
                // Cancellation, or losing the trusted catalog, is fatal. Other failures only keep
                // the first message, prefixed with the server name.
                if (cause instanceof CancellationException || !view().available) requiredFailure = cause;
                if (failure.isEmpty()) failure = snapshot.get(job.getKey()) + " · " + feedback(cause);
            }
        }
        check(rev);
        if (requiredFailure != null) throw requiredFailure;
        if (required) {
            if (!failure.isEmpty())
                throw new IOException("Не удалось получить настройки VPN. " + failure);
            return;
        }
        // Servers not classified as eligible are still fetched, sequentially, so a manual choice
        // later finds them ready.
        for (Map.Entry<String, String> server : snapshot.entrySet()) {
            if (candidates.contains(server.getKey())) continue;
            check(rev);
            try {
                ensureManaged(rev, server.getKey(), false);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (Exception ineligibleFailure) {
                check(rev);
                // Once access or the subscription changed, the failure is propagated instead of
                // collected.
                if (!allowed || !expectedSubscription.equals(sub)) throw ineligibleFailure;
                if (failure.isEmpty()) failure = server.getValue() + " · " + feedback(ineligibleFailure);
            }
        }
        synchronized (this) {
            check(rev);
            // Only the first collected failure is shown.
            if (!failure.isEmpty()) note(rev, failure);
        }
    }

    /**
     * An empty id switches to automatic choice; a non-empty id must be in the trusted catalog.
     * Either way imported mode ends.
     */
    synchronized void select(long rev, String id) throws Exception {
        check(rev);
        if (session == null || (!id.isEmpty() && (!allowed || !servers.containsKey(id))))
            throw new IOException("Обновите каталог и выберите сервер.");
        selected = id;
        manual = false;
        error = "";
        persist();
        changed();
    }

    /**
     * Loads state if needed and throws the message matching the first blocking condition.
     */
    private void checkAccess(long rev) throws Exception {
        load();
        check(rev);
        if (session == null)
            throw new IOException("Для подключения войдите в аккаунт.");
        if (balance != null && balance <= 0)
            throw new IOException("Пополните баланс для подключения.");
        if (denied)
            throw new IOException("Подписка недоступна. Обновите данные профиля.");
    }

    /**
     * Automatic mode only: an imported profile or a fixed selection cancels.
     */
    Map<String, Launch> candidates(long rev) throws Exception {
        Map<String, String> snapshot;
        synchronized (this) {
            checkAccess(rev);
            if (manual || !selected.isEmpty()) throw new CancellationException();
            snapshot = servers;
        }
        // Classify outside the lock, then build the candidates under it.
        eligible(snapshot);
        // Held so the scan sees the classification just stored together with the same servers map.
        synchronized (this) {
            return candidates(rev, Collections.emptySet());
        }
    }

    /**
     * Returns only eligible servers that already have a usable local profile, skipping ids in
     * excluded; empty when the catalog is not trusted.
     */
    private Map<String, Launch> candidates(long rev, Set<String> excluded) throws Exception {
        checkAccess(rev);
        if (manual || !selected.isEmpty() || classifiedServers != servers)
            throw new CancellationException();
        Map<String, Launch> result = new LinkedHashMap<>();
        if (!allowed) return result;
        for (Map.Entry<String, String> server : servers.entrySet()) {
            if (!eligibleIds.contains(server.getKey()) || excluded.contains(server.getKey())) continue;
            String bindingId = binding(server.getKey());
            ProfileStore.Profile managed = localManaged(bindingId);
            if (managed != null) result.put(server.getKey(),
                    new Launch(managed, rev, bindingId, server.getKey(), server.getValue(), true));
        }
        return result;
    }

    /**
     * Holds the lock, but wait releases it so ensureManaged can save profiles and notify. It
     * rescans only when profileVersion changed and gives up at the deadline or when no prefetch is
     * running.
     */
    synchronized Map<String, Launch> moreCandidates(
            long rev, Set<String> excluded, long deadline) throws Exception {
        long seen = -1;
        while (true) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) return Collections.emptyMap();
            long version = profileVersion;
            if (seen != version) {
                Map<String, Launch> result = candidates(rev, excluded);
                if (!result.isEmpty()) return result;
                seen = version;
            }
            if (!prefetching) return Collections.emptyMap();
            wait(remaining);
        }
    }

    /**
     * Returns ready candidates immediately when possible; otherwise runs preparation on IO and
     * polls for candidates as profiles arrive, until cancelled or preparation ends.
     */
    Map<String, Launch> prepareAuto(
            long rev, BooleanSupplier canceled, Runnable starting) throws Exception {
        Map<String, Launch> ready = candidates(rev);
        if (!ready.isEmpty()) return ready;
        View current = view();
        // Fails fast when the trusted catalog has no eligible server at all.
        if (current.available && eligible(current.servers).isEmpty())
            throw new IOException(NO_AUTO);
        // Called only when slow preparation is needed, before it is queued.
        starting.run();
        Future<Object> preparation = IO.submit(() -> {
            if (canceled.getAsBoolean() || !candidates(rev).isEmpty()) return null;
            View updated = view();
            if (updated.available && eligible(updated.servers).isEmpty()) throw new IOException(NO_AUTO);
            if (!balance(rev)) throw new IOException("Пополните баланс для подключения.");
            if (updated.available) resolveSubscription(rev);
            // Fetched without preload because the required prefetch below follows.
            if (!view().available) refreshCatalog(rev, false);
            if (canceled.getAsBoolean() || !view().automatic) throw new CancellationException();
            prefetch(rev, view().servers, true);
            return null;
        });
        long seen = -1;
        try {
            while (!canceled.getAsBoolean()) {
                boolean done = preparation.isDone();
                synchronized (this) {
                    // Sleeps up to 100 ms unless a new profile was saved or preparation finished.
                    if (!done && seen == profileVersion) { wait(100); continue; }
                    seen = profileVersion;
                }
                Map<String, Launch> result = candidates(rev);
                if (!result.isEmpty()) return result;
                // get rethrows a preparation failure wrapped in ExecutionException; if preparation
                // succeeded but nothing is usable, NO_AUTO is thrown.
                if (done) { preparation.get(); throw new IOException(NO_AUTO); }
            }
            throw new CancellationException();
        } finally { preparation.cancel(false); }
    }

    /**
     * Returns a launch from local data only, or null when a network fetch is needed.
     */
    synchronized Launch cachedLaunch(long rev) throws Exception {
        checkAccess(rev);
        if (manual) {
            ProfileStore.Profile imported = ProfileStore.load(app);
            if (imported == null) throw new IOException("Импортируйте файл профиля заново.");
            return new Launch(imported, rev, "");
        }
        if (allowed && servers.containsKey(selected)) {
            String bindingId = binding(selected);
            ProfileStore.Profile managed = localManaged(bindingId);
            if (managed != null) return new Launch(
                    managed, rev, bindingId, selected, servers.get(selected), false);
        }
        return null;
    }

    /**
     * True only while the launch still matches the current revision, session, access and mode. An
     * automatic launch also needs auto mode, eligibility and an unchanged server name.
     */
    synchronized boolean stillSelected(Launch launch) {
        if (launch == null || launch.revision != revision || session == null || denied
                || balance != null && balance <= 0) return false;
        if (manual) return launch.binding.isEmpty();
        return allowed && servers.containsKey(launch.id)
                && launch.binding.equals(binding(launch.id))
                && (launch.automatic ? selected.isEmpty() && !excluded.contains(launch.id)
                    && launch.name.equals(servers.get(launch.id)) : selected.equals(launch.id));
    }

    /**
     * Adds that the stored managed profile still has the same connection as the one being
     * launched; load errors give false.
     */
    synchronized boolean canStart(Launch launch) {
        if (!stillSelected(launch)) return false;
        if (manual) return true;
        try {
            ProfileStore.Profile managed = localManaged(launch.binding);
            return managed != null && managed.sameConnection(launch.profile);
        } catch (Exception unreadable) { return false; }
    }

    /**
     * changedToken forces a fresh profile even if a cached one exists.
     */
    Launch launch(long rev, boolean changedToken) throws Exception {
        Launch cached = cachedLaunch(rev);
        if (cached != null && !changedToken) return cached;
        if (!balance(rev)) throw new IOException("Пополните баланс для подключения.");
        if (!allowed) refreshCatalog(rev);
        else if (!manual && !changedToken) confirmBinding(rev, selected, binding(selected));
        if (manual && !denied) {
            return new Launch(ProfileStore.load(app), rev, "");
        }
        if (selected.isEmpty() || !servers.containsKey(selected))
            throw new IOException("Выберите сервер подписки.");
        try { return ensureManaged(rev, selected, changedToken); }
        catch (AccountApi.Failure failure) {
            // The catalog is refreshed so the missing server disappears, and the original failure
            // is still thrown.
            if (failure.status == 404 && failure.code.equals("server_not_found"))
                refresh(rev);
            throw failure;
        }
    }

    /**
     * Hides a stored profile whose token digest matches the rejected one; load errors count as no
     * profile.
     */
    private synchronized ProfileStore.Profile localManaged(String bindingId) {
        try {
            ProfileStore.Profile profile = ProfileStore.loadManaged(app, bindingId);
            if (profile != null && rejectedKeys.containsKey(bindingId)
                    && profile.tokenDigest().equals(rejectedKeys.get(bindingId))) return null;
            return profile;
        } catch (Exception unreadable) { return null; }
    }

    /**
     * Uses the stored profile unless force is set; otherwise requests a new one, saves it and
     * wakes waiters.
     */
    private Launch ensureManaged(long rev, String serverId, boolean force) throws Exception {
        check(rev);
        String bindingId = binding(serverId);
        if (!force) {
            ProfileStore.Profile cached = localManaged(bindingId);
            if (cached != null) return new Launch(
                    cached, rev, bindingId, serverId, servers.get(serverId), false);
        }
        if (force) confirmBinding(rev, serverId, bindingId);
        byte[] issued;
        try { issued = catalogOrProfile(rev, serverId); }
        catch (AccountApi.Failure failure) {
            // A revoked issuer is retried once after deleting the stale key, rechecking the
            // balance and the subscription.
            if (failure.status != 410 || !failure.code.equals("issuer_revoked")) throw failure;
            synchronized (this) { check(rev); ProfileStore.removeSecret(app, bindingId); }
            if (!balance(rev)) throw failure;
            confirmBinding(rev, serverId, bindingId);
            issued = catalogOrProfile(rev, serverId);
        }
        try {
            ProfileStore.Profile profile = ProfileStore.managedProfile(app, issued);
            synchronized (this) {
                check(rev);
                // Recomputing the binding detects a subscription switch during the request.
                if (!bindingId.equals(binding(serverId)) || !allowed || !servers.containsKey(serverId))
                    throw new CancellationException();
                if (profile.tokenDigest().equals(rejectedKeys.get(bindingId)))
                    throw new IOException("Сервер вернул тот же отклонённый ключ. Проверьте подписку.");
                ProfileStore.saveManaged(app, bindingId, profile);
                // Bumping the version and notifying wakes moreCandidates and prepareAuto.
                ++profileVersion;
                notifyAll();
                error = "";
                changed();
            }
            return new Launch(profile, rev, bindingId, serverId, servers.get(serverId), false);
        } finally { Arrays.fill(issued, (byte) 0); }
    }

    /**
     * Refreshes the subscription id and fails if the binding computed earlier no longer matches.
     */
    private void confirmBinding(long rev, String serverId, String bindingId) throws Exception {
        resolveSubscription(rev);
        if (!bindingId.equals(binding(serverId)))
            throw new IOException("Подписка изменилась. Обновите каталог серверов.");
    }

    /**
     * Deletes the key the tunnel refused and remembers its digest, so localManaged hides it and
     * ensureManaged rejects it if the service returns it again.
     */
    synchronized void rejected(Launch launch) throws Exception {
        check(launch.revision);
        if (launch.binding.isEmpty() || !canStart(launch)) throw new CancellationException();
        ProfileStore.removeSecret(app, launch.binding);
        rejectedKeys.put(launch.binding, launch.profile.tokenDigest());
        persist();
    }

    /**
     * Fetches a new profile for the same server, checking before and after that the launch is
     * still current, and keeps the original binding, name and mode.
     */
    Launch renew(Launch launch) throws Exception {
        long rev = launch.revision;
        if (!balance(rev)) throw new IOException("Пополните баланс для подключения.");
        if (!stillSelected(launch)) throw new CancellationException();
        Launch renewed = ensureManaged(rev, launch.id, true);
        if (!stillSelected(launch)) throw new CancellationException();
        return new Launch(renewed.profile, rev, launch.binding, launch.id, launch.name, launch.automatic);
    }

    /**
     * Returns the payment link after checking the revision again, so a logout during the request
     * cancels it.
     */
    String payment(long rev, long amount) throws Exception {
        check(rev);
        String token = session;
        if (token == null || amount <= 0) throw new IOException("Введите положительную сумму.");
        JSONObject payment;
        try { payment = api.site("/auth/payments/link", new JSONObject().put("amount", amount), token); }
        catch (AccountApi.Failure failure) { return unauthorized(rev, failure); }
        check(rev);
        return AccountApi.secureUrl(payment.getString("payment_url")).toASCIIString();
    }

    /**
     * Built under the object lock by view(), so its fields are consistent with each other; servers
     * shares the current map rather than copying it.
     */
    static final class View {
        final boolean signedIn, manual, automatic, available, warningHasKeys;
        final String label, selected, error, catalogWarning;
        final Long balance;
        final Map<String, String> servers;
        View(SubscriptionAccount account) {
            signedIn = account.session != null;
            manual = account.manual;
            automatic = signedIn && !manual && account.selected.isEmpty();
            available = account.allowed;
            balance = account.balance;
            label = account.label;
            selected = account.selected;
            error = account.error;
            // Empty once the user acknowledged the current episode.
            catalogWarning = account.catalogEpisode.equals(account.acknowledgedEpisode)
                    ? "" : account.catalogEpisode;
            warningHasKeys = account.warningHasKeys;
            servers = account.servers;
        }
        /**
         * Fixed mode whose selected server is not in the catalog.
         */
        boolean needsServer() { return signedIn && !manual && !automatic && !servers.containsKey(selected); }
        boolean needsTopUp() { return signedIn && balance != null && balance <= 0; }
        String displayServer(TunnelService.Snapshot snapshot) {
            if (manual) return "Импортированный профиль";
            if (!automatic) return servers.getOrDefault(selected, "Выбрать сервер");
            if ("error".equals(snapshot.state)) return "Выбрать вручную";
            return snapshot.resolved.isEmpty() ? AUTO : AUTO + " · " + snapshot.resolved;
        }
    }

    enum NetworkProblem {
        DNS("dns", "Не удалось определить адрес сервиса. Проверьте DNS текущего подключения."),
        TIMEOUT("timeout", "Время ожидания ответа от сервиса истекло. Повторите запрос."),
        TLS("tls", "Не удалось установить защищённое соединение с сервисом (TLS)."),
        UNREACHABLE("unreachable", "Сервис недоступен через текущую сеть."),
        CONNECTION("connection",
                "Не удалось установить или сохранить соединение с сервисом.");

        final String result, message;
        NetworkProblem(String result, String message) { this.result = result; this.message = message; }
        /**
         * Walks up to eight levels of causes. Order matters: NoRouteToHostException is a
         * SocketException, so it is tested before the general connection case.
         */
        static NetworkProblem from(IOException error) {
            Throwable current = error;
            for (int depth = 0; current != null && depth < 8;
                    ++depth, current = current.getCause()) {
                if (current instanceof java.net.UnknownHostException) return DNS;
                if (current instanceof java.net.SocketTimeoutException) return TIMEOUT;
                if (current instanceof javax.net.ssl.SSLException) return TLS;
                if (current instanceof java.net.NoRouteToHostException) return UNREACHABLE;
                if (current instanceof java.net.SocketException) return CONNECTION;
            }
            return null;
        }
    }

    /**
     * Imported-profile launches use an empty binding, id and name; stillSelected relies on the
     * empty binding in manual mode.
     */
    static final class Launch {
        final ProfileStore.Profile profile;
        final long revision;
        final String binding, id, name;
        final boolean automatic;
        Launch(ProfileStore.Profile profile, long revision, String binding) {
            this(profile, revision, binding, "", "", false);
        }
        Launch(ProfileStore.Profile profile, long revision, String binding,
                String id, String name, boolean automatic) {
            this.profile = profile;
            this.revision = revision;
            this.binding = binding;
            this.id = id;
            this.name = name;
            this.automatic = automatic;
        }
    }

    /**
     * An IOException so feedback and callers treat it as a service error; refreshAsync ignores it
     * because a catalog warning was already raised.
     */
    static final class CatalogUncertain extends IOException {
        CatalogUncertain() { super("Не удалось обновить подписку."); }
    }
}
