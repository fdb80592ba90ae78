/*
 * Records diagnostic events as JSON rows and turns them into shareable reports that expire. Every
 * event name, field name and field value must come from a fixed word list. Callers of event hand a
 * row to one writer thread through a bounded pool of permits. That thread appends the row to the
 * shared journal history and prunes old exports. Preview, export and resolve run on the same
 * thread through ordered, so they see events in the order they were submitted. An export writes a
 * small manifest file, made of a magic line followed by a header and a row snapshot. Resolution
 * checks that file's size, prefix, age and count before writeReport streams the live rows after
 * the header.
 */
package world.toshibu.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an allowlisted diagnostic journal in no-backup storage and produces
 * expiring, user-shareable exports of it.
 */
public final class DiagnosticLog {
    /**
     * Equals 24 h, or 86,400,000 ms. Both export files and a report's as_of snapshot expire once
     * they are this old.
     */
    static final long EXPORT_AGE_MS = 24L * 60 * 60 * 1000;
    /**
     * Prints an ISO-8601 instant with exactly three fractional digits and a trailing Z. preview
     * later rewrites the T and the Z for display.
     */
    private static final DateTimeFormatter UTC = new DateTimeFormatterBuilder()
            .appendInstant(3).toFormatter();
    /**
     * history, periodic and lastExportPrune are read and written only by tasks on this single
     * thread, which is why they have no locking.
     */
    private static final ScheduledExecutorService WRITER =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Caps the number of queued event tasks at 512. When no permit is free, the event is counted
     * in DROPPED instead of being queued.
     */
    private static final Semaphore PENDING = new Semaphore(512);
    /**
     * Counts events lost to a full queue or to a failed write. The next event task writes this
     * total as an events_dropped row and resets it to zero.
     */
    private static final AtomicInteger DROPPED = new AtomicInteger();
    /**
     * Must begin every export file. manifest rejects any file without this prefix.
     */
    private static final String MAGIC =
            "TOSHIBU-DIAGNOSTIC-SNAPSHOT-1\n";
    /**
     * 16 KiB, or 16,384 bytes. Larger files are not parsed, so prune deletes them.
     */
    private static final int MANIFEST_LIMIT = 16 * 1024;
    private static final int PREVIEW_LINES = 60;
    /**
     * export prunes down to MAX_EXPORTS - 1 before adding its new file, so at most three valid
     * exports remain.
     */
    static final int MAX_EXPORTS = 3;
    /**
     * Long.MIN_VALUE means exports have not yet been pruned in this process.
     */
    private static long lastExportPrune = Long.MIN_VALUE;
    private static final Set<String> EVENTS = words(
            "ui_open ui_help ui_diagnostics ui_export ui_consent ui_command ui_notifications " +
            "ui_import ui_profile ui_enrollment vpn_service vpn_profile vpn_tun vpn_network " +
            "vpn_bridge vpn_socket vpn_recovery vpn_carrier vpn_traffic vpn_routing vpn_check " +
            "vpn_ping vpn_selection account_https");
    private static final Set<String> PHASES = words(
            "created start foreground denied duplicate stop revoked destroyed loaded invalid " +
            "established failed retained closed available lost wake observing launch authenticated " +
            "handoff ready graceful forced exit dialing online backoff blocked offline check_path " +
            "check begin admitted fallback summary opened requested approved cancelled reused " +
            "selected reviewed saved removed missing finished");
    private static final Set<String> RESULTS = words(
            "ok error timeout rejected cancelled connection certificate ech admission policy dns " +
            "tls bridge device profile protect eof refused unreachable reset io closed mtu quic_version " +
            "quic_reset quic_negotiation unavailable healthy unsupported unresponsive path_unresponsive");
    /**
     * Keys in this set take only decimal digits and are stored as long numbers rather than
     * strings.
     */
    private static final Set<String> COUNTS = words(
            "session attempt ms mtu dns_count candidates tun_read_packets tun_read_bytes " +
            "tun_write_packets tun_write_bytes exit_code wait_ms http_status direct_tcp direct_udp " +
            "direct_dns vpn_dns vpn_packets");
    private static final Set<String> STAGES = words(
            "read parse certificate dns address core_check keystore storage");
    private static final Set<String> TRANSPORTS = words("h2 h3 h3-h2");
    private static final Set<String> FAMILIES = words("ipv4 ipv6 dual");
    private static final Set<String> LINKS = words("wifi cellular ethernet other");
    private static final Set<String> PROTOCOLS = words("tcp udp icmp");
    private static final Set<String> KINDS = words(
            "profile pem embedded external system connect disconnect view share");
    /**
     * Accepted only for has_ech and validated, and stored as JSON booleans.
     */
    private static final Set<String> FLAGS = words("true false");

    /**
     * Created lazily by history() and shared by every writer-thread task.
     */
    private static JournalHistory history;
    /**
     * Ensures the hourly cleanup is scheduled only once per process.
     */
    private static boolean periodic;

    private DiagnosticLog() {
    }

    /** Splits a space-separated allowlist into an immutable set. */
    private static Set<String> words(String values) {
        // Splits on single spaces. The lists here never hold empty words, and addField rejects
        // empty values anyway.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values.split(" "))));
    }

    /** Records an allowlisted event without throwing into product paths. */
    public static void event(Context context, String event, String... fields) {
        // Unknown or overlong names return before a permit is taken, so they are neither queued
        // nor counted as dropped.
        if (event == null || event.length() > 32 || !EVENTS.contains(event)) return;
        // tryAcquire never blocks the caller. A full queue only increments DROPPED.
        if (!PENDING.tryAcquire()) {
            DROPPED.incrementAndGet();
            return;
        }
        // The queued task captures only the application context, so a short-lived caller context
        // is not held while the task waits.
        Context ownerContext = context.getApplicationContext();
        // Copies the fields now and keeps at most 32 entries, or 16 key/value pairs, so later
        // changes to the caller's array do not reach the task.
        String[] eventFields = fields == null
                ? new String[0] : Arrays.copyOf(fields, Math.min(32, fields.length));
        // The time is taken on the caller's thread, so the row shows when the event happened
        // rather than when it was written.
        Instant timestamp = Instant.now();
        WRITER.execute(() -> {
            try {
                JournalHistory journal = history(ownerContext);
                long nowMillis = System.currentTimeMillis();
                // The events_dropped row uses the current event's timestamp and is appended just
                // before that event.
                int dropped = DROPPED.getAndSet(0);
                if (dropped > 0) {
                    journal.append(record(timestamp, "events_dropped")
                            .put("count", dropped), nowMillis);
                }
                JSONObject entry = record(timestamp, event);
                // Fields are read in pairs, and an unpaired last key is ignored. For example, with
                // five fields the pairs are (0,1) and (2,3), and field 4 is skipped.
                for (int index = 0; index + 1 < eventFields.length; index += 2) {
                    addField(entry, eventFields[index], eventFields[index + 1]);
                }
                // Runs after every field has been added, so the order of phase and trace in the
                // arguments does not matter. A trace survives only on vpn_carrier rows whose phase
                // is admitted.
                if (!"admitted".equals(entry.optString("phase"))) {
                    entry.remove("trace");
                }
                journal.append(entry, nowMillis);
                long lastPrune = lastExportPrune;
                // Prunes on the first event, after the clock has moved backwards, or once
                // 3,600,000 ms have passed since the last prune.
                if (lastPrune == Long.MIN_VALUE || nowMillis < lastPrune
                        || nowMillis - lastPrune >= TimeUnit.HOURS.toMillis(1)) {
                    pruneExports(ownerContext, nowMillis);
                }
            } catch (Exception ignored) {
                // Any failure while appending or pruning is counted as one dropped event.
                DROPPED.incrementAndGet();
            } finally {
                // Returns the permit whether the task succeeded or threw, so the 512 permits do
                // not leak.
                PENDING.release();
            }
        });
    }

    private static void addField(JSONObject entry, String key, String value) throws JSONException {
        // Drops any null value, any empty value, and any key or value longer than 32 characters.
        // Keys in no list reach the default branch and are dropped there.
        if (key == null || value == null || key.length() > 32
                || value.isEmpty() || value.length() > 32) return;
        if ("trace".equals(key)) {
            // Accepts a trace only as exactly 24 lowercase hex characters, and only on vpn_carrier
            // rows.
            if ("vpn_carrier".equals(entry.optString("event")) && value.matches("[a-f0-9]{24}")) {
                entry.put(key, value);
            }
            return;
        }
        if (COUNTS.contains(key)) {
            // Accepts at most 19 ASCII digits and no sign. A 19-digit value above Long.MAX_VALUE
            // makes parseLong throw, and the field is dropped.
            if (value.length() > 19) return;
            for (int index = 0; index < value.length(); index++) {
                if (value.charAt(index) < '0' || value.charAt(index) > '9') return;
            }
            try {
                long count = Long.parseLong(value);
                // Keeps http_status only within 100 to 599. For example, "404" is stored and "99"
                // is dropped.
                if ("http_status".equals(key) && (count < 100 || count > 599)) return;
                entry.put(key, count);
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        Set<String> exact;
        switch (key) {
            case "phase":
                exact = PHASES;
                break;
            case "result":
                exact = RESULTS;
                break;
            case "stage":
                exact = STAGES;
                break;
            case "transport":
                exact = TRANSPORTS;
                break;
            case "family":
                exact = FAMILIES;
                break;
            case "link":
                exact = LINKS;
                break;
            case "protocol":
                exact = PROTOCOLS;
                break;
            case "kind":
                exact = KINDS;
                break;
            case "has_ech":
            case "validated":
                if (FLAGS.contains(value)) entry.put(key, Boolean.parseBoolean(value));
                return;
            default:
                return;
        }
        // The value must match a word in the key's list exactly, or the field is dropped.
        if (exact.contains(value)) entry.put(key, value);
    }

    private static JSONObject record(Instant timestamp, String event) throws JSONException {
        // Every row begins with the utc and event keys.
        return new JSONObject()
                .put("utc", UTC.format(timestamp))
                .put("event", event);
    }

    private static File directory(File parent, String name) throws IOException {
        File directory = new File(parent, name);
        // isDirectory is checked again after a failed mkdir, so a directory created by another
        // thread in the meantime still counts as success. mkdir creates only the last level, so
        // parent must already exist.
        if (!directory.isDirectory() && !directory.mkdir() && !directory.isDirectory()) {
            throw new IOException("directory unavailable");
        }
        return directory;
    }

    private static File journalDir(Context context) throws IOException {
        // The directory is placed under the no-backup files directory, which Android excludes from
        // automatic backup.
        return directory(context.getNoBackupFilesDir(), "diagnostics");
    }

    /** Persists and promotes one allowlisted crash frame for future startup. */
    static void captureCrash(Context context, Throwable crash) throws Exception {
        // Runs on the calling thread, not on the writer, and never touches the journal history.
        JSONObject record = record(Instant.now(), "app_crash");
        String type = crash.getClass().getName();
        // Keeps the exception class name only under the java., android. or world.toshibu.android.
        // packages, with 1 to 96 further allowed characters. Any other name is recorded as
        // Throwable.
        record.put("type", type.matches(
                "(?:java|android|world\\.toshibu\\.android)\\.[a-zA-Z0-9.$_]{1,96}")
                ? type : "Throwable");
        StackTraceElement[] frames = crash.getStackTrace();
        // Scans at most the first 64 frames. It records the first frame whose class is in this
        // app's package, loads, and declares a method with that frame's method name. Constructor
        // and static-initializer frames also qualify.
        for (int index = 0; index < Math.min(frames.length, 64); index++) {
            StackTraceElement frame = frames[index];
            boolean owned = frame.getClassName().startsWith("world.toshibu.android.");
            if (!owned || frame.getClassName().length() > 120
                    || frame.getMethodName().length() > 96) continue;
            try {
                // Passing false loads the class without running its static initializer.
                Class<?> owner = Class.forName(frame.getClassName(), false,
                        DiagnosticLog.class.getClassLoader());
                boolean method = "<init>".equals(frame.getMethodName())
                        || "<clinit>".equals(frame.getMethodName());
                for (Method candidate : owner.getDeclaredMethods()) {
                    if (candidate.getName().equals(frame.getMethodName())) {
                        method = true;
                        break;
                    }
                }
                if (!method) continue;
            } catch (ReflectiveOperationException | LinkageError invalid) {
                continue;
            }
            record.put("class", frame.getClassName())
                    .put("method", frame.getMethodName());
            // Frames with an unknown or native location report a line number of 0 or less, so no
            // line is recorded for them.
            if (frame.getLineNumber() > 0) record.put("line", frame.getLineNumber());
            break;
        }
        File directory = journalDir(context);
        String token = "crash-" + UUID.randomUUID();
        File temporary = new File(directory, token + ".writing");
        // The row is written to a .writing file first and atomically renamed, so a .pending file
        // only ever appears fully written. The UUID keeps crash files from colliding.
        Files.write(temporary.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), new File(directory, token + ".pending").toPath(),
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static JournalHistory history(Context context) throws IOException {
        if (history == null) history = new JournalHistory(journalDir(context));
        return history;
    }

    /** Runs cleanup and starts hourly maintenance off the caller thread. */
    static void recoverCrash(Context context) {
        // Queues cleanup on the writer thread. The first call also schedules cleanup to repeat
        // every hour, starting one hour later.
        Context ownerContext = context.getApplicationContext();
        WRITER.execute(() -> {
            cleanup(ownerContext);
            if (!periodic) {
                periodic = true;
                WRITER.scheduleWithFixedDelay(() -> cleanup(ownerContext),
                        1, 1, TimeUnit.HOURS);
            }
        });
    }

    private static void cleanup(Context context) {
        long nowMillis = System.currentTimeMillis();
        // The two try blocks are independent, so a failure in history maintenance does not stop
        // export cleanup.
        try {
            history(context).maintain(nowMillis);
        } catch (Exception ignored) {
        }
        try {
            // Removes a temporary file left behind by an export that was interrupted.
            Files.deleteIfExists(new File(exports(context), "preparing.tmp").toPath());
            pruneExports(context, nowMillis);
        } catch (Exception ignored) {
        }
    }

    static File exports(Context context) throws IOException {
        return directory(journalDir(context), "exports");
    }

    private static String buildText(String value) {
        // null becomes "". Other values are cut to 64 characters, and each control character
        // becomes a space.
        if (value == null) return "";
        return value.substring(0, Math.min(64, value.length()))
                .replaceAll("[\\p{Cntrl}]", " ");
    }

    private static JSONObject header(Context context, long asOf) throws Exception {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // Builds the report's first line. It adds a schema number and the app and device build
        // details to a row whose utc is the snapshot time.
        return record(Instant.ofEpochMilli(asOf), "report")
                .put("schema", 1)
                .put("version", buildText(packageInfo.versionName))
                .put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
                .put("api", Build.VERSION.SDK_INT)
                .put("android", buildText(Build.VERSION.RELEASE))
                .put("manufacturer", buildText(Build.MANUFACTURER))
                .put("model", buildText(Build.MODEL))
                .put("abi", Build.SUPPORTED_ABIS.length == 0
                        ? "" : buildText(Build.SUPPORTED_ABIS[0]));
    }

    /** Runs the action on the journal writer thread and waits for its result. */
    private static <T> T ordered(Callable<T> action) throws IOException {
        // Blocks until the writer runs the action, so it sees every event queued before it. It
        // must not be called from a WRITER task, because the single thread would wait on itself.
        try {
            return WRITER.submit(action).get();
        } catch (InterruptedException error) {
            // Restores the interrupt flag before turning the wait into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", error);
        } catch (ExecutionException error) {
            throw new IOException("journal unavailable",
                    error.getCause());
        }
    }

    static String preview(Context context) throws IOException {
        return ordered(() -> {
            long nowMillis = System.currentTimeMillis();
            JournalHistory journal = history(context);
            // Brings the journal up to date before reading the newest PREVIEW_LINES rows.
            journal.maintainIfDue(nowMillis);
            StringBuilder lines = new StringBuilder();
            journal.recent(nowMillis, PREVIEW_LINES, line -> {
                try {
                    JSONObject record = new JSONObject(line);
                    // Rows are separated by a blank line. Each row shows its time, for example
                    // "…T10:00:00.000Z" becomes "… 10:00:00.000 UTC", then the event name followed
                    // by key=value pairs.
                    if (lines.length() > 0) lines.append("\n\n");
                lines.append(record.getString("utc").replace('T', ' ')
                        .replace("Z", " UTC"))
                            .append("\n").append(record.getString("event"));
                    Iterator<String> fields = record.keys();
                    while (fields.hasNext()) {
                        String field = fields.next();
                        if (!field.equals("utc") && !field.equals("event")) {
                            lines.append("  ").append(field).append('=')
                                    .append(record.get(field));
                        }
                    }
                } catch (JSONException ignored) {
                }
            });
            return lines.toString();
        });
    }

    static Uri export(Context context) throws IOException {
        return export(context, System.currentTimeMillis());
    }

    static Uri export(Context context, long asOf) throws IOException {
        return ordered(() -> {
            JournalHistory history = history(context);
            // The manifest stores the header and a snapshot taken at asOf. writeReport later
            // requires an as_of number inside the rows object.
            history.maintainIfDue(asOf);
            File directory = exports(context);
            // All exports share this fixed temporary name. They cannot collide because this body
            // runs only on the writer thread.
            File temporary = new File(directory, "preparing.tmp");
            String name = "toshibu-" + UUID.randomUUID() + ".jsonl";
            File file = new File(directory, name);
            JSONObject manifest = new JSONObject().put("header", header(context, asOf))
                    .put("rows", history.snapshot(asOf));
            try {
                Files.write(temporary.toPath(), (MAGIC + manifest)
                        .getBytes(StandardCharsets.UTF_8));
                // Sets the file time to asOf, so expiry counts from the snapshot time rather than
                // from the write.
                Files.setLastModifiedTime(temporary.toPath(), FileTime.fromMillis(asOf));
                // Prunes down to two files before the rename, so the new file makes at most three.
                prune(directory, MAX_EXPORTS - 1, System.currentTimeMillis());
                // The atomic move means a valid export name never points at a partial file.
                // preparing.tmp does not match validName, so prune ignores it.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // Removes the temporary file if the write or the move failed. After a successful
                // move this does nothing.
                Files.deleteIfExists(temporary.toPath());
            }
            return DiagnosticProvider.uri(context, name);
        });
    }

    private static JSONObject manifest(File file) throws IOException {
        // Returns null for a missing entry, a directory, a file over 16 KiB, a missing magic
        // prefix or bad JSON. A read failure propagates as an IOException.
        if (!file.isFile() || file.length() > MANIFEST_LIMIT) return null;
        String contents = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!contents.startsWith(MAGIC)) return null;
        try {
            return new JSONObject(contents.substring(MAGIC.length()));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /** Verifies one validated export name without reading its streamed body. */
    static JSONObject resolve(Context context, String name) throws IOException {
        // Expects a name already checked with validName. It prunes at full capacity first, so an
        // expired, invalid or excess file is deleted before it is looked up.
        return ordered(() -> {
            long nowMillis = System.currentTimeMillis();
            history(context).maintainIfDue(nowMillis);
            File directory = exports(context);
            prune(directory, MAX_EXPORTS, nowMillis);
            File file = new File(directory, name);
            JSONObject report = manifest(file);
            if (report == null || expired(file, nowMillis)) {
                throw new IOException("report unavailable");
            }
            return report;
        });
    }

    /** Streams the verified live snapshot and remaining rows as text. */
    static void writeReport(Context context, JSONObject report, OutputStream output)
            throws IOException {
        // Runs on the caller's thread and opens its own JournalHistory instead of the shared one.
        // It does not close output, which the caller owns.
        BufferedWriter text = new BufferedWriter(new OutputStreamWriter(
                output, StandardCharsets.UTF_8));
        try {
            JSONObject rows = report.getJSONObject("rows");
            long age = System.currentTimeMillis() - rows.getLong("as_of");
            // The snapshot must be between 0 and 24 h old. For example, as_of 1,000 and now
            // 86,401,000 give an age of 86,400,000, which is rejected. A negative age from a clock
            // moving backwards is rejected too.
            if (age < 0 || age >= EXPORT_AGE_MS) {
                throw new IOException("expired snapshot");
            }
            // The header JSON is the first line, followed by one line for each streamed row.
            text.write(report.getJSONObject("header").toString());
            text.write('\n');
            try (JournalHistory journal = new JournalHistory(journalDir(context))) {
                journal.stream(rows, System::currentTimeMillis, line -> {
                    text.write(line);
                    text.write('\n');
                });
            }
            text.flush();
        } catch (JSONException invalid) {
            throw new IOException("report unavailable", invalid);
        }
    }

    private static void pruneExports(Context context, long nowMillis) throws IOException {
        prune(exports(context), MAX_EXPORTS, nowMillis);
        // Records the time of this prune for the hourly check in event.
        lastExportPrune = nowMillis;
    }

    private static void prune(File directory, int capacity, long nowMillis) throws IOException {
        // Only names that pass validName are considered, so preparing.tmp and unrelated files are
        // left alone. A null listing means the directory could not be read.
        File[] reports = directory.listFiles((ignored, name) -> DiagnosticProvider.validName(name));
        if (reports == null) throw new IOException("exports unavailable");
        // Files are ordered newest first. The first capacity files that are unexpired and have a
        // valid manifest are kept, and the rest are deleted. For example, with capacity 3 and A
        // valid, B expired, C, D and E valid, it keeps A, C and D and deletes B and E.
        Arrays.sort(reports, Comparator.comparingLong(File::lastModified).reversed());
        int retained = capacity;
        for (File report : reports) {
            if (!expired(report, nowMillis) && manifest(report) != null && retained != 0) {
                retained--;
            } else {
                Files.deleteIfExists(report.toPath());
            }
        }
    }

    static boolean expired(File file, long nowMillis) {
        long modified = file.lastModified();
        // lastModified returns 0 for a missing or unreadable file, which counts as expired. So do
        // a time in the future and an age of 24 h or more.
        return modified <= 0 || modified > nowMillis || nowMillis - modified >= EXPORT_AGE_MS;
    }
}
