/*
 * Runs an enrollment request through a native helper process. The URL, trust PEM and identity go
 * to its stdin as one JSON object. Its stdout must hold exactly one status header line, followed
 * by a body of at most 1 MiB for status 200 only. Malformed output, a leftover byte, a retry delay
 * over one day or a nonzero exit all fail with an IOException, which is reported as a timeout if
 * the watchdog flag was set.
 */
package world.toshibu.android;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LegacyEnrollment {
	static final int CERTIFICATE = -2;
	static final int CONFIGURATION = -3;
	static final int INVALID_PROFILE = -4;
	static final int TIMEOUT = -6;
	private LegacyEnrollment() {}

	static final class Reply {
		final int status;
		final long retrySeconds;
		final byte[] body;
		Reply(int status, long retrySeconds, byte[] body) {
			this.status = status; this.retrySeconds = retrySeconds; this.body = body;
		}
	}

	static Reply fetch(Context context, String urlText, String trustPem, String identity) throws Exception {
		byte[] request = new JSONObject().put("url", urlText).put("trust_pem", trustPem)
				.put("identity", identity).toString().getBytes(StandardCharsets.UTF_8);
		Process process = NativeBridge.command(context, "--enroll").start();
		AtomicBoolean timedOut = new AtomicBoolean();
		Thread watchdog = NativeBridge.limitRuntime(process, 30, timedOut);
		try (InputStream output = new BufferedInputStream(process.getInputStream());
		     OutputStream input = process.getOutputStream()) {
			input.write(request);
			// Closing stdin marks the end of the request for the helper before the reply is read.
			input.close();
			StringBuilder header = new StringBuilder();
			for (;;) {
				int next = output.read();
				if (next == '\n') break;
				// The header must be ASCII and at most 32 characters before the newline; end of
				// stream before the newline is also rejected.
				if (next < 0 || next > 127 || header.length() >= 32)
					throw new IOException("Invalid enrollment header");
				header.append((char) next);
			}
			// Status is -1 to -6 or a three-digit code from 100 to 599, then a space and up to
			// five digits of retry seconds, e.g. "200 0" or "-6 30".
			if (!header.toString().matches("(-[1-6]|[1-5][0-9]{2}) [0-9]{1,5}"))
				throw new IOException("Invalid enrollment status");
			int separator = header.indexOf(" ");
			int status = Integer.parseInt(header.substring(0, separator));
			long retry = Long.parseLong(header.substring(separator + 1));
			byte[] body = status == 200 ? ProfileStore.bounded(output, 1024 * 1024) : null;
			// Extra bytes after the expected end, a retry above 86400 seconds, or a nonzero exit
			// code all reject the reply.
			if (output.read() != -1 || retry > 86_400 || process.waitFor() != 0)
				throw new IOException("Invalid enrollment response");
			return new Reply(status, retry, body);
		} catch (IOException exception) {
			// An I/O failure after the watchdog set timedOut is reported as a timeout rather than
			// a read error.
			if (timedOut.get()) throw new SocketTimeoutException("Enrollment timed out");
			throw exception;
		} finally {
			watchdog.interrupt();
			if (process.isAlive()) process.destroyForcibly();
			// The request bytes, which hold the identity and trust PEM, are zeroed whatever the
			// outcome.
			Arrays.fill(request, (byte) 0);
		}
	}
}
