/*
 * Checks that JournalHistory keeps events in a directory and reads them back after a new instance
 * opens that same directory. The first test writes events 31 days apart and reopens the journal.
 * Once a newer day is appended, it expects the oldest day to be gone and two day-N.db files to
 * remain. The second test rewrites a single line file, current.jsonl, between two maintain calls
 * and expects both versions to be imported. In both tests, recent hands entries to the consumer
 * newest first.
 */
package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The diagnostic journal: kept across restarts for 30 days, older days dropped. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    @Test
    public void journalKeepsThirtyDaysAcrossRestartsAndDropsOlderDays() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("journal").toFile();
        long start = java.time.Instant.parse("2026-01-01T12:00:00Z").toEpochMilli();
        // later falls on day 31 after start, so by later the event at start lies outside the 30
        // days kept, while the one at later minus a day (day 30) does not.
        long later = start + 31 * JournalHistory.DAY_MS;
        try (JournalHistory journal = new JournalHistory(dir)) {
            journal.append(event("ui_open", start), start);
            journal.append(event("ui_help", later - JournalHistory.DAY_MS), later - JournalHistory.DAY_MS);
        }
        java.util.List<String> kept = new java.util.ArrayList<>();
        try (JournalHistory restarted = new JournalHistory(dir)) {
            restarted.recent(later - JournalHistory.DAY_MS, 60, kept::add);
            // Read at day 30, both events are still within 30 days and survive the restart.
            assertEquals(2, kept.size());
            restarted.append(event("ui_diagnostics", later), later);
            kept.clear();
            restarted.recent(later, 60, kept::add);
        }
        assertEquals(2, kept.size());
        assertTrue(kept.toString(), kept.get(1).contains("ui_help"));
        // Two day files remain, matching days 30 and 31; the one holding day 0 is gone.
        assertEquals(2, dir.list((d, name) -> name.matches("day-\\d+\\.db")).length);
    }

    @Test
    public void aLaterLineFileUnderTheSameNameIsImportedToo() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("journal").toFile();
        java.io.File lines = new java.io.File(dir, "current.jsonl");
        long start = java.time.Instant.parse("2026-01-01T08:00:00Z").toEpochMilli();
        long later = start + 2 * 3_600_000L;
        java.util.List<String> kept = new java.util.ArrayList<>();
        try (JournalHistory journal = new JournalHistory(dir)) {
            java.nio.file.Files.writeString(lines.toPath(), event("ui_open", start) + "\n");
            // Setting the modification time to each write's moment gives the second file a later
            // time under the same name.
            lines.setLastModified(start);
            journal.maintain(start);
            java.nio.file.Files.writeString(lines.toPath(), event("ui_help", later) + "\n");
            lines.setLastModified(later);
            journal.maintain(later);
            journal.recent(later, 60, kept::add);
        }
        assertEquals(2, kept.size());
        assertTrue(kept.toString(), kept.get(0).contains("ui_help"));
    }

    private static org.json.JSONObject event(String name, long at) throws Exception {
        return new org.json.JSONObject().put("utc", java.time.Instant.ofEpochMilli(at).toString())
                .put("event", name);
    }
}
