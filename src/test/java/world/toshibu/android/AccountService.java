/*
 * Starts the Python account service from stubs/account on port 443 with the given balance, and
 * fails unless its first output line begins with "listening". After that, a daemon thread reads
 * each later line and stores those of the form "code <identity> <value>" in a concurrent map.
 * code() polls that map and removes the entry, command() writes a line to the process's stdin, and
 * close() kills the process and waits for it to end.
 */
package world.toshibu.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Runs the account stand-in from stubs/account for a test and collects the codes it prints. */
final class AccountService implements AutoCloseable {
    private final Process process;
    /**
     * Written by the reader thread and drained by code() on the test thread, so it must be a
     * concurrent map; a second code for the same identity replaces the first.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    AccountService(int balance) throws Exception {
        process = new ProcessBuilder("python3", "stubs/account/service.py", "--port", "443",
                "--balance", Integer.toString(balance)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        // Stderr is merged into stdout, so a startup error becomes the exception message; null
        // means the process ended before printing anything.
        if (first == null || !first.startsWith("listening")) throw new IllegalStateException(first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null;) {
                    String[] parts = line.split(" ");
                    // Any line with a different shape is skipped.
                    if (parts.length == 3 && parts[0].equals("code")) codes.put(parts[1], parts[2]);
                }
            } catch (Exception ignored) {}
        });
        // Daemon, so the blocked reader does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    String code(String identity) throws InterruptedException {
        // Checks up to 100 times at 50 ms intervals, about 5 seconds, and returns null if no code
        // came; remove makes each code usable only once.
        for (int i = 0; i < 100 && !codes.containsKey(identity); i++) Thread.sleep(50);
        return codes.remove(identity);
    }

    /** Takes the server catalog out ("catalog down") or brings it back ("catalog up"). */
    void command(String line) throws Exception {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the line can stay in the stream's buffer, and the process never sees
        // the command.
        process.getOutputStream().flush();
    }

    @Override public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
