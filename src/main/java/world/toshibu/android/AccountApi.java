/*
 * Performs HTTPS JSON calls against two base URLs: a site (account) API reached through site() and
 * subscriptionId(), and a subscription API reached through connect(). Both go through request(),
 * which checks the path, refuses URLs still under a Retry-After block, sends the call and turns
 * any non-success reply into a Failure built from errorCode() and retryDeadline().
 * subscriptionId() asks the site for a subscription link and parseSubscriptionLink() reduces it to
 * a canonical UUID, which connect() then places into subscription API paths. The retryAt map is
 * the only mutable state, shared by every request made through one instance.
 */
package world.toshibu.android;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AccountApi {
    /**
     * Paths starting with this prefix are subscription API calls: request() counts only HTTP 200
     * as success for them, and a failed GET on them gets strict 404 body checking in errorCode().
     */
    private static final String SUBSCRIPTIONS = "/subscriptions/toshibu-connect/subscriptions/";

    /**
     * Carries the HTTP status, an error code (empty when none was recognised) and a retry deadline
     * in epoch milliseconds (0 when there is none).
     */
    static class Failure extends IOException {
        final int status;
        final String code;
        final long retryAt;

        Failure(int status, String code, long retryAt) {
            super(message(status, code, retryAt));
            this.status = status;
            this.code = code;
            this.retryAt = retryAt;
        }

        /**
         * A future deadline takes priority over the code, then the code over the status; e.g.
         * retryAt 2500 ms ahead gives 2500 / 1000 + 1 = 3 seconds, so the wait is rounded up and
         * never shown as 0.
         */
        private static String message(int status, String code, long retryAt) {
            if (retryAt > System.currentTimeMillis()) {
                long seconds = (retryAt - System.currentTimeMillis()) / 1000L + 1L;
                return "Повторите запрос через " + seconds + " с.";
            }
            // A switch on a String throws on null, so code must not be null; request() passes ""
            // when nothing was found.
            switch (code) {
                case "issuer_revoked":
                    return "Сервер отозвал предыдущий ключ.";
                case "issuer_conflict":
                    return "Сервер не может выдать профиль. Обратитесь в поддержку.";
                case "issuer_unconfigured":
                case "issuance_key_unavailable":
                    return "Выдача профилей на этом сервере временно недоступна.";
                case "subscription_unavailable":
                    return "Доступ по подписке приостановлен.";
                case "server_not_found":
                    return "Сервер исчез из каталога. Выберите другой сервер.";
                default:
                    if (status == 400 || status == 422) {
                        return "Проверьте введённые данные.";
                    }
                    if (status == 401) {
                        return "Сервер отклонил данные входа. Проверьте код или войдите снова.";
                    }
                    if (status == 429) {
                        return "Слишком много запросов. Повторите позже.";
                    }
                    if (status == 502 || status == 503) {
                        return "Сервис временно недоступен. Повторите позже.";
                    }
                    if (status == 404) {
                        return "Запрошенный ресурс недоступен.";
                    }
                    return "Сервис отклонил запрос (HTTP " + status + ").";
            }
        }
    }

    private final Context context;
    private final String site;
    private final String subscription;
    /**
     * Maps a full ASCII request URI to the epoch millisecond time before which request() fails at
     * once without contacting the network; an entry whose time has passed no longer blocks.
     */
    private final Map<String, Long> retryAt = new ConcurrentHashMap<>();

    AccountApi(Context context, String site, String subscription) {
        this.context = context;
        this.site = site.replaceAll("/+$", "");
        this.subscription = subscription.replaceAll("/+$", "");
    }

    AccountApi(Context context) {
        this(context, BuildConfig.SITE_API, BuildConfig.SUBSCRIPTION_API);
    }

    String audience() {
        return site + "|" + subscription;
    }

    /**
     * request() appends paths straight onto the subscription base, so an empty base or one that
     * carries a query string is refused up front.
     */
    void checkConfiguration() throws IOException {
        if (subscription.isEmpty()) {
            throw new IOException("В этой сборке не задан адрес API подписки.");
        }
        if (secureUrl(subscription).getRawQuery() != null) {
            throw new IOException("Некорректный адрес API подписки.");
        }
    }

    /**
     * A null body means GET, otherwise POST. For /auth/me the reply must be exactly one JSON
     * object with nothing after it; an empty reply fails that check, while on other paths it
     * becomes an empty JSONObject.
     */
    JSONObject site(String path, JSONObject body, String token) throws Exception {
        byte[] data = request(site, path, body == null ? "GET" : "POST", body, token);
        if (path.equals("/auth/me")) {
            String raw = new String(data, StandardCharsets.UTF_8);
            if (!completeJson(raw, JsonToken.BEGIN_OBJECT)) {
                throw new IOException("Сервис вернул ответ в неверном формате.");
            }
        }
        return data.length == 0 ? new JSONObject() : new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    String subscriptionId(String token) throws Exception {
        JSONObject json = site("/vpn/subscription-link", null, token);
        Object raw = json.opt("subscription_url");
        // A missing, null or non-string subscription_url gives the same error as a malformed link.
        if (!(raw instanceof String)) throw invalidLink();
        return parseSubscriptionLink((String) raw);
    }

    /**
     * The id comes either from a path of the form /subscriptions/<id>.txt or from a single
     * subscriptionUrl query parameter, never both. A second such parameter, or one without "=", is
     * rejected. The result must be canonical UUID text in any letter case, and a UUID whose bits
     * are all zero is rejected.
     */
    static String parseSubscriptionLink(String value) throws IOException {
        URI uri = secureUrl(value);
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        String id = null;
        if (path.startsWith("/subscriptions/") && path.endsWith(".txt")) {
            id = path.substring("/subscriptions/".length(), path.length() - 4);
        }
        if (query != null) {
            // The -1 limit keeps empty trailing parts, so "a=1&" still yields an empty final part
            // to inspect.
            for (String part : query.split("&", -1)) {
                int split = part.indexOf('=');
                String name = split < 0 ? part : part.substring(0, split);
                // Parameter names are compared after URL-decoding, so a percent-encoded spelling
                // of subscriptionUrl is matched as well.
                if (!"subscriptionUrl".equals(URLDecoder.decode(name, "UTF-8"))) continue;
                if (id != null || split < 0) throw invalidLink();
                id = URLDecoder.decode(part.substring(split + 1), "UTF-8");
            }
        }
        if (id != null) {
            try {
                UUID parsed = UUID.fromString(id);
                String normalized = parsed.toString();
                // UUID.fromString accepts short groups such as "1-2-3-4-5", whose normalised form
                // differs from the input, so this comparison keeps only full canonical text and
                // returns it lower-cased.
                if (normalized.equalsIgnoreCase(id)
                        && (parsed.getMostSignificantBits() != 0L || parsed.getLeastSignificantBits() != 0L)) {
                    return normalized;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw invalidLink();
    }

    private static IOException invalidLink() {
        return new IOException("Кабинет вернул некорректную ссылку подписки.");
    }

    /**
     * With no node it GETs the server list for the subscription id; with a node it POSTs an empty
     * body to that node's profile path. The raw response bytes are returned unparsed.
     */
    byte[] connect(String id, String node) throws Exception {
        if (subscription.isEmpty()) {
            throw new IOException("В этой сборке не задан адрес API подписки.");
        }
        String path = SUBSCRIPTIONS + id + "/servers" + (node == null ? "" : "/" + node + "/profile");
        // One retry for transient issuer states and connection failures.
        for (int attempt = 0; ; attempt++) {
            try {
                return request(subscription, path, node == null ? "GET" : "POST", null, null);
            } catch (Failure e) {
                // Only the first attempt is retried, and only on a 503 with one of the two
                // transient codes whose deadline is at most 2 s away. The sleep lasts until 1 ms
                // past the deadline, and at least 750 ms, so the retry is not stopped by
                // request()'s own retryAt block; e.g. a deadline 1200 ms ahead sleeps 1201 ms, and
                // no deadline sleeps 750 ms.
                boolean retry = attempt == 0 && e.status == 503
                        && (e.code.equals("issuer_unavailable") || e.code.equals("revocation_pending"))
                        && e.retryAt <= System.currentTimeMillis() + 2_000L;
                if (!retry) throw e;
                Thread.sleep(Math.max(750L, e.retryAt - System.currentTimeMillis() + 1L));
            } catch (SocketTimeoutException | ConnectException e) {
                if (attempt > 0) throw e;
                Thread.sleep(750L);
            }
        }
    }

    /**
     * Accepts only https with a host, with no user info and no fragment; a query is allowed here.
     * Every parse error ends in the same IOException.
     */
    static URI secureUrl(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null) return uri;
        } catch (Exception ignored) {
        }
        throw new IOException("Сервис вернул некорректный HTTPS-адрес.");
    }

    /**
     * Reads Retry-After either as delta seconds or as an RFC 1123 date. Zero, negative or
     * unparseable values give 0. maxSeconds caps the sum at Long.MAX_VALUE instead of overflowing;
     * e.g. "30" at now = 1000 gives 31000.
     */
    static long retryDeadline(String value, long now) {
        if (value == null) return 0L;
        try {
            long seconds = Long.parseLong(value.trim());
            long maxSeconds = (Long.MAX_VALUE - now) / 1_000L;
            if (seconds <= 0L) return 0L;
            return seconds > maxSeconds ? Long.MAX_VALUE : now + seconds * 1_000L;
        } catch (NumberFormatException ignored) {
        }
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * The cast holds because request() only opens URIs that secureUrl() accepted with the https
     * scheme.
     */
    HttpsURLConnection open(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }

    // Reads the error code from a JSON error body; for auth and subscription 404 responses
    // the body must be empty or recognisable, otherwise the response is rejected.
    private static String errorCode(HttpsURLConnection connection,
                                    int status,
                                    boolean subscription,
                                    boolean sitePath) throws IOException {
        // Parameters after ";" are dropped and the type is lower-cased, so "Application/JSON;
        // charset=utf-8" is treated as JSON.
        String type = connection.getHeaderField("Content-Type");
        if (type == null) type = "";
        else type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        boolean json = type.equals("application/json")
                || type.startsWith("application/") && type.endsWith("+json");
        // Strict checking applies to 401 and 403 on any path, and to 404 only when the caller
        // flags a subscription GET.
        boolean strict = status == 401 || status == 403 || status == 404 && subscription;
        byte[] response;
        try (InputStream stream = connection.getErrorStream()) {
            // The error body is read up to 16 KiB; if that read fails, strict statuses rethrow and
            // the others carry on with no code.
            response = stream == null ? new byte[0] : ProfileStore.bounded(stream, 16 * 1024);
        } catch (IOException e) {
            if (strict) throw e;
            return "";
        }
        JSONObject jsonBody = null;
        if (json && response.length > 0) {
            String raw = new String(response, StandardCharsets.UTF_8);
            if (completeJson(raw, JsonToken.BEGIN_OBJECT)) {
                try {
                    jsonBody = new JSONObject(raw);
                } catch (JSONException ignored) {
                }
            }
        }
        String found = jsonBody == null ? "" : jsonBody.optString("error");
        // Only 1 to 60 lowercase letters or underscores are kept as a code, so anything else
        // leaves the code empty.
        String code = found.matches("[a-z_]{1,60}") ? found : "";
        // Empty means no body bytes, a declared length of zero or unknown (-1), and either no
        // content type or a JSON one.
        boolean empty = response.length == 0 && connection.getContentLengthLong() <= 0L
                && (type.isEmpty() || json);
        if (!strict) return code;
        // subscription_unavailable counts as a known reply only on subscription API paths.
        boolean specific = code.equals("subscription_unavailable") && !sitePath;
        if (status == 401 || status == 403) {
            specific |= jsonBody != null
                    && jsonBody.opt("detail") instanceof String
                    && !((String) jsonBody.opt("detail")).trim().isEmpty();
            if (!sitePath) {
                // On subscription API paths a problem-details body whose status matches the HTTP
                // status and that has a string title is also accepted.
                specific |= jsonBody != null
                        && jsonBody.optInt("status") == status
                        && jsonBody.opt("title") instanceof String;
            }
        }
        if (!empty && !specific) {
            throw new IOException("Сервис вернул ответ в неверном формате.");
        }
        return code;
    }

    private byte[] request(String base,
                           String path,
                           String method,
                           JSONObject body,
                           String accessToken) throws Exception {
        // Rejects relative, protocol-relative, query, fragment and dot-segment paths, so the final
        // URL cannot leave the base or carry extra parameters.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("?")
                || path.contains("#") || path.contains("..")) {
            throw new IOException("Некорректный путь API.");
        }
        URI uri = secureUrl(base + path);
        String key = uri.toASCIIString();
        long blockedUntil = retryAt.getOrDefault(key, 0L);
        if (blockedUntil > System.currentTimeMillis()) {
            // A URL still blocked fails as a 429 carrying the stored deadline, so Failure's
            // message shows the remaining seconds.
            throw new Failure(429, "", blockedUntil);
        }
        HttpsURLConnection connection = null;
        try {
            connection = open(uri.toURL());
            // Redirects are not followed, so any 3xx falls through as a non-success status and
            // becomes a Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (method.equals("POST")) {
                byte[] bytes = body == null ? new byte[0]
                        : body.toString().getBytes(StandardCharsets.UTF_8);
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                }
                connection.setDoOutput(true);
                // A POST with no body sends zero bytes and no Content-Type header.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Subscription paths and the subscription link call accept only 200; every other path
            // accepts any 2xx.
            boolean success = path.startsWith(SUBSCRIPTIONS) || path.equals("/vpn/subscription-link")
                    ? status == 200
                    : status >= 200 && status < 300;
            if (!success) {
                boolean subscription = path.startsWith(SUBSCRIPTIONS);
                String code = errorCode(
                        connection, status, subscription && method.equals("GET"), !subscription);
                long after = retryDeadline(connection.getHeaderField("Retry-After"),
                        System.currentTimeMillis());
                // Only a deadline still in the future is stored; the Failure still carries the
                // value, which is 0 when no usable header was sent.
                if (after > System.currentTimeMillis()) retryAt.put(key, after);
                throw new Failure(status, code, after);
            }
            // The && binds tighter than ||: any 204 returns empty, and /auth/logout returns empty
            // only when it declares a zero Content-Length.
            if (status == 204 || path.equals("/auth/logout")
                    && connection.getContentLengthLong() == 0L) {
                return new byte[0];
            }
            String type = connection.getContentType();
            // Unlike the error path, success bodies must be exactly application/json; "+json"
            // types are refused.
            boolean json = type != null
                    && "application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT));
            if (!json) throw new IOException("Сервис вернул ответ в неверном формате.");
            try (InputStream stream = connection.getInputStream()) {
                return ProfileStore.bounded(stream, 1024 * 1024);
            }
        } catch (IOException e) {
            // Failures and the two fixed format and size messages pass through unchanged. Every
            // other I/O error is logged with its classified result, or "io" when it cannot be
            // classified.
            boolean known = e instanceof Failure
                    || "Сервис вернул ответ в неверном формате.".equals(e.getMessage())
                    || ProfileStore.TOO_LARGE.equals(e.getMessage());
            if (known) throw e;
            SubscriptionAccount.NetworkProblem problem = SubscriptionAccount.NetworkProblem.from(e);
            DiagnosticLog.event(context, "account_https", "phase", "failed",
                    "result", problem == null ? "io" : problem.result);
            // Only a plain IOException with no classification is wrapped in a generic HTTPS
            // message, with the cause kept; subclasses are rethrown as they are.
            if (problem == null && e.getClass() == IOException.class) {
                throw new IOException("Сбой передачи данных по HTTPS.", e);
            }
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns true only when the first token matches the expected one and the document ends right
     * after that value; e.g. an object followed by "x" gives false, and empty or malformed input
     * gives false.
     */
    static boolean completeJson(String value, JsonToken expected) {
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            if (reader.peek() != expected) return false;
            reader.skipValue();
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException e) {
            return false;
        }
    }
}
