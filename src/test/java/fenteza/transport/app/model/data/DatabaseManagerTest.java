/*
 * Checks DatabaseManager against a fresh database in each test. setUp drops the singleton so that
 * getInstance runs onCreate again, and the helpers read the versions, one line's description and
 * the LINES row count straight from SQLite.
 */
package fenteza.transport.app.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import fenteza.transport.app.RunUpdater;
import fenteza.transport.app.model.UVersions;

/** DatabaseManager as EsavlUpdater calls it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        RunUpdater.resetDatabase();
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private Map<String, Long> versions() {
        // Keyed by description; UV_DESCR is the primary key, so no entry is lost to a duplicate.
        Map<String, Long> versions = new HashMap<String, Long>();
        for (UVersions version : db.getUVersions()) {
            versions.put(version.getDescr(), version.getLASTUPDATE());
        }
        return versions;
    }

    private String lineDescr(int code) {
        // stringForQuery throws SQLiteDoneException when no row matches, so a missing line fails
        // the test rather than returning null.
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT LINE_DESCR FROM LINES WHERE LINE_CODE = ?", new String[]{String.valueOf(code)});
    }

    private long lines() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "LINES");
    }

    @Test
    public void newDatabaseHasNineVersionsAtZeroAndUpdateStoresOrAdds() {
        Map<String, Long> versions = versions();
        // Exactly the nine seeded rows, each checked below to be at 0.
        assertEquals(9, versions.size());
        for (String descr : new String[]{"LINES", "STOPS", "ROUTES", "ROUTE STOPS", "MASTERLINES",
                "MASTERLINES_DETAIL", "SCHED_CATS", "SCHED_SERIES", "SCHED_ENTRIES"}) {
            assertEquals(descr, Long.valueOf(0), versions.get(descr));
        }

        UVersions lines = new UVersions();
        lines.setDescr("LINES");
        lines.setLASTUPDATE(1765800000L);
        // Replaces the existing LINES row in place.
        db.updateUVersions(lines);
        UVersions lineCats = new UVersions();
        lineCats.setDescr("SCHED_LINE_CATS");
        lineCats.setLASTUPDATE(1111111111);
        // A description with no seeded row is added, taking the count from 9 to 10.
        db.updateUVersions(lineCats);
        // Closing makes the next read reopen the database, so the checks below see what was
        // stored.
        db.close();

        versions = versions();
        assertEquals(10, versions.size());
        assertEquals(Long.valueOf(1765800000L), versions.get("LINES"));
        assertEquals(Long.valueOf(1111111111), versions.get("SCHED_LINE_CATS"));
        // Only the written rows changed, and STOPS keeps its seeded 0.
        assertEquals(Long.valueOf(0), versions.get("STOPS"));
    }

    @Test
    public void insertOrUpdateReplacesRowsWithTheSameKey() {
        // LINE_ID is a TEXT column, so the leading zero of 040 is kept.
        assertTrue(db.insertOrUpdateLines("[{\"LINE_CODE\":1,\"LINE_ID\":\"040\",\"LINE_DESCR\":\"Harbour\"},"
                + "{\"LINE_CODE\":2,\"LINE_ID\":\"550\",\"LINE_DESCR\":\"Old Town\"}]"));
        // The same LINE_CODE 1 replaces only that row; LINE_CODE 2 is untouched, so the count
        // stays at 2.
        assertTrue(db.insertOrUpdateLines("[{\"LINE_CODE\":1,\"LINE_ID\":\"040\",\"LINE_DESCR\":\"Airport\"}]"));
        assertEquals(2, lines());
        assertEquals("Airport", lineDescr(1));
        assertEquals("Old Town", lineDescr(2));
    }

    @Test
    public void badBodyChangesNothing() {
        // No LINE_ID is given, so that column is NULL.
        assertTrue(db.insertOrUpdateLines("[{\"LINE_CODE\":1,\"LINE_DESCR\":\"Harbour\"}]"));
        // An object instead of an array fails before any write.
        assertFalse(db.insertOrUpdateLines("{\"LINE_CODE\":2}"));
        // The first row alone would replace Harbour, but the unknown column in the second row
        // fails the body and rolls the first row back too.
        assertFalse(db.insertOrUpdateLines("[{\"LINE_CODE\":1,\"LINE_DESCR\":\"Airport\"},{\"NO_SUCH_COLUMN\":3}]"));
        assertEquals(1, lines());
        assertEquals("Harbour", lineDescr(1));
    }
}
