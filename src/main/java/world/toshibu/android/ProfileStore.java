/*
 * Keeps the VPN profiles and the account's secrets in the app's no-backup directory, one
 * AtomicFile per record: the imported (or enrolled) profile under PROFILE, managed profiles under
 * their binding ids, and the account record. inspect parses a client profile file, save completes
 * it with the user's certificate, address and DNS, lets the core check it and stores it. A profile
 * file is one JSON object: origin (exit host:port), optional address (numeric IP:port of the first
 * hop), transport (h2, h3 or h3-h2), ech, token, trust ("system" or "pem"), optional certificate
 * (PEM) and optional dns (list of numeric addresses).
 */
package world.toshibu.android;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own, since every record lives in a file. Imported wraps the validated text
 * that inspect produced. save and managedProfile turn an Imported into a Profile: save adds the
 * user's input and asks the core to check it, while managedProfile needs an issued file that is
 * already complete. The read, write and remove helpers work on files named after records in
 * getNoBackupFilesDir, so the system's automatic backup leaves them out.
 */
final class ProfileStore {
    /**
     * Names the file of the one imported or issued profile; managed profiles sit in the same
     * directory under their binding ids, so a binding id equal to this name would share its file.
     */
    private static final String PROFILE = "profile.v1";
    /**
     * One MiB cap that read hands to bounded; a file of 1048577 bytes or more fails with
     * TOO_LARGE, which Failure.from reports as READ.
     */
    private static final int LIMIT = 1024 * 1024;
    /**
     * Comma-separated text that defaultDns returns when the file gives no dns; it goes through
     * dnsList like typed input.
     */
    private static final String DEFAULT_DNS = "1.1.1.1, 1.0.0.1";

    private ProfileStore() {}

    /**
     * Each stage pairs a stable code with the message shown to the user; Invalid carries one of
     * them.
     */
    enum Failure {
        READ("read", "Не удалось прочитать выбранный файл."),
        PARSE("parse", "Файл не похож на клиентский профиль Toshibu."),
        CERTIFICATE("certificate", "Сертификат выхода не подходит. Выберите PEM-файл из комплекта."),
        DNS("dns", "Укажите DNS-серверы числовыми адресами через запятую."),
        ADDRESS("address", "Укажите числовой IP и порт, например 192.0.2.1:443."),
        CORE_CHECK("core_check", "VPN-ядро отклонило профиль."),
        KEYSTORE("keystore", "Недоступно защищённое хранилище ключей Android."),
        STORAGE("storage", "Не удалось сохранить профиль на устройстве.");

        final String code, feedback;

        Failure(String code, String feedback) { this.code = code; this.feedback = feedback; }

        /**
         * Classifies a failure by its own stage or its type; null when neither tells and no
         * fallback is given.
         */
        static Failure from(Exception failure, Failure fallback) {
            // The order matters: Invalid is an IOException and is checked first, and
            // CertificateException extends GeneralSecurityException, so moving it below would turn
            // certificate failures into KEYSTORE.
            if (failure instanceof Invalid) return ((Invalid) failure).failure;
            if (failure instanceof JSONException) return PARSE;
            if (failure instanceof CertificateException) return CERTIFICATE;
            if (failure instanceof GeneralSecurityException) return KEYSTORE;
            // bounded throws a plain IOException, so an oversized file is recognised only by its
            // message being exactly TOO_LARGE.
            if (failure instanceof FileNotFoundException || failure instanceof SecurityException
                    || TOO_LARGE.equals(failure.getMessage())) return READ;
            return fallback;
        }
    }

    /**
     * bounded throws this message and Failure.from compares it with equals, so both must use this
     * constant.
     */
    static final String TOO_LARGE = "Файл слишком большой";

    /**
     * Extends IOException so it can leave read, writeSecret and other IOException-only methods;
     * its message is the stage's feedback text.
     */
    static final class Invalid extends IOException {
        final Failure failure;

        Invalid(Failure failure) {
            super(failure.feedback);
            this.failure = failure;
        }
    }

    /**
     * A parsed profile file that may still lack its dial address or its certificate.
     */
    static final class Imported {
        /**
         * Mutable: inspect has already written the transport and ech defaults into it, and
         * managedProfile adds dns to this same object, while save works on a copy.
         */
        final JSONObject document;

        Imported(JSONObject document) { this.document = document; }

        String defaultDns() {
            JSONArray dns = document.optJSONArray("dns");
            return dns == null || dns.length() == 0 ? DEFAULT_DNS : String.join(", ", strings(dns));
        }

        boolean needsDialAddress() {
            return !document.has("address") && !isNumericHost(document.optString("origin"));
        }

        /**
         * Only "pem" trust can ask for a certificate; "system" trust never does, whether or not
         * one is embedded.
         */
        boolean needsCertificate() {
            return "pem".equals(document.optString("trust")) && !hasEmbeddedCertificate();
        }

        boolean hasEmbeddedCertificate() { return document.has("certificate"); }
    }

    /**
     * A profile that has every field the core needs; it keeps the JSON so launchConfig and launch
     * send exactly what was stored.
     */
    static final class Profile {
        final String origin, dialAddress, transport;
        final boolean requireEch;
        final List<String> dnsServers;
        private final JSONObject document;

        /**
         * getString, getBoolean and getJSONArray throw JSONException on a missing key, so dns must
         * be present before construction; complete turns that into PARSE.
         */
        Profile(JSONObject document) throws Exception {
            this.document = document;
            origin = document.getString("origin");
            dialAddress = document.has("address") ? document.getString("address") : null;
            transport = document.getString("transport");
            requireEch = document.getBoolean("ech");
            // Read-only because TunnelService reads this list directly when it adds DNS servers to
            // the tun.
            dnsServers = Collections.unmodifiableList(strings(document.getJSONArray("dns")));
        }

        /**
         * The whole profile as the core reads it; a fresh array each call, so callers may zero it.
         */
        byte[] launchConfig() {
            return document.toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Re-parses the text to get a separate copy, so adding "stream" never reaches the stored
         * document.
         */
        JSONObject launch(boolean stream) throws JSONException {
            return new JSONObject(document.toString()).put("stream", stream);
        }

        /**
         * Compares every field that changes the connection, plus the embedded certificate, but not
         * the token. String.valueOf makes two missing addresses compare equal as "null".
         */
        boolean sameConnection(Profile other) {
            return other != null && origin.equals(other.origin)
                    && String.valueOf(dialAddress).equals(String.valueOf(other.dialAddress))
                    && transport.equals(other.transport) && requireEch == other.requireEch
                    && dnsServers.equals(other.dnsServers)
                    && document.optString("certificate").equals(other.document.optString("certificate"));
        }

        /**
         * Lowercase hex of the SHA-256 of the UTF-8 token, always 64 characters; %02x prints a
         * negative byte such as -1 as "ff".
         */
        String tokenDigest() {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256")
                        .digest(document.optString("token").getBytes(StandardCharsets.UTF_8)))
                    hex.append(String.format("%02x", value));
                return hex.toString();
            } catch (GeneralSecurityException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Returns null when no file exists; a file with broken JSON or a missing field throws.
     */
    static Profile load(Context context) throws Exception {
        JSONObject stored = readSecret(context, PROFILE);
        return stored == null ? null : new Profile(stored);
    }

    /**
     * A null pem keeps any embedded certificate and a null dialAddress keeps the file's address,
     * but dns is always replaced: a null or blank dns string fails with DNS because dnsList needs
     * 1 to 4 entries.
     */
    static void save(Context context, Imported imported, byte[] pem, String dialAddress, String dns)
            throws Exception {
        // Works on a copy so a failed save leaves the Imported as it was and the user can correct
        // input and retry.
        JSONObject document = new JSONObject(imported.document.toString());
        if (pem != null) document.put("certificate", certificate(pem));
        if (dialAddress != null) {
            if (!isValidDialAddress(dialAddress)) throw new Invalid(Failure.ADDRESS);
            document.put("address", dialAddress);
        }
        document.put("dns", new JSONArray(dnsList(dns)));
        // Runs before the core check, so a missing field is reported as PARSE and not as a core
        // rejection.
        Profile profile = complete(document);
        try {
            // Only an IOException from the check becomes CORE_CHECK. Nothing is written until the
            // check passes, so a rejected profile never replaces the stored one.
            NativeBridge.check(context, profile);
        } catch (IOException rejected) {
            throw new Invalid(Failure.CORE_CHECK);
        }
        writeSecret(context, PROFILE, document);
    }

    static void remove(Context context) throws IOException {
        removeSecret(context, PROFILE);
    }

    static byte[] read(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for a provider that gives no stream, and that is
            // reported as READ.
            if (input == null) throw new Invalid(Failure.READ);
            return bounded(input, LIMIT);
        }
    }

    /**
     * Parses and validates without storing. It fills in the defaults transport "h3-h2" and ech
     * false, checks the optional fields, and leaves the address, certificate and dns to be added
     * later.
     */
    static Imported inspect(byte[] data) throws Exception {
        JSONObject document;
        try {
            String text = new String(data, StandardCharsets.UTF_8);
            // Rejected as PARSE unless AccountApi.completeJson accepts the text as an object,
            // before org.json parses it.
            if (!AccountApi.completeJson(text, android.util.JsonToken.BEGIN_OBJECT))
                throw new Invalid(Failure.PARSE);
            document = new JSONObject(text);
            String origin = document.getString("origin");
            String transport = document.optString("transport", "h3-h2");
            // origin must be letters, digits, dots or hyphens, then a colon and 1 to 5 digits, so
            // "h:99999" still passes here. The token must be 1 to 16384 printable ASCII characters
            // with no space (0x21 to 0x7E), and trust defaults to "system". A missing origin or
            // token throws JSONException, which becomes PARSE.
            if (!origin.matches("[A-Za-z0-9.-]+:[0-9]{1,5}") || !transport.matches("h2|h3|h3-h2")
                    || !document.getString("token").matches("[!-~]{1,16384}")
                    || !document.optString("trust", "system").matches("system|pem"))
                throw new Invalid(Failure.PARSE);
            // Writes the defaults back so Profile's getString("transport") and getBoolean("ech")
            // later succeed; a missing ech becomes false.
            document.put("transport", transport).put("ech", document.optBoolean("ech"));
        } catch (JSONException malformed) {
            throw new Invalid(Failure.PARSE);
        }
        // A bad optional field gets its own failure code here. A missing field is left for save or
        // managedProfile to fill.
        if (document.has("address") && !isValidDialAddress(document.getString("address")))
            throw new Invalid(Failure.ADDRESS);
        // Parsed only to reject bad PEM; the stored text is not rewritten.
        if (document.has("certificate"))
            certificate(document.getString("certificate").getBytes(StandardCharsets.US_ASCII));
        // Joined with commas and passed through dnsList only to check that there are 1 to 4
        // numeric entries; the array itself is kept as it is.
        if (document.has("dns")) dnsList(String.join(",", strings(document.getJSONArray("dns"))));
        return new Imported(document);
    }

    /**
     * A numeric IPv4 or bracketed IPv6 address with a port from 1 to 65535.
     */
    static boolean isValidDialAddress(String value) {
        if (value == null) return false;
        // Splits at the last colon, so the colons inside a bracketed host stay in the host; an
        // unbracketed host that still has a colon is refused below.
        int colon = value.lastIndexOf(':');
        if (colon <= 0) return false;
        String host = value.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        else if (host.contains(":")) return false;
        try {
            int port = Integer.parseInt(value.substring(colon + 1));
            return port > 0 && port < 65536 && isNumericHost(host + ":0");
        } catch (NumberFormatException notPort) {
            return false;
        }
    }

    static JSONObject readSecret(Context context, String name) throws Exception {
        File file = secretFile(context, name);
        // A missing record is null, not an error. Callers such as load and loadManaged rely on
        // this to tell "none saved" apart from a broken file.
        if (!file.exists()) return null;
        return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    }

    static void writeSecret(Context context, String name, JSONObject value) throws IOException {
        AtomicFile file = new AtomicFile(secretFile(context, name));
        // startWrite sits outside the try, so an IOException there reaches the caller unchanged
        // and not as STORAGE.
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite replaces the old file only once the whole text is written. failWrite
            // below throws away the partial file, so a failed write keeps the previous record.
            file.finishWrite(output);
        } catch (IOException failure) {
            file.failWrite(output);
            throw new Invalid(Failure.STORAGE);
        }
    }

    static void removeSecret(Context context, String name) {
        // AtomicFile.delete removes the file and its backup; a record that does not exist is
        // simply not there afterwards.
        new AtomicFile(secretFile(context, name)).delete();
    }

    /**
     * Older managed keys were named managed.<subscription>.<server>; they gain the user id.
     */
    static void migrateManagedNames(Context context, long user, String subscription) {
        String old = "managed." + subscription + ".";
        File[] files = context.getNoBackupFilesDir().listFiles((dir, name) -> name.startsWith(old));
        if (files != null) for (File file : files) {
            file.renameTo(new File(file.getParentFile(),
                    "managed." + user + "." + file.getName().substring("managed.".length())));
        }
    }

    /**
     * Same as load, but the binding id itself is the file name.
     */
    static Profile loadManaged(Context context, String bindingId) throws Exception {
        JSONObject stored = readSecret(context, bindingId);
        return stored == null ? null : new Profile(stored);
    }

    /**
     * Stores the document unchanged; it is expected to come from managedProfile or loadManaged and
     * so already be complete.
     */
    static void saveManaged(Context context, String bindingId, Profile profile) throws Exception {
        writeSecret(context, bindingId, profile.document);
    }

    /**
     * An issued profile must be complete: nothing is left for the user to add.
     */
    static Profile managedProfile(Context context, byte[] issued) throws Exception {
        Imported parsed = inspect(issued);
        if (parsed.needsDialAddress()) throw new Invalid(Failure.ADDRESS);
        if (parsed.needsCertificate()) throw new Invalid(Failure.CERTIFICATE);
        // Always rewrites dns through dnsList, so the stored array holds split, checked entries,
        // either from the file or the default.
        parsed.document.put("dns", new JSONArray(dnsList(parsed.defaultDns())));
        return complete(parsed.document);
    }

    /**
     * Synchronized on the class, so concurrent calls of this method cannot both write. An existing
     * profile wins, and the issued bytes are then not even parsed.
     */
    static synchronized Profile saveIssuedIfMissing(Context context, byte[] issued) throws Exception {
        Profile stored = load(context);
        if (stored != null) return stored;
        Profile profile = managedProfile(context, issued);
        writeSecret(context, PROFILE, profile.document);
        return profile;
    }

    static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            // Checked before each write, so at most limit bytes are held. Exactly 1048576 bytes
            // pass (128 reads of 8192), and one more byte fails.
            if (output.size() + count > limit) throw new IOException(TOO_LARGE);
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Turns a missing or wrongly typed key into PARSE, so callers see a Failure and not a raw
     * JSONException.
     */
    private static Profile complete(JSONObject document) throws Exception {
        try {
            return new Profile(document);
        } catch (JSONException incomplete) {
            throw new Invalid(Failure.PARSE);
        }
    }

    /**
     * The text must hold at least one X.509 certificate. An empty result or unreadable text
     * becomes CERTIFICATE, and the trimmed ASCII text is what gets stored.
     */
    private static String certificate(byte[] pem) throws Invalid {
        try {
            if (CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem)).isEmpty())
                throw new Invalid(Failure.CERTIFICATE);
        } catch (CertificateException unreadable) {
            throw new Invalid(Failure.CERTIFICATE);
        }
        return new String(pem, StandardCharsets.US_ASCII).trim();
    }

    private static List<String> dnsList(String value) throws Invalid {
        List<String> servers = new ArrayList<>();
        for (String server : (value == null ? "" : value).split("[,\\s]+")) {
            if (server.isEmpty()) continue;
            if (!isNumericHost(server.contains(":") ? "[" + server + "]:0" : server + ":0"))
                throw new Invalid(Failure.DNS);
            servers.add(server);
        }
        // Null or blank input, or more than four servers, is refused.
        if (servers.isEmpty() || servers.size() > 4) throw new Invalid(Failure.DNS);
        return servers;
    }

    /**
     * host:port (port unchecked) whose host is a literal IPv4 or bracketed IPv6 address; no
     * name is ever looked up.
     */
    private static boolean isNumericHost(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        if (colon <= 0) return false;
        String host = hostAndPort.substring(0, colon);
        // Dotted IPv4 with each octet from 0 to 255, checked by pattern and not by a lookup.
        if (host.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])"))
            return true;
        // The bracketed text may only hold hex digits, colons and dots before InetAddress parses
        // it. UnknownHostException is an IOException, so unparsable text returns false.
        if (!host.matches("\\[[0-9A-Fa-f:.]+\\]")) return false;
        try {
            return InetAddress.getByName(host.substring(1, host.length() - 1)) != null;
        } catch (IOException notAddress) {
            return false;
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        // optString gives text for every element, so a number such as 5 becomes "5".
        for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    private static File secretFile(Context context, String name) {
        // Every record sits flat in getNoBackupFilesDir, which the system's automatic backup
        // skips.
        return new File(context.getNoBackupFilesDir(), name);
    }
}
