/*
 * Wraps the default SharedPreferences in static getters and setters, each fetching the preferences
 * from the given context. Setters use apply(), which updates the in-memory values at once and
 * writes to disk later, so a read right after a set already sees the new value. The update service
 * and the settings screen share these keys, so renaming a key constant loses the value stored
 * under the old one.
 */
package fenteza.transport.app.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings and update state, kept in its default SharedPreferences, where the app's
 * settings screen writes "auto_update_enabled" and "auto_update_enabled_only_wifi".
 */
public class LocalPrefs {
    private static final String AUTO_UPDATE_ENABLED = "auto_update_enabled";
    private static final String AUTO_UPDATE_ENABLED_ONLY_WIFI = "auto_update_enabled_only_wifi";
    private static final String LAST_UPDATED_AT = "last_updated_at";
    private static final String LAST_UPDATED_AT_DATETIME = "last_updated_at_datetime";
    private static final String LONG_CHECK_FOR_UPDATE = "long_check_for_update";
    private static final String ESAVL_UPDATE_LOG = "esavl_update_log";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Appends one time-stamped line to the update log. */
    public static synchronized void addESAVL_UPDATE_LOG(Context context, String message) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Reads the whole log, appends to it and writes it back. The method is synchronized so
        // that two appends cannot read the same old text and drop one line. Each line starts with
        // a yyyy-MM-dd HH:mm:ss stamp.
        prefs(context).edit().putString(ESAVL_UPDATE_LOG, getESAVL_UPDATE_LOG(context) + stamp + " " + message + "\n").apply();
    }

    public static String getESAVL_UPDATE_LOG(Context context) {
        return prefs(context).getString(ESAVL_UPDATE_LOG, "");
    }

    public static boolean getauto_update_enabled(Context context) {
        // Defaults to true, so auto update stays on until the setting is stored as false.
        return prefs(context).getBoolean(AUTO_UPDATE_ENABLED, true);
    }

    public static boolean getAuto_update_enabled_only_wifi(Context context) {
        // Defaults to false, so any connection is allowed until the setting says otherwise.
        return prefs(context).getBoolean(AUTO_UPDATE_ENABLED_ONLY_WIFI, false);
    }

    /** The day of the last fully successful run, as DateHelpers.getCurrentDay gives it; 0 when none. */
    public static int getLast_updated_at(Context context) {
        return prefs(context).getInt(LAST_UPDATED_AT, 0);
    }

    public static void setLast_updated_at(int day, Context context) {
        // The day is a yyyyMMdd int, so stored days can be compared directly, with larger meaning
        // later.
        prefs(context).edit().putInt(LAST_UPDATED_AT, day).apply();
    }

    public static void setLast_updated_at_DateTime(long time, Context context) {
        prefs(context).edit().putLong(LAST_UPDATED_AT_DATETIME, time).apply();
    }

    /** Stores the time now as the last successful version check. */
    public static void setLongCheckForUpdate(Context context) {
        // Stores milliseconds since the epoch from the device clock; the getter's default of 0
        // means no check has succeeded yet.
        prefs(context).edit().putLong(LONG_CHECK_FOR_UPDATE, new Date().getTime()).apply();
    }

    /** The time of the last successful version check; 0 when none. */
    public static long getLongCheckForUpdate(Context context) {
        return prefs(context).getLong(LONG_CHECK_FOR_UPDATE, 0);
    }
}
