/*
 * Drives one real update the way the app would. It starts a TimetableServer on a data folder and
 * points api.url at it, so volleyRequestSingletton sends every request there. It then runs the
 * service intent that ApplicationController.onCreate queued and prints the events, the update log,
 * row counts, stored versions and the next alarm. resetDatabase and runService are shared with the
 * other tests.
 */
package fenteza.transport.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import fenteza.transport.app.events.EsavlUpdateEvents;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.services.EsavlUpdater;
import timetable.TimetableServer;

/**
 * The app's start, with Robolectric as Android: the stand-in timetable server serves stubs/data (or
 * the folder named by -Ddata=...), Android creates ApplicationController, and the service that it
 * started runs one update. Run: mvn -q test -Dtest=RunUpdater
 */
@RunWith(RobolectricTestRunner.class)
public class RunUpdater {
    /**
     * Index-aligned with EsavlUpdaterTest.FILES: entry i is the table filled from file i.
     */
    public static final String[] TABLES = {"LINES", "STOPS", "ROUTES", "ROUTE_STOPS", "MASTERLINES",
            "MASTERLINES_DETAIL", "SCHED_CATS", "SCHED_SERIES", "SCHED_ENTRIES", "SCHED_LINE_CATS"};

    /** Records the events that EsavlUpdater posts on EventBus, by the flag each one sets. */
    public static class Events {
        public final List<String> names = new ArrayList<String>();

        /**
         * EventBus finds this method by its name, onEvent. Flags are tested in a fixed order, so
         * an event with both failed and completed set is recorded as completed, and an event with
         * no flag set is recorded as none.
         */
        public void onEvent(EsavlUpdateEvents event) {
            names.add(event.isCompleted() ? "completed" : event.isFailed() ? "failed"
                    : event.isNotNeedUpdate() ? "notNeedUpdate" : event.isNeedsUpdate() ? "needsUpdate"
                    : event.isUpdatedAndCompleted() ? "updatedAndCompleted" : "none");
        }
    }

    @Test
    public void run() throws Exception {
        TimetableServer server = TimetableServer.start(0, new File(System.getProperty("data", "stubs/data")));
        Events events = new Events();
        // Registered before the service starts so that no event is missed.
        EventBus.getDefault().register(events);
        try {
            // Set before the run because the URL rewriter reads the property on each request.
            System.setProperty("api.url", server.url());
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric records startService calls rather than running them, so the intent from
            // ApplicationController.onCreate is run here.
            runService(shadowOf(app).getNextStartedService());

            System.out.println("Events: " + events.names);
            System.out.println("Update log:\n" + LocalPrefs.getESAVL_UPDATE_LOG(app));
            SQLiteDatabase db = DatabaseManager.getInstance(app).getReadableDatabase();
            for (String table : TABLES) {
                System.out.println("Rows in " + table + ": " + DatabaseUtils.queryNumEntries(db, table));
            }
            for (UVersions version : DatabaseManager.getInstance(app).getUVersions()) {
                System.out.println("Version of " + version.getDescr() + ": " + version.getLASTUPDATE());
            }
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            System.out.println("Next run: " + (alarm == null ? "none" : new Date(alarm.triggerAtTime)));
        } finally {
            // Undone in finally so that a failing run leaves no subscriber, property or server
            // behind for later tests.
            EventBus.getDefault().unregister(events);
            System.clearProperty("api.url");
            server.stop();
        }
    }

    /** Drops the database singleton, which would keep an earlier test's application. */
    public static void resetDatabase() throws Exception {
        // The name must match DatabaseManager's private field, or getDeclaredField throws
        // NoSuchFieldException.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Closing releases the old helper's database before the reference is dropped; the next
        // getInstance then builds a new helper, running onCreate for the current application.
        if (instance.get(null) != null) {
            ((DatabaseManager) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    /** Runs EsavlUpdater for the intent, idling the main looper until it stops itself (about 30 s at most). */
    public static EsavlUpdater runService(Intent intent) throws InterruptedException {
        // create and startCommand(0, 1) call onCreate, then onStartCommand with flags 0 and start
        // id 1.
        EsavlUpdater service = Robolectric.buildService(EsavlUpdater.class, intent).create().startCommand(0, 1).get();
        // Loops up to 3000 rounds of an idle and a 10 ms sleep. Idling runs main-thread work such
        // as Volley deliveries, and the sleep gives the network threads time. The loop returns
        // even if the service never stops, so callers check isStoppedBySelf themselves.
        for (int i = 0; i < 3000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return service;
    }
}
