/*
 * Obtains a VPN profile for this device, either one already stored or a new one issued by the
 * enrollment server named in the bundled bootstrap asset. Callers go through request, which hands
 * every concurrent caller the same in-flight future, run on one background thread. obtain checks
 * for a stored profile and a persisted retry deadline, then reads the endpoint and PEM trust
 * anchors, derives an HMAC proof from a keystore key, and POSTs it, through LegacyEnrollment below
 * API level Q and through a pinned HttpsURLConnection otherwise. A stage string tracks progress so
 * that any exception becomes a user message plus a diagnostic event, and 429/503 replies persist a
 * deadline that later calls honor.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

final class ProfileEnrollment {
    /**
     * Keystore alias of the HMAC key; changing it makes credential generate a fresh key, so the
     * proof for the same endpoint changes.
     */
    private static final String ALIAS = "toshibu.enrollment.v1";
    /**
     * Upper bound of 1 MiB on the issued profile body read over HttpsURLConnection.
     */
    private static final int LIMIT = 1024 * 1024;
    /**
     * One worker thread, so enrollment attempts never run in parallel.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * In-flight future shared by concurrent callers; read and written only under the class lock.
     */
    private static CompletableFuture<Result> current;

    /**
     * Every failure path returns a null profile with a message; success paths carry the loaded or
     * saved profile and a null message.
     */
    static final class Result {
        final ProfileStore.Profile profile;
        final String message;

        Result(ProfileStore.Profile profile, String message) {
            this.profile = profile;
            this.message = message;
        }
    }

    /**
     * An unfinished future is reused, so repeated requests never start a second enrollment; only
     * the application context is captured for the background work.
     */
    static synchronized CompletableFuture<Result> request(Context context) {
        if (current != null && !current.isDone()) return current;
        Context app = context.getApplicationContext();
        CompletableFuture<Result> request = CompletableFuture.supplyAsync(() -> obtain(app), NETWORK);
        current = request;
        // The identity check keeps a finished older future from clearing a newer one that has
        // already replaced it.
        request.whenComplete((ignored, failure) -> {
            synchronized (ProfileEnrollment.class) {
                if (current == request) current = null;
            }
        });
        return request;
    }

    /**
     * Ordinary exceptions never escape: each is caught below and turned into a failed Result, with
     * stage deciding the message.
     */
    private static Result obtain(Context context) {
        HttpsURLConnection connection = null;
        String stage = "profile";
        int status = 0;
        long started = SystemClock.elapsedRealtime();
        try {
            ProfileStore.Profile stored = ProfileStore.load(context);
            // A stored profile short-circuits everything, including the retry deadline and the
            // network.
            if (stored != null) return new Result(stored, null);
            SharedPreferences preferences = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long retryAt = preferences.getLong("retry_at", 0);
            // While the deadline is in the future, no request is sent; e.g. 30,500 ms remaining
            // reports 31 s.
            if (retryAt > now) {
                return new Result(null, retryMessage(retryAt - now));
            }
            DiagnosticLog.event(context, "ui_enrollment", "phase", "requested");
            JSONObject bootstrap;
            try (InputStream input = context.getAssets().open("bootstrap.json")) {
                bootstrap = new JSONObject(new String(ProfileStore.bounded(input, 64 * 1024), StandardCharsets.UTF_8));
            }
            URI endpoint = new URI(bootstrap.getString("url"));
            // Any violation throws while stage is still "profile", so the catch below reports it
            // as a profile problem.
            if (!"https".equals(endpoint.getScheme()) || endpoint.getHost() == null || endpoint.getUserInfo() != null
                    || endpoint.getRawQuery() != null || endpoint.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            String trustPem = bootstrap.getString("trust_pem");
            stage = "device";
            // The proof is an HMAC over exactly this ASCII URI string.
            String proof = credential(endpoint.toASCIIString());
            stage = "connection";
            byte[] issued;
            long retryDelay;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                LegacyEnrollment.Reply reply = LegacyEnrollment.fetch(
                        context, endpoint.toASCIIString(), trustPem, proof);
                // Negative statuses are transport failures reported by the legacy client.
                if (reply.status < 0) {
                    // "timeout" has no case in the message switch, so the user gets the default
                    // network message while the log records timeout.
                    stage = reply.status == LegacyEnrollment.TIMEOUT ? "timeout"
                            : reply.status == LegacyEnrollment.CONFIGURATION
                                    || reply.status == LegacyEnrollment.INVALID_PROFILE ? "profile"
                            : reply.status == LegacyEnrollment.CERTIFICATE ? "certificate"
                            : "connection";
                    throw new IOException("Enrollment failed");
                }
                status = reply.status;
                retryDelay = TimeUnit.SECONDS.toMillis(reply.retrySeconds);
                issued = reply.body;
            } else {
            connection = (HttpsURLConnection) endpoint.toURL().openConnection();
            // Parsing the PEM and building the TLS context run under this stage, so a bad or fully
            // expired anchor set is reported as a certificate failure.
            stage = "certificate";
            connection.setSSLSocketFactory(tls(trustPem).getSocketFactory());
            // A 3xx reply is not followed; its status falls into the non-OK branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + proof);
            connection.setDoOutput(true);
            // The body is empty; the proof travels only in the Authorization header.
            connection.setFixedLengthStreamingMode(0);
            stage = "connection";
            // Closing the zero-length output stream completes the request before the status is
            // read.
            connection.getOutputStream().close();
            status = connection.getResponseCode();
            // Retry-After is parsed for every status but only used for 429 and 503.
            retryDelay = retryDelay(connection.getHeaderField("Retry-After"));
            // issued is filled only on 200; every other status returns before it is used.
            issued = null;
            if (status == HttpURLConnection.HTTP_OK) {
                stage = "profile";
                try (InputStream input = connection.getInputStream()) {
                    issued = ProfileStore.bounded(input, LIMIT);
                }
            }
            }
            if (status != HttpURLConnection.HTTP_OK) {
                String message;
                if (status == 429 || status == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // The deadline is stored only for a positive delay; commit is synchronous so a
                    // write failure can be logged, and the message is still returned.
                    if (retryDelay > 0 && !preferences.edit().putLong(
                            "retry_at", System.currentTimeMillis() + retryDelay).commit()) {
                        DiagnosticLog.event(context, "ui_enrollment", "phase", "failed", "stage", "storage");
                    }
                    message = retryDelay > 0 ? retryMessage(retryDelay) : "Сервер временно занят. Повторите запрос позже.";
                } else {
                    // 403 and 410 are treated as a refusal for this device, all other statuses as
                    // a retryable failure.
                    message = status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_GONE
                            ? "Сервер отказал в выдаче ключа этому устройству. Обратитесь к владельцу VPN."
                            : "Сервер не выдал ключ. Повторите запрос или импортируйте профиль.";
                }
                log(context, "failed", "rejected", status, started);
                return new Result(null, message);
            }
            stage = "profile";
            try {
                ProfileStore.Profile profile = ProfileStore.saveIssuedIfMissing(context, issued);
                // A successful save clears any earlier retry deadline.
                preferences.edit().remove("retry_at").apply();
                log(context, "saved", "ok", status, started);
                return new Result(profile, null);
            } finally {
                // The issued bytes are zeroed whether saving succeeded or threw.
                Arrays.fill(issued, (byte) 0);
            }
        } catch (Exception failure) {
            // Exception type overrides the tracked stage, whatever step threw.
            if (failure instanceof SSLException) stage = "certificate";
            if (failure instanceof SocketTimeoutException) stage = "timeout";
            // A non-null classification adds an "invalid" event, and its feedback replaces the
            // generic profile message.
            ProfileStore.Failure profileStage = ProfileStore.Failure.from(failure, null);
            if (profileStage != null) {
                DiagnosticLog.event(context, "ui_enrollment", "phase", "invalid", "stage", profileStage.code);
            }
            // status stays 0 when the failure happened before any response.
            log(context, "failed", stage, status, started);
            String message;
            switch (stage) {
                case "profile":
                    message = profileStage != null ? profileStage.feedback
                            : "Не удалось прочитать или сохранить профиль.";
                    break;
                case "device":
                    message = "Недоступен защищённый ключ установки Android.";
                    break;
                case "certificate":
                    message = "Не удалось подтвердить сертификат сервера выдачи.";
                    break;
                case "connection":
                default:
                    message = "Сервер выдачи недоступен. Проверьте сеть и повторите запрос.";
                    break;
            }
            return new Result(null, message);
        } finally {
            // Only the API Q and later path sets connection; the legacy path leaves it null.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Elapsed time uses elapsedRealtime, so wall-clock changes do not skew the "ms" value.
     */
    private static void log(Context context, String phase, String result, int status, long started) {
        DiagnosticLog.event(context, "ui_enrollment", "phase", phase, "result", result,
                "http_status", Integer.toString(status),
                "ms", Long.toString(SystemClock.elapsedRealtime() - started));
    }

    // Signs the endpoint with a device-bound HMAC key kept in the Android keystore.
    static synchronized String credential(String endpoint) throws Exception {
        // Synchronized so two callers cannot both find no key and generate two.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key == null) {
            // Generated lazily on first use, sign-only, and bound to this device's keystore.
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN).setKeySize(256).build());
            key = generator.generateKey();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // A 32-byte HMAC-SHA256 encodes to 43 URL-safe characters without padding.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(endpoint.getBytes(StandardCharsets.UTF_8)));
    }

    private static SSLContext tls(String trustPem) throws Exception {
        // The in-memory store holds only the bootstrap certificates, so the server must chain to
        // one of them.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null);
        int index = 0;
        for (Certificate issuer : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(trustPem.getBytes(StandardCharsets.US_ASCII)))) {
            // Expired or not-yet-valid anchors are skipped instead of failing the whole set.
            try {
                ((X509Certificate) issuer).checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException ignored) {
                continue;
            }
            // Valid anchors are stored as issuer-0, issuer-1, and so on.
            trust.setCertificateEntry("issuer-" + index++, issuer);
        }
        // Thrown as SSLException so the catch in obtain maps it to the certificate stage.
        if (index == 0) throw new SSLException("No valid enrollment trust anchor");
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.getTrustManagers(), null);
        return context;
    }

    // Accepts Retry-After as seconds or an HTTP date, capped at one day.
    private static long retryDelay(String value) {
        // A missing header yields 0, and no deadline is persisted.
        if (value == null) return 0;
        long maximum = TimeUnit.DAYS.toMillis(1);
        try {
            // E.g. "120" gives 120,000 ms, "-5" gives 0, and "999999" is capped at 86,400,000.
            long seconds = Long.parseLong(value.trim());
            return Math.min(maximum, TimeUnit.SECONDS.toMillis(Math.max(0, seconds)));
        } catch (NumberFormatException ignored) {
            try {
                // An HTTP date 90 s ahead gives about 90,000 ms; a past date gives 0.
                Instant date = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                return Math.max(0, Math.min(maximum, date.toEpochMilli() - System.currentTimeMillis()));
            } catch (RuntimeException ignoredAgain) {
                return 0;
            }
        }
    }

    private static String retryMessage(long milliseconds) {
        // Rounds up to whole seconds: 1 ms gives 1 s, 1,000 gives 1 s, and 1,001 gives 2 s.
        long seconds = (milliseconds + 999) / 1_000;
        return "Сервер временно ограничил выдачу. Повторите запрос через " + seconds + " с.";
    }

    /**
     * Static-only holder; no instances.
     */
    private ProfileEnrollment() {}
}
