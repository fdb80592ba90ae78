/*
 * Keeps a rolling 30-day journal of JSON events, with one SQLite file for each UTC day, named by
 * the day number since the epoch. Writes go through append, which first runs maintenance, at most
 * about once an hour. Maintenance imports leftover line files and crash reports, then drops whole
 * expired days and trims the boundary day. One writable connection is cached for the last day
 * written and is closed whenever another day is needed. Readers open short-lived read-only
 * connections. snapshot records each day's generation id and highest row id so that stream can
 * later replay exactly those rows.
 */
package world.toshibu.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JournalHistory implements AutoCloseable {
	static final long DAY_MS = 86_400_000L;
	static final long RETENTION_MS = 30L * DAY_MS;
	private static final long HOUR_MS = 3_600_000L;
	private static final String[] COLUMNS = new String[]{"raw"};
	private final File dir;
	/**
	 * Long.MIN_VALUE means no sweep has finished yet, so the first maintainIfDue call always
	 * sweeps.
	 */
	private long lastSweep = Long.MIN_VALUE;
	/**
	 * The only writable connection; activeDay names its segment and means nothing while active is
	 * null.
	 */
	private SQLiteDatabase active;
	private long activeDay;

	JournalHistory(File dir) {
		this.dir = dir;
	}

	/**
	 * floorDiv keeps times before the epoch on the earlier day, e.g. -1 ms gives day -1 rather
	 * than 0.
	 */
	private static long day(long ms) {
		return Math.floorDiv(ms, DAY_MS);
	}

	private File segment(long day) {
		return new File(dir, "day-" + day + ".db");
	}

	private Long[] days() throws IOException {
		// The pattern allows an optional minus sign and up to 12 digits, so every match parses
		// into a long; other files in the directory are ignored.
		String[] names = dir.list((ignored, name) -> name.matches("day--?[0-9]{1,12}\\.db"));
		if (names == null) throw new IOException("history unavailable");
		Long[] out = new Long[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = Long.parseLong(names[i].substring(4, names[i].length() - 3));
		Arrays.sort(out);
		return out;
	}

	private SQLiteDatabase writer(long day) {
		if (active != null && day == activeDay) return active;
		// Switching days closes the cached connection first, so at most one writable handle is
		// open at a time.
		close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(segment(day).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
			try (Cursor cursor = db.rawQuery("PRAGMA secure_delete=ON", null)) {
				cursor.moveToFirst();
			}
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, stamp INTEGER NOT NULL, raw TEXT NOT NULL, imported TEXT)");
				db.execSQL("CREATE INDEX IF NOT EXISTS by_time ON events(stamp)");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS by_source ON events(imported) WHERE imported IS NOT NULL");
				db.execSQL("CREATE TABLE IF NOT EXISTS generation (id INTEGER PRIMARY KEY, uuid TEXT NOT NULL)");
				// OR IGNORE keeps an existing row, so a segment's uuid is chosen once, when the
				// file is created; stream relies on this to tell a recreated day from the
				// original.
				db.execSQL("INSERT OR IGNORE INTO generation VALUES(1,?)", new Object[]{UUID.randomUUID().toString()});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (RuntimeException exception) {
			// A connection whose setup failed is closed and never cached in active.
			db.close();
			throw exception;
		}
		active = db;
		activeDay = day;
		return active;
	}

	private SQLiteDatabase reader(long day) {
		File file = segment(day);
		if (!file.isFile()) return null;
		try {
			return SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteCantOpenDatabaseException exception) {
			// A file that vanished between the check and the open, such as one removed by cleanup,
			// counts as absent; a file that is present but can't be opened still fails.
			if (file.exists()) throw exception;
			return null;
		}
	}

	@Override
	public void close() {
		if (active != null) {
			active.close();
			active = null;
		}
	}

	private static long stamp(JSONObject object) {
		// These two checks are the validity rule shared by append and migrate: a non-empty "event"
		// and an ISO-8601 "utc" instant that can be parsed.
		if (object.optString("event").isEmpty()) throw new IllegalArgumentException("missing event");
		return Instant.parse(object.optString("utc")).toEpochMilli();
	}

	private void insert(String raw, long stamp, String imported) {
		writer(day(stamp)).execSQL("INSERT OR IGNORE INTO events(stamp,raw,imported) VALUES(?,?,?)",
				new Object[]{stamp, raw, imported});
	}

	void append(JSONObject object, long now) throws IOException {
		maintainIfDue(now);
		long stamp = stamp(object);
		// Only stamps within the inclusive window from now minus 30 days to now are stored; future
		// or expired events are dropped without error.
		if (stamp >= now - RETENTION_MS && stamp <= now) insert(object.toString(), stamp, null);
	}

	void maintainIfDue(long now) throws IOException {
		// The sweep is skipped only on the same day, less than an hour after the last sweep, and
		// with no backward clock step. E.g. a sweep at 23:30 followed by a call at 00:10 the next
		// day is a new day and sweeps.
		if (lastSweep != Long.MIN_VALUE && now >= lastSweep && now - lastSweep < HOUR_MS && day(now) == day(lastSweep))
			return;
		maintain(now);
	}

	void maintain(long now) throws IOException {
		migrate(new File(dir, "previous.jsonl"), now);
		migrate(new File(dir, "current.jsonl"), now);
		migrate(new File(dir, "crash.tmp"), now);
		File crash = new File(dir, "crash.json");
		if (crash.exists()) {
			// The atomic rename claims the report under a unique name, so a crash.json written
			// afterwards waits for the next sweep.
			File claimed = new File(dir, "crash-" + UUID.randomUUID() + ".pending");
			Files.move(crash.toPath(), claimed.toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		File[] pending = dir.listFiles((ignored, name) -> name.startsWith("crash-") && (name.endsWith(".pending") || name.endsWith(".writing")));
		if (pending == null) throw new IOException("history unavailable");
		for (File file : pending)
			if (file.getName().endsWith(".pending") || file.lastModified() <= now - HOUR_MS) migrate(file, now);
		// Example: now at day 31 plus 5 hours gives oldestDay 1, so segment 0 is deleted and rows
		// in segment 1 stamped before day 1 plus 5 hours are removed.
		long oldestDay = day(now - RETENTION_MS);
		for (long day : days()) {
			if (day < oldestDay) {
				// The cached connection must be closed before its files are deleted.
				if (active != null && activeDay == day) close();
				if (!SQLiteDatabase.deleteDatabase(segment(day))) throw new IOException("history cleanup failed");
			} else if (day == oldestDay) {
				writer(day).delete("events", "stamp < ?", new String[]{Long.toString(now - RETENTION_MS)});
			}
		}
		// Recorded only after every step succeeded, so a failed sweep is retried on the next call.
		lastSweep = now;
	}

	private void migrate(File file, long now) throws IOException {
		if (!file.isFile()) return;
		// Counts every line, valid or not, so the imported key "file@modified:line" stays the same
		// if the file is read again, while a later file under the same name gets new keys.
		String source = file.getName() + "@" + file.lastModified() + ":";
		int line = 0;
		try (BufferedReader input = new BufferedReader(new InputStreamReader(
				Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
			String text;
			while ((text = input.readLine()) != null) {
				line++;
				long stamp;
				try {
					stamp = stamp(new JSONObject(text));
				} catch (JSONException | IllegalArgumentException | DateTimeParseException | ArithmeticException ignored) {
					// invalid historical lines are discarded before raw migration
					continue;
				}
				// The unique index on imported plus INSERT OR IGNORE make a rerun after an
				// interrupted import skip lines already copied.
				if (stamp >= now - RETENTION_MS && stamp <= now) insert(text, stamp, source + line);
			}
		}
		// Deleted only after the whole file was read; if an insert throws, the file stays for the
		// next sweep.
		Files.delete(file.toPath());
	}

	void recent(long now, int limit, LineSink sink) throws IOException {
		Long[] days = days();
		// Newest day first, so the limit is spent on the latest events.
		Arrays.sort(days, Comparator.reverseOrder());
		long oldest = now - RETENTION_MS;
		for (long day : days) {
			// Days are descending, so once the limit is spent or a day falls before the cutoff
			// day, no later entry can qualify.
			if (limit == 0 || day < day(oldest)) break;
			if (day > day(now)) continue;
			try (SQLiteDatabase db = reader(day)) {
				if (db == null) continue;
				try (Cursor cursor = db.query("events", COLUMNS, "stamp >= ? AND stamp <= ?",
						new String[]{Long.toString(oldest), Long.toString(now)}, null, null,
						"stamp DESC,id DESC", Integer.toString(limit))) {
					while (cursor.moveToNext()) {
						sink.accept(cursor.getString(0));
						limit--;
					}
				}
			}
		}
	}

	JSONObject snapshot(long asOf) throws IOException {
		try {
			JSONObject days = new JSONObject();
			for (long day : days()) {
				if (day < day(asOf - RETENTION_MS) || day > day(asOf)) continue;
				// reader may return null; try-with-resources skips closing a null resource.
				try (SQLiteDatabase db = reader(day)) {
					if (db == null) continue;
					try (Cursor cursor = db.rawQuery("SELECT uuid,(SELECT max(id) FROM events) FROM generation", null)) {
						// Days whose events table is empty get a null max(id) and are left out of
						// the snapshot.
						if (cursor.moveToFirst() && !cursor.isNull(1))
							days.put(Long.toString(day), new JSONArray().put(cursor.getString(0)).put(cursor.getLong(1)));
					}
				}
			}
			return new JSONObject().put("as_of", asOf).put("days", days);
		} catch (JSONException exception) {
			throw new IOException("invalid snapshot", exception);
		}
	}

	void visit(long asOf, LineSink sink) throws IOException {
		visitSnapshot(snapshot(asOf), asOf, sink);
	}

	void visitSnapshot(JSONObject snapshot, long asOf, LineSink sink) throws IOException {
		stream(snapshot, () -> asOf, sink);
	}

	void stream(JSONObject snapshot, LongSupplier clock, LineSink sink) throws IOException {
		try {
			long runStart = clock.getAsLong();
			JSONObject days = snapshot.getJSONObject("days");
			long oldest = runStart - RETENTION_MS;
			// The upper bound never passes the snapshot time, while the lower bound follows the
			// current run time.
			long newest = Math.min(runStart, snapshot.getLong("as_of"));
			for (long day : days()) {
				JSONArray marker = days.optJSONArray(Long.toString(day));
				if (marker == null || day < day(oldest) || day > day(newest)) continue;
				try (SQLiteDatabase db = reader(day)) {
					if (db == null) continue;
					try (Cursor cursor = db.query("events", new String[]{"raw", "stamp"},
							"stamp >= ? AND stamp <= ? AND id <= ? AND (SELECT uuid FROM generation) = ?",
							new String[]{Long.toString(oldest), Long.toString(newest), Long.toString(marker.getLong(1)), marker.getString(0)},
							null, null, "stamp,id")) {
						while (cursor.moveToNext()) {
							// The clock is read again for each row, so events that expire during a
							// long stream are skipped.
							long now = clock.getAsLong();
							long stamp = cursor.getLong(1);
							if (stamp >= now - RETENTION_MS && stamp <= now) sink.accept(cursor.getString(0));
						}
					}
				}
			}
		} catch (JSONException exception) {
			throw new IOException("invalid snapshot", exception);
		}
	}

	interface LineSink {
		/**
		 * May throw to stop reading; the exception propagates after the open cursor and database
		 * are closed.
		 */
		void accept(String rawJson) throws IOException;
	}
}
