/*
 * Runs a native helper executable as a child process and drives it through its standard input and
 * output plus a local server socket that the child connects back to. check and eligible are
 * one-shot calls: each writes input to the child's stdin, reads its result and caps its runtime
 * with a watchdog thread. probe and run share the child, wakeReady, offline and stopped fields
 * under the object lock. In them the child is started, its socket peer is accepted only when its
 * uid matches this app, and its socket-protect requests are served while filtered stdout lines go
 * to Status. close ends the child: it closes stdin once the tun descriptor has been handed over
 * and kills the child otherwise.
 */
package world.toshibu.android;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeBridge implements AutoCloseable {
	/**
	 * Used as the graceful-stop wait in close and as the runtime cap in eligible; run waits one
	 * second longer than this.
	 */
	private static final int SHUTDOWN_TIMEOUT_SECONDS = 3;
	/**
	 * stderr of every child is discarded, and check also discards stdout.
	 */
	private static final File DEV_NULL = new File("/dev/null");

	/**
	 * Receives filtered child output: candidate ids during probe, and state, ping, failure or
	 * session lines during run.
	 */
	interface Status {
		void report(String value);
	}

	/**
	 * Tags every event with one random session number from 1 to 999999999, so events from one
	 * bridge can be grouped.
	 */
	static final class Trace {
		final String session = Integer.toString(ThreadLocalRandom.current()
				.nextInt(1, 1000000000));
		final Context app;

		Trace(Context context) { app = context.getApplicationContext(); }

		/**
		 * values are name/value pairs, so event("vpn_bridge", "phase", "launch") logs session, the
		 * number, phase, launch.
		 */
		void event(String name, String... values) {
			String[] fields = new String[values.length + 2];
			fields[0] = "session";
			fields[1] = session;
			System.arraycopy(values, 0, fields, 2, values.length);
			DiagnosticLog.event(app, name, fields);
		}
	}

	private final VpnService service;
	private final Trace trace;
	private final Status status;
	/**
	 * Set under the lock when probe or run starts a child, and cleared only at the end of run.
	 */
	private Process child;
	/**
	 * True only between the tun handoff in run and its cleanup; it gates networkCommand writes and
	 * graceful stopping in close.
	 */
	private boolean wakeReady;
	/**
	 * Kept even before the handoff so run can put an offline line ahead of ready.
	 */
	private boolean offline;
	/**
	 * Once set it is never cleared here, so probe and run return without starting a child
	 * afterwards.
	 */
	private boolean stopped;
	/**
	 * volatile because protect threads read it; dispatch clears it when the child reports
	 * state=online.
	 */
	private volatile Network initialNetwork;

	NativeBridge(VpnService service, Trace trace, Status status) {
		this.service = service;
		this.trace = trace;
		this.status = status;
	}

	/**
	 * For probe and run the mode argument is the local socket name the child must connect to.
	 */
	static ProcessBuilder command(Context context, String mode) {
		File executable = new File(context.getApplicationInfo().nativeLibraryDir, "libtoshibu.so");
		return new ProcessBuilder(executable.getAbsolutePath(), mode)
				.directory(context.getNoBackupFilesDir())
				.redirectError(DEV_NULL);
	}

	/**
	 * On timeout the daemon thread sets expired and kills the process; callers interrupt it when
	 * done, which ends it without a kill.
	 */
	static Thread limitRuntime(Process process, int seconds, AtomicBoolean expired) {
		Thread enforcer = new Thread(() -> {
			try {
				boolean finished = process.waitFor(seconds, TimeUnit.SECONDS);
				if (!finished) {
					expired.set(true);
					process.destroyForcibly();
				}
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}, "toshibu-core-timeout");
		enforcer.setDaemon(true);
		enforcer.start();
		return enforcer;
	}

	/**
	 * Result tags go to the log: io by default, then timeout, rejected, ok or cancelled; closing
	 * stdin after the write marks the end of the config.
	 */
	static void check(Context context, ProfileStore.Profile profile) throws Exception {
		String result = "io";
		Process process = null;
		byte[] config = null;
		Thread enforcer = null;
		AtomicBoolean expired = new AtomicBoolean();
		long started = SystemClock.elapsedRealtime();
		DiagnosticLog.event(context, "vpn_check", "phase", "start");
		try {
			config = profile.launchConfig();
			process = command(context, "check").redirectOutput(DEV_NULL).start();
			enforcer = limitRuntime(process, 10, expired);
			try (OutputStream output = process.getOutputStream()) {
				output.write(config);
			}
			process.waitFor();
			// expired is checked before the exit code because a killed child also exits nonzero,
			// which would otherwise read as rejected.
			if (expired.get()) { result = "timeout"; throw new IOException("Ядро не ответило"); }
			if (process.exitValue() != 0) { result = "rejected"; throw new IOException("Ядро отклонило профиль"); }
			result = "ok";
		} catch (InterruptedException e) {
			result = "cancelled";
			throw e;
		} finally {
			if (enforcer != null) enforcer.interrupt();
			// Rechecked here because the watchdog can fire while another exception, such as a
			// failed write, is unwinding.
			if (expired.get()) result = "timeout";
			// Zeroes the launch config bytes whether or not the check succeeded.
			if (config != null) Arrays.fill(config, (byte) 0);
			String elapsed = Long.toString(SystemClock.elapsedRealtime() - started);
			// exitValue is read only for a finished process, since it throws while the child is
			// still alive.
			if (process != null && !process.isAlive()) {
				DiagnosticLog.event(context, "vpn_check", "phase", "exit",
						"result", result,
						"ms", elapsed,
						"exit_code", Integer.toString(process.exitValue()));
			} else {
				DiagnosticLog.event(context, "vpn_check", "phase", "exit",
						"result", result,
						"ms", elapsed);
				// Reached when an exception escaped with the child still running, or it never
				// started.
				if (process != null) process.destroyForcibly();
			}
		}
	}

	/**
	 * offline and wake only update the flag before the handoff; after it, every value is written
	 * to stdin as one ASCII line, and write errors are ignored.
	 */
	synchronized void networkCommand(String value) {
		if (stopped) return;
		if (value.equals("offline")) offline = true;
		if (value.equals("wake")) offline = false;
		if (!wakeReady) return;
		try {
			child.getOutputStream().write((value + "\n").getBytes(StandardCharsets.US_ASCII));
			child.getOutputStream().flush();
		} catch (IOException ignored) {}
	}

	@Override
	public void close() {
		synchronized (this) {
			if (stopped) return;
			stopped = true;
			Process process = child;
			if (process == null || !process.isAlive()) return;
			if (!wakeReady) {
				trace.event("vpn_bridge", "phase", "forced", "result", "cancelled");
				process.destroyForcibly();
				return;
			}
			trace.event("vpn_bridge", "phase", "graceful");
			Thread enforcement = new Thread(() -> {
				try {
					if (process.waitFor(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) return;
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
				trace.event("vpn_bridge", "phase", "forced", "result", "timeout");
				process.destroyForcibly();
			}, "toshibu-stop");
			enforcement.setDaemon(true);
			enforcement.start();
			try {
				process.getOutputStream().close();
			} catch (IOException ignored) {}
		}
	}

	/**
	 * Runs under the lock so it cannot race close; once close has begun, the process is left to
	 * close's watchdog.
	 */
	private synchronized void abortUnlessStopping(Process process) {
		if (!stopped && process.isAlive()) {
			trace.event("vpn_bridge", "phase", "forced", "result", "bridge");
			process.destroyForcibly();
		}
	}

	/**
	 * Sends {"rows":[{"id","name"}...]} and collects stdout lines that are keys of the map, so the
	 * child cannot add unknown ids. An empty map returns without starting a process, and a child
	 * killed by the watchdog exits nonzero, so the call throws.
	 */
	static Set<String> eligible(Context context, Map<String, String> keys) throws Exception {
		Set<String> found = new HashSet<>();
		if (keys.isEmpty()) return found;
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, String> row : keys.entrySet())
			rows.put(new JSONObject().put("id", row.getKey()).put("name", row.getValue()));
		Process process = command(context, "eligible").start();
		Thread enforcement = limitRuntime(process, SHUTDOWN_TIMEOUT_SECONDS, new AtomicBoolean());
		try {
			try (OutputStream input = process.getOutputStream()) {
				input.write(new JSONObject().put("rows", rows).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (BufferedReader output = new BufferedReader(new InputStreamReader(
					process.getInputStream(), StandardCharsets.US_ASCII))) {
				for (String line; (line = output.readLine()) != null;)
					if (keys.containsKey(line)) found.add(line);
			}
			if (process.waitFor() != 0)
				throw new IOException("Не удалось проверить список серверов.");
			return found;
		} finally {
			enforcement.interrupt();
			if (process.isAlive()) process.destroyForcibly();
		}
	}

	/**
	 * One JSON row with id, name and the profile's launch payload built with the given stream
	 * flag.
	 */
	private static JSONObject candidate(SubscriptionAccount.Launch launch, boolean stream)
			throws Exception {
		return new JSONObject().put("id", launch.id).put("name", launch.name)
				.put("launch", launch.profile.launch(stream));
	}

	void probe(Map<String, SubscriptionAccount.Launch> remaining, Network network, long deadline,
			SubscriptionAccount account, long preTunnelStart) throws Exception {
		// Any failed step still reaches close in the finally block, which sets stopped, so the
		// object cannot start another child afterwards.
		initialNetwork = network;
		String socketName = "probe." + UUID.randomUUID();
		// Streamed batches belong to the launch revision the candidates were prepared under.
		long revision = remaining.values().iterator().next().revision;
		JSONArray rows = new JSONArray();
		for (SubscriptionAccount.Launch launch : remaining.values())
			rows.put(candidate(launch, true));
		// Streaming is on when fewer candidates are passed than the account view lists, so the
		// keys thread can fetch more.
		boolean streaming = remaining.size() < account.view().servers.size();
		byte[] first = new JSONObject().put("deadline", deadline).put("rows", rows)
				.put("stream", streaming).toString().getBytes(StandardCharsets.UTF_8);
		Thread keys = null;
		try (LocalServerSocket server = new LocalServerSocket(socketName)) {
			Process process;
			synchronized (this) {
				// Checked under the lock so a concurrent close either sees this child or stops the
				// launch; a passed deadline also skips it.
				if (stopped || SystemClock.elapsedRealtime() >= deadline) return;
				process = command(service, socketName).start();
				child = process;
			}
			OutputStream controlOutput = process.getOutputStream();
			controlOutput.write(first);
			controlOutput.flush();
			if (streaming) {
				keys = new Thread(() -> {
					// Closing this stream when the thread ends, on an empty batch or any error,
					// tells the child no more candidates follow.
					try (OutputStream output = controlOutput) {
						while (!Thread.currentThread().isInterrupted()) {
							Map<String, SubscriptionAccount.Launch> batch =
									account.moreCandidates(revision,
											remaining.keySet(), deadline);
							if (batch.isEmpty()) break;
							JSONArray batchRows = new JSONArray();
							for (SubscriptionAccount.Launch launch : batch.values())
								batchRows.put(candidate(launch, true));
							// New candidates are added before being sent, so ids reported for them
							// pass the containsKey filter below.
							remaining.putAll(batch);
							output.write(batchRows.toString().getBytes(StandardCharsets.UTF_8));
							output.flush();
						}
					} catch (Exception ignored) {}
				}, "toshibu-probe-keys");
				keys.start();
			} else {
				controlOutput.close();
			}
			try (LocalSocket socket = acceptOwnProcess(server, process, deadline);
					BufferedReader events = new BufferedReader(new InputStreamReader(
							process.getInputStream(), StandardCharsets.US_ASCII))) {
				// Not joined; it ends when the socket closes or hits an error, then gives the
				// child 250 ms before killing it unless stopping.
				new Thread(() -> protectSockets(socket, process), "toshibu-probe-protect").start();
				String line;
				// readLine blocks, so the deadline is checked only when a line arrives or stdout
				// ends.
				while ((line = events.readLine()) != null &&
						SystemClock.elapsedRealtime() < deadline)
					if (remaining.containsKey(line)) status.report(line);
			}
		} finally {
			if (keys != null) keys.interrupt();
			close();
		}
	}

	void run(SubscriptionAccount.Launch launch, ParcelFileDescriptor tun, Network network)
			throws Exception {
		initialNetwork = network;
		String socketName = (launch.automatic ? "auto." : "toshibu.") + UUID.randomUUID();
		// Automatic launches send one candidate JSON line with streaming off; others send the
		// profile's own launch config.
		byte[] config = launch.automatic
				? (candidate(launch, false) + "\n").getBytes(StandardCharsets.UTF_8)
				: launch.profile.launchConfig();
		Process process = null;
		Thread reader = null;
		long started = SystemClock.elapsedRealtime();
		try (LocalServerSocket server = new LocalServerSocket(socketName)) {
			synchronized (this) {
				if (stopped) return;
				trace.event("vpn_bridge", "phase", "launch");
				process = command(service, socketName).start();
				child = process;
			}
			Process startedProcess = process;
			// Stdout is read on its own thread from the start, while the config is written and the
			// socket handshake runs.
			reader = new Thread(() -> readEvents(startedProcess), "toshibu-events");
			reader.start();
			OutputStream controlOutput = process.getOutputStream();
			controlOutput.write(config);
			controlOutput.flush();
			// Zeroed right after the write; the finally block zeroes it again for failures before
			// this point.
			Arrays.fill(config, (byte) 0);
			long deadline = SystemClock.elapsedRealtime() + 10_000;
			try (LocalSocket socket = acceptOwnProcess(server, process, deadline)) {
				trace.event("vpn_bridge", "phase", "authenticated");
				// Holding the lock keeps networkCommand and close from writing between ready and
				// the handoff, and from seeing wakeReady before the tun is sent.
				synchronized (this) {
					if (stopped) return;
					controlOutput.write((offline ? "offline\nready\n" : "ready\n")
							.getBytes(StandardCharsets.US_ASCII));
					controlOutput.flush();
					// The tun descriptor travels as ancillary data with the 'B' byte.
					socket.setFileDescriptorsForSend(new FileDescriptor[] {
							tun.getFileDescriptor()});
					try {
						socket.getOutputStream().write('B');
					} finally {
						// Cleared so later writes on this socket do not carry the tun descriptor
						// again.
						socket.setFileDescriptorsForSend(null);
					}
					wakeReady = true;
				}
				trace.event("vpn_bridge", "phase", "handoff",
						"ms", Long.toString(SystemClock.elapsedRealtime() - started));
				Thread protection = new Thread(() -> protectSockets(socket,
						startedProcess), "toshibu-protect");
				protection.start();
				try {
					// readEvents returns when the child's stdout closes, normally when the child
					// exits.
					reader.join();
				} finally {
					// Gives the child 250 ms to exit, then kills it unless close owns the
					// shutdown.
					if (!process.waitFor(250, TimeUnit.MILLISECONDS)) abortUnlessStopping(process);
					protection.join(2000);
				}
			}
		} finally {
			Arrays.fill(config, (byte) 0);
			if (process != null) {
				abortUnlessStopping(process);
				// Waits four seconds, one more than close's watchdog, so a graceful stop can be
				// forced before this reports failure.
				if (!process.waitFor(SHUTDOWN_TIMEOUT_SECONDS + 1L, TimeUnit.SECONDS))
					throw new IOException("Ядро не остановилось.");
				trace.event("vpn_bridge", "phase", "exit",
						"exit_code", Integer.toString(process.exitValue()),
						"ms", Long.toString(SystemClock.elapsedRealtime() - started));
				if (reader != null) reader.join(500);
			}
			// Stops networkCommand from writing to a finished child; stopped is not touched.
			synchronized (this) { wakeReady = false; child = null; }
		}
	}

	/**
	 * Lines longer than 384 characters are dropped whole: e.g. a 400-character line keeps 384,
	 * sets discard, and nothing is dispatched at its newline. A final line with no newline before
	 * EOF is never dispatched.
	 */
	private void readEvents(Process process) {
		try (BufferedReader events = new BufferedReader(new InputStreamReader(
				process.getInputStream(), StandardCharsets.US_ASCII))) {
			StringBuilder bytes = new StringBuilder();
			boolean discard = false;
			for (int value; (value = events.read()) != -1;) {
				if (value == '\n') {
					if (!discard) dispatch(bytes.toString());
					bytes.setLength(0);
					discard = false;
				} else if (bytes.length() < 384) {
					bytes.append((char) value);
				} else {
					discard = true;
				}
			}
		} catch (IOException ignored) {
			trace.event("vpn_bridge", "phase", "failed", "result", "io");
		}
	}

	/**
	 * diag lines look like "diag=vpn_ping ms=42": only listed names pass, at most nine key=value
	 * pairs, and one malformed pair drops the whole line; here fields has two entries, giving
	 * attributes [ms, 42].
	 */
	private void dispatch(String value) {
		if (value.startsWith("diag=")) {
			String[] fields = value.split(" ", -1);
			String name = fields[0].substring("diag=".length());
			if (!name.equals("vpn_carrier") && !name.equals("vpn_socket")
					&& !name.equals("vpn_recovery") && !name.equals("vpn_routing")
					&& !name.equals("vpn_traffic") && !name.equals("vpn_ping")
					&& !name.equals("vpn_network")) return;
			if (fields.length > 10) return;
			String[] attributes = new String[(fields.length - 1) * 2];
			for (int index = 1; index < fields.length; index++) {
				int divider = fields[index].indexOf('=');
				// A divider at index 0 or -1 means an empty or missing key; at the last index, an
				// empty value.
				if (divider <= 0 || divider == fields[index].length() - 1) return;
				attributes[index * 2 - 2] = fields[index].substring(0, divider);
				attributes[index * 2 - 1] = fields[index].substring(divider + 1);
			}
			trace.event(name, attributes);
			if (name.equals("vpn_recovery")) {
				// Only an exact http_status=429 or http_status=409 field matches; each is turned
				// into a status word.
				if (Arrays.asList(fields).contains("http_status=429"))
					status.report("session_limit");
				if (Arrays.asList(fields).contains("http_status=409"))
					status.report("session_conflict");
			}
			return;
		}
		// Error lines are only logged, never passed to Status.
		if (value.equals("error=profile") || value.equals("error=device") ||
				value.equals("error=bridge")) {
			trace.event("vpn_bridge", "phase", "failed",
					"result", value.substring("error=".length()));
		} else if (value.equals("try_next") || value.equals("state=dialing") ||
				value.equals("state=online") ||
				value.equals("state=backoff") || value.equals("state=blocked") ||
				value.equals("state=offline") || value.equals("transport=h2") ||
				value.equals("transport=h3") || value.equals("ping=unavailable") ||
				value.matches("ping=[0-9]{1,9}") ||
				value.matches("failure=(admission|certificate|ech|policy|timeout|dns|connection|path_unresponsive)")) {
			// After the tunnel is online, newly protected sockets are no longer bound to the
			// starting network.
			if (value.equals("state=online")) initialNetwork = null;
			status.report(value);
		}
	}

	/**
	 * Polls in slices of 1 to 250 ms so child death and the deadline are rechecked; e.g. 100 ms
	 * left gives a 100 ms poll, a passed deadline 1 ms. Peers with another uid, or whose
	 * credentials fail, are closed and waiting continues; failure logs timeout if the child lives,
	 * else bridge, and throws.
	 */
	private LocalSocket acceptOwnProcess(LocalServerSocket server, Process process, long deadline)
			throws Exception {
		StructPollfd ready = new StructPollfd();
		ready.fd = server.getFileDescriptor();
		ready.events = (short) OsConstants.POLLIN;
		while (process.isAlive() && SystemClock.elapsedRealtime() < deadline) {
			int limit = (int) Math.max(1, Math.min(250, deadline - SystemClock.elapsedRealtime()));
			if (Os.poll(new StructPollfd[] {ready}, limit) == 0) continue;
			LocalSocket peer = server.accept();
			try {
				if (peer.getPeerCredentials().getUid() == android.os.Process.myUid()) return peer;
			} catch (IOException ignored) {}
			peer.close();
		}
		trace.event("vpn_bridge", "phase", "failed", "result",
				process.isAlive() ? "timeout" : "bridge");
		throw new IOException("Не удалось связаться с ядром");
	}

	/**
	 * Each request is one byte with ancillary descriptors: P with exactly one descriptor gets Y or
	 * N back, end of stream returns quietly, and anything else logs a bridge failure and stops
	 * serving.
	 */
	private void protectSockets(LocalSocket control, Process process) {
		try {
			InputStream input = control.getInputStream();
			OutputStream output = control.getOutputStream();
			while (true) {
				int request = input.read();
				// The descriptors arrive with the byte just read, so they are fetched right after
				// it.
				FileDescriptor[] descriptors = control.getAncillaryFileDescriptors();
				boolean isProtected = false;
				try {
					if (request == -1) return;
					// 'P' asks to protect the one passed socket; the reply is 'Y' or 'N'.
					if (request == 'P' && descriptors != null && descriptors.length == 1) {
						try (ParcelFileDescriptor socket =
								ParcelFileDescriptor.dup(descriptors[0])) {
							// The duplicate shares the same socket as the received descriptor, so
							// protecting it is enough; it is closed by try-with-resources and the
							// received descriptors in the finally block.
							isProtected = service.protect(socket.getFd());
							Network network = initialNetwork;
							if (isProtected && network != null) {
								try {
									network.bindSocket(socket.getFileDescriptor());
								} catch (IOException ignored) {
									// A socket that cannot be bound to the starting network is
									// reported as unprotected.
									isProtected = false;
								}
							}
						}
					} else {
						trace.event("vpn_socket", "phase", "failed", "result", "bridge");
						return;
					}
					output.write(isProtected ? 'Y' : 'N');
				} finally {
					// Received descriptors are closed after every request, including rejected and
					// end-of-stream ones.
					if (descriptors != null) {
						for (FileDescriptor descriptor : descriptors) {
							try { Os.close(descriptor); } catch (Exception ignored) {}
						}
					}
				}
			}
		} catch (IOException | RuntimeException failure) {
			// A SecurityException is logged as policy, any other failure as io.
			trace.event("vpn_socket", "phase", "failed",
					"result", failure instanceof SecurityException ? "policy" : "io");
		} finally {
			try {
				// Losing the control channel ends the child: it gets 250 ms to exit before being
				// killed, unless close is already stopping it.
				if (!process.waitFor(250, TimeUnit.MILLISECONDS)) abortUnlessStopping(process);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
				abortUnlessStopping(process);
			}
		}
	}
}
