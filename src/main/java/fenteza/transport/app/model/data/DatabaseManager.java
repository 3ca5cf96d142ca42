/*
 * Keeps the timetable tables in SQLite behind one shared helper. onCreate builds every table and
 * seeds a version row at 0 for each versioned description. getUVersions and updateUVersions read
 * and write those rows, and each insertOrUpdate method hands a JSON array body for one table to
 * insertOrReplaceRows. Writes replace rows by primary key, so a repeated download overwrites rows
 * rather than duplicating them.
 */
package fenteza.transport.app.model.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import fenteza.transport.app.model.UVersions;

/**
 * The app's database: the version of each table in UVERSIONS, and the tables that EsavlUpdater
 * downloads. Each method gets the database itself and is synchronized, as close() is, so a close
 * from the main thread waits for a running write and the next call opens the database again.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseManager";
    private static final String DATABASE_NAME = "esavl.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * These run only when the database file is first created. The primary keys decide what
     * insertOrReplaceRows replaces: ROUTE_STOPS, MASTERLINES_DETAIL and SCHED_LINE_CATS use
     * two-column keys, so a row is replaced only when both columns match.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE UVERSIONS (UV_DESCR TEXT PRIMARY KEY, UV_LASTUPDATE INTEGER NOT NULL)",
            "CREATE TABLE LINES (LINE_CODE INTEGER PRIMARY KEY, LINE_ID TEXT, LINE_DESCR TEXT)",
            "CREATE TABLE STOPS (STOP_CODE INTEGER PRIMARY KEY, STOP_DESCR TEXT, STOP_LAT REAL, STOP_LNG REAL)",
            "CREATE TABLE ROUTES (ROUTE_CODE INTEGER PRIMARY KEY, LINE_CODE INTEGER, ROUTE_DESCR TEXT)",
            "CREATE TABLE ROUTE_STOPS (ROUTE_CODE INTEGER, STOP_CODE INTEGER, STOP_ORDER INTEGER, PRIMARY KEY (ROUTE_CODE, STOP_ORDER))",
            "CREATE TABLE MASTERLINES (ML_CODE INTEGER PRIMARY KEY, ML_DESCR TEXT)",
            "CREATE TABLE MASTERLINES_DETAIL (ML_CODE INTEGER, LINE_CODE INTEGER, PRIMARY KEY (ML_CODE, LINE_CODE))",
            "CREATE TABLE SCHED_CATS (SDC_CODE INTEGER PRIMARY KEY, SDC_DESCR TEXT)",
            "CREATE TABLE SCHED_SERIES (SDS_CODE INTEGER PRIMARY KEY, LINE_CODE INTEGER, SDC_CODE INTEGER)",
            "CREATE TABLE SCHED_ENTRIES (SDE_CODE INTEGER PRIMARY KEY, SDS_CODE INTEGER, SDE_START TEXT)",
            "CREATE TABLE SCHED_LINE_CATS (LINE_CODE INTEGER, SDC_CODE INTEGER, PRIMARY KEY (LINE_CODE, SDC_CODE))"
    };

    /** The descriptions the updater compares; SCHED_LINE_CATS has no version of its own. */
    private static final String[] VERSIONED = {"LINES", "STOPS", "ROUTES", "ROUTE STOPS", "MASTERLINES",
            "MASTERLINES_DETAIL", "SCHED_CATS", "SCHED_SERIES", "SCHED_ENTRIES"};

    /**
     * Shared by every caller and created by the first getInstance call.
     */
    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, which lives as long as the process, so the shared
            // helper never holds a shorter-lived context.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // half-built schema.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        // Every table starts at version 0, so the first check downloads all of them.
        for (String descr : VERSIONED) {
            ContentValues values = new ContentValues();
            values.put("UV_DESCR", descr);
            values.put("UV_LASTUPDATE", 0L);
            db.insert("UVERSIONS", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<UVersions> getUVersions() {
        List<UVersions> versions = new ArrayList<UVersions>();
        // The projection's column order fixes indexes 0 and 1 read below. Row order is whatever
        // SQLite returns, so callers should match rows by description, not by position.
        Cursor cursor = getReadableDatabase().query("UVERSIONS", new String[]{"UV_DESCR", "UV_LASTUPDATE"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                UVersions version = new UVersions();
                version.setDescr(cursor.getString(0));
                version.setLASTUPDATE(cursor.getLong(1));
                versions.add(version);
            }
        } finally {
            // Closed in finally so that a failing read does not leak the cursor.
            cursor.close();
        }
        return versions;
    }

    /** Stores the description's version, adding its row when there is none. */
    public synchronized void updateUVersions(UVersions version) {
        ContentValues values = new ContentValues();
        values.put("UV_DESCR", version.getDescr());
        values.put("UV_LASTUPDATE", version.getLASTUPDATE());
        // UV_DESCR is the primary key, so REPLACE swaps the whole row. Storing LINES at 1765800000
        // keeps 9 rows, while a new description such as SCHED_LINE_CATS makes 10.
        getWritableDatabase().insertWithOnConflict("UVERSIONS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Each of these wrappers only fixes the table name; the synchronization and transaction come
     * from insertOrReplaceRows.
     */
    public boolean insertOrUpdateLines(String res) {
        return insertOrReplaceRows("LINES", res);
    }

    public boolean insertOrUpdateStops(String res) {
        return insertOrReplaceRows("STOPS", res);
    }

    public boolean insertOrUpdateRoutes(String res) {
        return insertOrReplaceRows("ROUTES", res);
    }

    public boolean insertOrUpdateRouteStops(String res) {
        return insertOrReplaceRows("ROUTE_STOPS", res);
    }

    public boolean insertOrUpdateMASTERLINES(String res) {
        return insertOrReplaceRows("MASTERLINES", res);
    }

    public boolean insertOrUpdateMASTERLINESDetails(String res) {
        return insertOrReplaceRows("MASTERLINES_DETAIL", res);
    }

    public boolean insertOrUpdateSchedCats(String res) {
        return insertOrReplaceRows("SCHED_CATS", res);
    }

    public boolean insertOrUpdateSchedSeries(String res) {
        return insertOrReplaceRows("SCHED_SERIES", res);
    }

    public boolean insertOrUpdateSchedEntries(String res) {
        return insertOrReplaceRows("SCHED_ENTRIES", res);
    }

    public boolean insertOrUpdateSchedLineCats(String res) {
        return insertOrReplaceRows("SCHED_LINE_CATS", res);
    }

    /**
     * Stores each row object of the JSON array res in one transaction, replacing a row with the
     * same primary key. Returns false, with nothing changed, when res is not such an array or a
     * row can't be stored.
     */
    private synchronized boolean insertOrReplaceRows(String table, String res) {
        JSONArray rows;
        try {
            // Parsing happens before the database is touched, so a body that is not a JSON array,
            // such as an object or an HTML page, returns false without opening a transaction.
            rows = new JSONArray(res);
        } catch (JSONException e) {
            Log.d(TAG, table + ": " + e);
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole body. If any step returns or throws before
        // setTransactionSuccessful, endTransaction rolls back every row stored so far.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                // An element that is not an object throws JSONException here, which fails the
                // whole body.
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each JSON key must name a column, and every value is stored as text. SQLite
                    // column affinity turns numeric text into numbers for INTEGER and REAL
                    // columns, while TEXT columns keep it as written, so a LINE_ID of 040 stays
                    // 040. A JSON null becomes SQL NULL.
                    values.put(key, row.isNull(key) ? null : row.get(key).toString());
                }
                // REPLACE deletes the old row with the same key first, so columns missing from the
                // new object become NULL rather than keeping their old values. An unknown column
                // or a -1 result ends the body with false and a rollback.
                if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return false;
                }
            }
            // Reached only after every row is stored. An empty array also gets here and returns
            // true with nothing changed.
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException | SQLException e) {
            Log.d(TAG, table + ": " + e);
            return false;
        } finally {
            // Runs on every path and commits only when the transaction was marked successful.
            db.endTransaction();
        }
    }
}
