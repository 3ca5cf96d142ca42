/*
 * Runs EsavlUpdater end to end under Robolectric against a TimetableServer that serves a per-test
 * copy of stubs/data. Each test can delete or corrupt a file in that copy to steer one run. Events
 * come from the shared RunUpdater.Events subscriber and requests from server.requests. Outcomes
 * are checked in the database, LocalPrefs and the next scheduled alarm. setUp resets the database
 * singleton, and tearDown undoes the static state the tests change: the subscriber, api.url, the
 * server and isCanonicalUrl.
 */
package fenteza.transport.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import de.greenrobot.event.EventBus;
import fenteza.transport.app.RunUpdater;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.receivers.NetworkChangeReceiver;
import timetable.TimetableServer;

/** Update runs as the app starts them, against the stand-in timetable server. */
@RunWith(RobolectricTestRunner.class)
public class EsavlUpdaterTest {
    /** The stand-in's file for each of RunUpdater.TABLES. */
    private static final String[] FILES = {"getLinesB", "getStopsB", "getRoutesD", "getRouteStopsD", "getMasterlines",
            "getMasterlinesDetails", "getSched_Cats", "getSched_series", "getSched_entries", "getSched_line_cats"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test, so recorded event names never carry over between
     * tests.
     */
    private final RunUpdater.Events events = new RunUpdater.Events();
    private Application app;
    private File data;
    private TimetableServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything reads the database, so every test starts from the nine seeded
        // versions at 0.
        RunUpdater.resetDatabase();
        EventBus.getDefault().register(events);
        data = tmp.newFolder();
        // Copied so that a test may delete or overwrite a file without changing stubs/data.
        // listFiles returns null when the folder is missing, which fails setUp here.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        server = TimetableServer.start(0, data);
        // Set only after start, since the URL comes from the running server.
        System.setProperty("api.url", server.url());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        System.clearProperty("api.url");
        server.stop();
        // Reset because the flag is static and would otherwise carry one test's canonical setting
        // into the next.
        ApplicationController.isCanonicalUrl = false;
    }

    private EsavlUpdater runAppStart() throws Exception {
        // Uses the intent queued when Robolectric created the application for this test, as a real
        // app start would.
        return RunUpdater.runService(shadowOf(app).getNextStartedService());
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance(app).getReadableDatabase(), table);
    }

    private JSONArray served(String name) throws Exception {
        // Returns the exact body the server sends for name, decoded as UTF-8.
        return new JSONArray(new String(Files.readAllBytes(new File(data, name + ".json").toPath()), StandardCharsets.UTF_8));
    }

    private void assertAllTablesStored() throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            // The row count must equal the served array's length. This holds only while each
            // element of a stub file has its own primary key, since replace folds duplicates into
            // one row.
            assertEquals(RunUpdater.TABLES[i], served(FILES[i]).length(), rows(RunUpdater.TABLES[i]));
        }
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private void assertRetryAlarm() {
        // Positive when the alarm lies in the future.
        long ahead = nextAlarm().triggerAtTime - System.currentTimeMillis();
        // Within a minute of two hours: 119.5 minutes ahead passes, while 121 minutes fails
        // because the difference must be strictly under 60,000 ms.
        assertTrue("retry in " + ahead + " ms", Math.abs(ahead - 120 * 60 * 1000L) < 60 * 1000L);
    }

    private void assertNextMorningAlarm() {
        Calendar expected = Calendar.getInstance();
        // Before 04:00 the alarm may fall today, and from 04:00 on it must be tomorrow. A run at
        // 03:30 expects today, and one at 10:00 expects the next day. add rolls over the year, so
        // a run on the last day of a year expects day 1.
        if (expected.get(Calendar.HOUR_OF_DAY) >= 4) {
            expected.add(Calendar.DAY_OF_YEAR, 1);
        }
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(nextAlarm().triggerAtTime);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        // The hour must fall from 4 to 11 inclusive.
        assertTrue("alarm at " + alarm.getTime(), alarm.get(Calendar.HOUR_OF_DAY) >= 4 && alarm.get(Calendar.HOUR_OF_DAY) <= 11);
    }

    @Test
    public void appStartDownloadsEveryTableThenNextRunNeedsNone() throws Exception {
        assertTrue(shadowOf(runAppStart()).isStoppedBySelf());
        // Every version starts at 0, so the first run reports that tables need updating, then that
        // they were stored, then completion.
        assertEquals(Arrays.asList("needsUpdate", "updatedAndCompleted", "completed"), events.names);
        assertAllTablesStored();
        JSONArray web = served("getUVersions");
        for (UVersions local : DatabaseManager.getInstance(app).getUVersions()) {
            // A local description absent from the server's list must hold 1111111111, and a listed
            // one must hold its UV_LASTUPDATELONG.
            long expected = 1111111111;
            for (int i = 0; i < web.length(); i++) {
                if (web.getJSONObject(i).getString("UV_DESCR").equals(local.getDescr())) {
                    expected = web.getJSONObject(i).getLong("UV_LASTUPDATELONG");
                }
            }
            assertEquals(local.getDescr(), expected, local.getLASTUPDATE());
        }
        // The nine seeded descriptions plus one more that the run added.
        assertEquals(10, DatabaseManager.getInstance(app).getUVersions().size());
        // A successful run records both the check time and the day.
        assertTrue(LocalPrefs.getLongCheckForUpdate(app) > 0);
        assertTrue(LocalPrefs.getLast_updated_at(app) > 0);
        assertNextMorningAlarm();

        events.names.clear();
        // Cleared so that only the second run's requests are counted.
        server.requests.clear();
        RunUpdater.runService(new Intent(app, EsavlUpdater.class));
        // Local versions now equal the server's, so the second run fetches only the version list
        // and again schedules the next morning.
        assertEquals(Arrays.asList("notNeedUpdate", "completed"), events.names);
        assertEquals(Collections.singletonList("/?act=getUVersions"), server.requests);
        assertNextMorningAlarm();
    }

    @Test
    public void canonicalUrlsStoreTheSameRows() throws Exception {
        ApplicationController.isCanonicalUrl = true;
        runAppStart();
        assertAllTablesStored();
        // One version request plus one for each of the ten tables makes 11.
        assertEquals(11, server.requests.size());
        for (String uri : server.requests) {
            // Every request uses the path form instead of the /?act= query form.
            assertTrue(uri, uri.startsWith("/el/api/") && uri.endsWith("/?a=1"));
        }
    }

    @Test
    public void missingOrBrokenVersionsReplyFailsAndRetries() throws Exception {
        // With no version list served at all, the check fails.
        new File(data, "getUVersions.json").delete();
        runAppStart();
        assertEquals(Arrays.asList("failed", "completed"), events.names);
        assertRetryAlarm();
        // A failed check leaves the check time at 0 and sets a two-hour retry.
        assertEquals(0, LocalPrefs.getLongCheckForUpdate(app));

        events.names.clear();
        // This time the version list is served, but its body is not JSON.
        Files.write(new File(data, "getUVersions.json").toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        RunUpdater.runService(new Intent(app, EsavlUpdater.class));
        // The asserted order here is completed before failed, unlike the missing-file case.
        assertEquals(Arrays.asList("completed", "failed"), events.names);
        assertRetryAlarm();
        assertEquals(0, LocalPrefs.getLongCheckForUpdate(app));
    }

    @Test
    public void failedStopsDownloadFailsTheRun() throws Exception {
        // Stops cannot be downloaded.
        new File(data, "getStopsB.json").delete();
        runAppStart();
        assertEquals(Arrays.asList("needsUpdate", "failed", "completed"), events.names);
        assertRetryAlarm();
        // The day stays unset because the run failed as a whole, yet other tables are still
        // stored: 3 lines and 2 line categories from the stub files.
        assertEquals(0, LocalPrefs.getLast_updated_at(app));
        assertEquals(0, rows("STOPS"));
        assertEquals(3, rows("LINES"));
        assertEquals(2, rows("SCHED_LINE_CATS"));
    }

    @Test
    public void unstorableTableKeepsItsVersionAndIsFetchedAgain() throws Exception {
        // The file is served, but the body cannot be stored, so insertOrUpdateLines returns false.
        Files.write(new File(data, "getLinesB.json").toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        runAppStart();
        assertEquals(Arrays.asList("needsUpdate", "failed", "completed"), events.names);
        assertRetryAlarm();
        for (UVersions local : DatabaseManager.getInstance(app).getUVersions()) {
            // For each description, being LINES must coincide with still being at 0: LINES keeps 0
            // while every other version has advanced.
            assertEquals(local.getDescr(), local.getDescr().equals("LINES"), local.getLASTUPDATE() == 0);
        }

        server.requests.clear();
        RunUpdater.runService(new Intent(app, EsavlUpdater.class));
        // Only LINES is behind, so only its file is fetched again.
        assertEquals(Arrays.asList("/?act=getUVersions", "/?act=getLinesB"), server.requests);
    }

    @Test
    public void autoUpdateOffStopsUnlessManual() throws Exception {
        // commit writes synchronously, so the setting is in place before the service reads it; the
        // key is the one LocalPrefs reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_update_enabled", false).commit();
        EsavlUpdater service = runAppStart();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With auto update off, the run only posts completed and logs the reason; it schedules
        // nothing and sends no request.
        assertEquals(Collections.singletonList("completed"), events.names);
        assertTrue(LocalPrefs.getESAVL_UPDATE_LOG(app).contains("ESAVL auto_update_disabled"));
        assertNull(nextAlarm());
        assertTrue(server.requests.isEmpty());

        // The manual extra bypasses the setting, and the run begins with the version check.
        RunUpdater.runService(new Intent(app, EsavlUpdater.class).putExtra("manual", true));
        assertEquals("/?act=getUVersions", server.requests.get(0));
    }

    @Test
    public void wifiOnlyWithoutWifiRetriesLater() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_update_enabled_only_wifi", true).commit();
        assertTrue(shadowOf(runAppStart()).isStoppedBySelf());
        // With only-Wi-Fi set, the run stops without any request and retries in two hours.
        assertRetryAlarm();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void noNetworkEnablesReceiverThatRestartsTheRunOnce() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, MyUtils.isNetworkAvailable returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        runAppStart();
        assertEquals(Arrays.asList("completed", "failed"), events.names);
        assertRetryAlarm();
        assertTrue(server.requests.isEmpty());
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, NetworkChangeReceiver.class);
        // The run left the receiver enabled so that it can react when the network returns.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling lets the receiver run.
        shadowOf(Looper.getMainLooper()).idle();
        // With still no network, nothing is started and the receiver stays enabled.
        // getNextStartedService removes what it returns, so null means nothing new was started
        // after the app start's intent was taken.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        // A connected Wi-Fi network now becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(EsavlUpdater.class.getName(), started.getComponent().getClassName());
        // The restart is an automatic run, not a manual one.
        assertFalse(started.hasExtra("manual"));
        // Having acted once, the receiver has switched itself off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
