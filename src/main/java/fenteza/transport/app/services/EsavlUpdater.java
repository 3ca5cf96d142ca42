/*
 * Keeps the local transport tables in step with a server by comparing a version stamp for each
 * table and downloading again only the tables whose stamps differ. start() checks user settings,
 * the network and the local version list, then fetches the server's version list.
 * compareLocalVersionsWithWeb() queues one gzip download per changed table and counts them in
 * numberOfItemsToUpdate. Each download either fails in its Volley error listener or passes its
 * body to an AsyncDBUpdateData task that writes it to the database; both paths lower the counter
 * and call ckeckUpdateProcess(). When the counter reaches zero, that method posts the outcome on
 * the EventBus, schedules the next run through AlarmManager (next morning on success, two hours
 * later on failure) and stops the service.
 */
package fenteza.transport.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.events.EsavlUpdateEvents;
import fenteza.transport.app.helpers.DateHelpers;
import fenteza.transport.app.helpers.NetworkHelpers;
import fenteza.transport.app.helpers.NumbersHelper;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.receivers.NetworkChangeReceiver;

import utils.GZipRequest;
import utils.MyUtils;

/**
 * A started service that clients cannot bind to: onBind returns null. All state for one run lives
 * in instance fields, and each exit path ends in stopSelf().
 */
public class EsavlUpdater extends Service {
    private static final String API_URL_BASE = "https://buses.example";

    private String TAG = getClass().getSimpleName();
    Intent intent;
    Context context;
    private DatabaseManager db;
    private ApplicationController myApp;
    /**
     * Number of table downloads still outstanding. It rises once per dispatch in
     * compareLocalVersionsWithWeb and falls once when a request or write task finishes; zero means
     * the run is over.
     */
    int numberOfItemsToUpdate;
    /**
     * Version rows read from the local database in start(). The response listener reads them
     * later, so they must be loaded before the version request is queued.
     */
    List<UVersions> localVersions;
    /**
     * Set when at least one table with the same name on both sides has a different stamp.
     * ckeckUpdateProcess uses it to decide whether an "updated" event is posted.
     */
    boolean needsUpdate = false;
    /**
     * Count of tables whose download or database write failed. Any value above zero turns the
     * final result into a failure and a two-hour retry.
     */
    private int numberOfItemsFailedToUpdate;

    /**
     * Each field holds the write task started for one table's downloaded body, assigned inside
     * that table's response listener.
     */
    AsyncDBUpdateData routesAsyncDB;
    AsyncDBUpdateData routeDetailsAsyncDB;
    AsyncDBUpdateData linesAsyncDB;
    AsyncDBUpdateData stopsAsyncDB;
    AsyncDBUpdateData SchedCatsAsyncDB;
    AsyncDBUpdateData SchedMasterlinesAsyncDB;
    AsyncDBUpdateData SchedMasterlinesDetailsAsyncDB;
    AsyncDBUpdateData SchedLineCatsAsyncDB;
    AsyncDBUpdateData SchedEntriesAsyncDB;
    AsyncDBUpdateData schedseriesAsyncDB;
    AsyncDBUpdateData routeStopsAsyncDB;

    public EsavlUpdater() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The application context lives as long as the process, so it is the context handed to the
        // database manager, the request queue and the write tasks.
        context = getApplicationContext();
        db = DatabaseManager.getInstance(context);
        myApp = ApplicationController.getInstance(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept in a field so start() can read the "manual" extra. Under START_STICKY the system
        // may restart the service with a null intent, which start() treats as not manual.
        this.intent = intent;
        Log.i(TAG, "onStartCommand");
        start();
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Only records the intent; the work itself is started from onStartCommand.
        super.onStart(intent, startId);
        this.intent = intent;
        Log.i(TAG, "onStart");
    }

    /**
     * Runs its checks in a fixed order: the auto-update setting, the Wi-Fi-only setting, reading
     * local versions, then network availability. Only when all pass is the server's version list
     * requested.
     */
    public void start() {
        LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL Service Started");
        Log.i(TAG, "start");

        // Proceeds when automatic updates are enabled or the starting intent carries the boolean
        // extra "manual" set to true. For example, auto update off and no extras gives a
        // "completed" event and a stop, with no further alarm scheduled.
        if (!LocalPrefs.getauto_update_enabled(getApplicationContext()) && (!(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("manual")))) {
            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL auto_update_disabled");
            final EsavlUpdateEvents event = new EsavlUpdateEvents();
            event.setCompleted(true);
            EventBus.getDefault().post(event);
            stopSelf();
            return;
        } else {
            // The Wi-Fi-only setting applies only to automatic runs. With it on and Wi-Fi off, a
            // retry is set two hours out and the service stops; the only event posted is the
            // "completed" one from setAlarmForEsavlUpdater.
            if (!(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("manual")) && (LocalPrefs.getAuto_update_enabled_only_wifi(getApplicationContext()))) { // only if it is not manual, we check if only wifi
                if (!NetworkHelpers.wifiState(getApplicationContext())) {
                    this.setAlarmForEsavlUpdater(false);
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "Auto update enabled, but wifi is closed, so i am gonna try later.");
                    stopSelf();
                    return;
                }
            }

            if (LocalPrefs.getLast_updated_at(getApplicationContext()) == DateHelpers.getCurrentDay()) {
            }
            // Local versions are read before contacting the server. If the database cannot supply
            // them, the run counts as failed and is retried in two hours.
            try {
                localVersions = db.getUVersions();
            } catch (Exception e) {
                this.setAlarmForEsavlUpdater(false);
                error_in_service();
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL service database not ready");
                stopSelf();
                return;
            }
            // With no network, besides the two-hour retry, the NetworkChangeReceiver component is
            // enabled so a later connectivity change can trigger another attempt. DONT_KILL_APP
            // keeps the app process running while the component state changes.
            if (!MyUtils.getInstance(this).isNetworkAvailable(this)) { // no internet
                this.setAlarmForEsavlUpdater(false);
                error_in_service();
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL no internet");
                // as we know has no internet, we enable the receiver for when the internet is available
                // (for example as soon as you get Wifi)
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "Enabling netowrk changed receiver");
                PackageManager pm = getApplicationContext().getPackageManager();
                ComponentName componentName = new ComponentName(this, NetworkChangeReceiver.class);
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                stopSelf();
                return;
            } else {
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "?act=getUVersions start");
                // There are two URL layouts: a query-string action by default, or a path of the
                // form /el/api/<action>/ when ApplicationController.isCanonicalUrl is set. Every
                // update method below makes the same choice.
                String url =  API_URL_BASE + "?act=getUVersions";
                if(ApplicationController.isCanonicalUrl){
                    url = API_URL_BASE + "/el/api/getUVersions/?a=1";
                }

                // The listener runs when the reply arrives, after start() has returned. The
                // service stays alive until one of the stopSelf calls is reached.
                StringRequest req = new StringRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String res) {
                                try {
                                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "?act=getUVersions received");
                                    // The body must be a JSON array of objects, each with UV_DESCR
                                    // (the table name) and UV_LASTUPDATELONG (its stamp as a
                                    // long). A missing key or malformed JSON throws and lands in
                                    // the catch below.
                                    JSONArray arr = new JSONArray(res);

                                    List<UVersions> dataVersions = new ArrayList<UVersions>();
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        UVersions version = new UVersions();
                                        version.setLASTUPDATE(obj.getLong("UV_LASTUPDATELONG"));
                                        version.setDescr(obj.getString("UV_DESCR"));
                                        dataVersions.add(version);
                                    }
                                    // Recorded only after the whole array has parsed, so a
                                    // malformed reply is not stored as a successful check.
                                    LocalPrefs.setLongCheckForUpdate(getApplicationContext()); // data came succesfully so this is the latest check of server
                                    compareLocalVersionsWithWeb(dataVersions, localVersions);
                                } catch (Throwable t) {
                                    setAlarmForEsavlUpdater(false);
                                    error_in_service();
                                    stopSelf();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error_in_service();
                        setAlarmForEsavlUpdater(false);
                        stopSelf();
                    }
                });
                // The tag lets queued requests be cancelled as a group through Volley's
                // RequestQueue.cancelAll.
                req.setTag("updateData");
                volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
            }
        }
    }

    /**
     * Posts only a failure event; each caller schedules its own retry and stops the service
     * itself.
     */
    public void error_in_service() {
        final EsavlUpdateEvents event = new EsavlUpdateEvents();
        event.setFailed(true);
        EventBus.getDefault().post(event);
    }

    /**
     * Joins the two lists by description with a nested loop, comparing each local row with every
     * server row. A table present on only one side is ignored, and a description repeated on the
     * server dispatches that table twice. Example: local LINES=5, STOPS=7 against server LINES=6,
     * STOPS=7 dispatches only updateLines and leaves the counter at 1.
     */
    private void compareLocalVersionsWithWeb(List<UVersions> webVersions, List<UVersions> localVersions) {
        needsUpdate = false;

        Log.d(TAG, "compareLocalVersionsWithWeb");
        for (UVersions lv : localVersions) {
            for (UVersions wv : webVersions) {
                if (lv.getDescr().compareTo(wv.getDescr()) == 0) {
                    // Any difference counts, not only a larger server stamp, so a lower stamp on
                    // the server also triggers a download.
                    if (lv.getLASTUPDATE() != wv.getLASTUPDATE()) {
                        needsUpdate = true;
                        String tableName = lv.getDescr();
                        // Names are matched exactly. A differing table with a name not listed here
                        // still sets needsUpdate but starts no download and adds nothing to the
                        // counter.
                        if (tableName.compareTo("LINES") == 0) {
                            Log.d(TAG, "need to update Lines");
                            updateLines(wv);
                            // The counter is raised after the request is queued. With Volley's
                            // default delivery, callbacks run on the main thread, the same thread
                            // running this loop, so none can lower the counter before the loop has
                            // finished raising it.
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("STOPS") == 0) {
                            Log.d(TAG, "need to update Stops");
                            updateStops(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("ROUTES") == 0) {
                            Log.d(TAG, "need to update Routes");
                            updateRoutes(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                            Log.d(TAG, "need to update ROUTE STOPS");
                            updateRouteStops(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("MASTERLINES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateMasterlines(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateMasterlinesDetails(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("SCHED_CATS") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedCats(wv);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedSeries(wv);
                            numberOfItemsToUpdate++;

                            // A change in SCHED_SERIES also reloads SCHED_LINE_CATS, which has no
                            // comparison of its own. A separate version object with the fixed
                            // stamp below is passed along, and the counter grows by two for this
                            // one table.
                            final UVersions lnCats = new UVersions();
                            lnCats.setDescr("SCHED_LINE_CATS");
                            lnCats.setLASTUPDATE(1111111111);
                            Log.d(TAG, "need to update SchedLineCats ");
                            updateSchedLineCats(lnCats);
                            numberOfItemsToUpdate++;

                        } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedEntries(wv);
                            numberOfItemsToUpdate++;
                        }

                    }
                }
            }
        }
        // This event is posted before any download finishes, so listeners see it ahead of the
        // final completed or failed event.
        if(!needsUpdate) {
            final EsavlUpdateEvents event = new EsavlUpdateEvents();
            event.setNotNeedUpdate(true);
            EventBus.getDefault().post(event);
            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL doesn't need update");
            }else {
            final EsavlUpdateEvents event = new EsavlUpdateEvents();
            event.setNeedsUpdate(true);
            EventBus.getDefault().post(event);
            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL needsUpdate");
        }
        // Needed when nothing was dispatched: with the counter at zero this call ends the run at
        // once. Otherwise it returns without effect, and the last download to finish ends the run.
        ckeckUpdateProcess();
    }

    /**
     * Downloads the routes table. On success the body goes to a background write task. On error
     * the table is counted as failed and the outstanding count drops by one, so either way the
     * dispatch is eventually balanced.
     */
    private void updateRoutes(final UVersions version) {

        String action = "getRoutesD";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url = API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        routesAsyncDB = new AsyncDBUpdateData( context, version, res);
                        routesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateRoutes");
        // Uses a 30-second socket timeout with Volley's default retry count and a backoff
        // multiplier of 1.0, so each retry waits the same 30 seconds.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }


    /**
     * Same flow as updateRoutes for the route-stops table; only the action name and the tag
     * differ.
     */
    private void updateRouteStops(final UVersions version) {

        String action = "getRouteStopsD";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url = API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        routeStopsAsyncDB = new AsyncDBUpdateData( context, version, res);
                        routeStopsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateRouteStops");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }


    /**
     * Downloads the stops table. The write task later picks the insert method by the description
     * in the version object passed here.
     */
    private void updateStops(final UVersions version) {

        String action = "getStopsB";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url = API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                stopsAsyncDB = new AsyncDBUpdateData( context, version, res);
                stopsAsyncDB.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateStops");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Downloads the lines table. The version object is captured by both listeners so the error
     * path can log which table failed.
     */
    private void updateLines(final UVersions version) {
        String action = "getLinesB";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url = API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {

                linesAsyncDB = new AsyncDBUpdateData( context, version, res);
                linesAsyncDB.execute();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });

        req.setTag("updateLines");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Called only from the SCHED_SERIES branch, right before SCHED_LINE_CATS is dispatched. The
     * two downloads proceed independently, and either can fail alone.
     */
    private void updateSchedSeries(final UVersions version) {

        String action = "getSched_series";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        schedseriesAsyncDB = new AsyncDBUpdateData(context, version, res);
                        schedseriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateSchedSeries");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);

    }

    /**
     * Receives the separately built SCHED_LINE_CATS version rather than a server row, so the write
     * task stores that fixed stamp on success.
     */
    private void updateSchedLineCats(final UVersions version) {

        String action = "getSched_line_cats";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        SchedLineCatsAsyncDB = new AsyncDBUpdateData(context, version, res);
                        SchedLineCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateSchedLineCats");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    private void updateSchedEntries(final UVersions version) {

        String action = "getSched_entries";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        SchedEntriesAsyncDB = new AsyncDBUpdateData(context, version, res);
                        SchedEntriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateSchedEntries");
        // Unlike the other tables, retries are set to zero: a single 30-second attempt, after
        // which a timeout counts as a failure straight away.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Downloads the schedule categories table; it follows the same count-down contract as the
     * other update methods.
     */
    private void updateSchedCats(final UVersions version) {

        String action = "getSched_Cats";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        SchedCatsAsyncDB = new AsyncDBUpdateData(context, version, res);
                        SchedCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateSchedCats");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Downloads the MASTERLINES table. The body is written by the task's insertOrUpdateMASTERLINES
     * branch.
     */
    private void updateMasterlines(final UVersions version) {
        String action = "getMasterlines";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        SchedMasterlinesAsyncDB = new AsyncDBUpdateData(context, version, res);
                        SchedMasterlinesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateMasterlines");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Downloads the MASTERLINES_DETAIL table. The tag and action name differ from the description
     * string used for matching.
     */
    private void updateMasterlinesDetails(final UVersions version) {

        String action = "getMasterlinesDetails";
        String param = "";
        String url =  API_URL_BASE + "?act=" + action + param;
        if(ApplicationController.isCanonicalUrl){
            url =  API_URL_BASE + "/el/api/" + action + "/?a=1";
        }
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        SchedMasterlinesDetailsAsyncDB = new AsyncDBUpdateData(context, version, res);
                        SchedMasterlinesDetailsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }

        });
        req.setTag("updateMasterlinesDetails");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }


    /**
     * Ends the run only when the outstanding count is zero; earlier calls do nothing. Example: two
     * tables are dispatched and one write fails. The first finish leaves the count at 1; the
     * second brings it to 0 with one failure, so a failure event and a two-hour retry follow.
     */
    private void ckeckUpdateProcess() {
        if (numberOfItemsToUpdate == 0) { // main check for the termination of the service
            final EventBus bus = EventBus.getDefault();
            if (numberOfItemsFailedToUpdate > 0) {
                final EsavlUpdateEvents event = new EsavlUpdateEvents();
                event.setFailed(true);
                bus.post(event);
                setAlarmForEsavlUpdater(false); // try again in a while
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL failed to update one entity at least");
            } else { // we updated all
                // With no failures and needsUpdate false (no table differed), no extra event is
                // posted, yet the day is still recorded and the next-morning alarm is set.
                if (needsUpdate) { // at least one was updated
                    final EsavlUpdateEvents event = new EsavlUpdateEvents();
                    event.setUpdatedAndCompleted(true);
                    bus.post(event);
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL updated successfully!");
                }

                // Last-update values are saved only on the path with no failures, so a partly
                // failed run keeps the previous values.
                LocalPrefs.setLast_updated_at_DateTime(new Date().getTime(), context);
                LocalPrefs.setLast_updated_at(DateHelpers.getCurrentDay(), context);
                setAlarmForEsavlUpdater(true); // try again, tomorrow

            }
            Log.d(TAG, "numberOfItemsFailedToUpdate: " + numberOfItemsFailedToUpdate);
            // Reached on both paths; the alarm just scheduled is what starts the next run.
            stopSelf();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers start the service and follow progress through
        // EsavlUpdateEvents on the EventBus.
        return null;
    }

    /**
     * Writes one downloaded table body into the database off the main thread and reports back
     * through the service's counters. onPreExecute, onPostExecute and onCancelled run on the main
     * thread; doInBackground runs on a worker thread.
     */
    private class AsyncDBUpdateData extends AsyncTask<Object, String, String> {
        private WeakReference<Context> contextWeakRef;
        ApplicationController appControl;
        private DatabaseManager db;
        private boolean failed;
        UVersions version;
        Context context;
        String res;
        private AsyncDBUpdateData(Context context, UVersions version, String res) {
            super();
            this.contextWeakRef = new WeakReference<Context>(context);
            appControl = ApplicationController.getInstance(null);
            this.version = version;
            this.res = res;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The database manager is obtained on the main thread before the background work
            // starts, and closed again in onPostExecute or onCancelled.
            db = DatabaseManager.getInstance(context);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (db != null)
                db.close();
            // A cancelled task still counts as finished so the run can end, but it is not added to
            // the failure count.
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (db != null)
                db.close();
            // The failure is counted before the decrement, so ckeckUpdateProcess sees it in the
            // call that brings the count to zero.
            if (failed)
                numberOfItemsFailedToUpdate++;
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();

        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                boolean successful = true;
                // Dispatches on the same description strings as compareLocalVersionsWithWeb, plus
                // SCHED_LINE_CATS. An unmatched name leaves successful true, so only the version
                // row is stored.
                String tableName = version.getDescr();

                if (tableName.compareTo("LINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateLines(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                }else if (tableName.compareTo("STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateStops(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateRoutes(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateRouteStops(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                }
                 else if (tableName.compareTo("MASTERLINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateMASTERLINES(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                }else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateMASTERLINESDetails(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateSchedCats(res);

                    Log.d(TAG, "End insert data for: " + tableName);

                } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateSchedSeries(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateSchedEntries(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_LINE_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);

                    successful = db.insertOrUpdateSchedLineCats(res);

                    Log.d(TAG, "End insert data for: " + tableName);
                }

                if (!successful) {
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                    // This write happens on the background thread. AsyncTask makes it visible to
                    // onPostExecute, which counts it there.
                    failed = true;
                } else {
                    // The local version is stored only after the insert succeeds. A failed insert
                    // or an exception leaves the old version in place, so the table will differ
                    // again on the next check.
                    db.updateUVersions(version);
                }


            } catch (Exception ex) {
                // Exceptions from the insert or the version write are logged and marked as a
                // failure. The method still returns normally, so onPostExecute runs and the count
                // still drops.
                Log.d(TAG, ex.toString());
                failed = true;
            }
            // onPostExecute does not use this string.
            return "Executed";
        }
    }

    /**
     * Schedules a one-shot RTC_WAKEUP alarm and rounds the trigger time down to a whole second.
     * For example, now 1,000,000,123,456 ms plus 7,200,000 gives 1,000,007,323,456, stored as
     * 1,000,007,323,000.
     */
    private void registerExactAlarm(PendingIntent sender, long delayInMillis) {
        int SDK_INT = Build.VERSION.SDK_INT;
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        long timeInMillis = ((System.currentTimeMillis() + delayInMillis) / 1000L) * 1000L;

        // Before KitKat, set() fires at the exact time. From KitKat it may be batched, so setExact
        // is used. From Marshmallow, setExactAndAllowWhileIdle lets the alarm fire during Doze.
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);

        }
    }

    /**
     * Passing true schedules one run on the next morning. Passing false schedules a retry 120
     * minutes from now. The delay is counted in minutes: 120 becomes 7,200,000 ms and is logged
     * as "2 hours and 0 mins".
     */
    public void setAlarmForEsavlUpdater(boolean setOnceNextDay) {
        long delayInMinutes;
        // Between midnight and 03:59 the alarm targets today; from 04:00 on, tomorrow. The hour
        // then comes from randomBetween(4, 11) and the minute from randomBetween(1, 59), while the
        // seconds keep their current value. Example: at 22:10 with draws 6 and 30, the alarm is
        // tomorrow at 06:30.
        if (setOnceNextDay) {
            Date today = new Date();
            Date alarm_date = new Date();
            Log.d(TAG, String.valueOf(today.getHours()));
            if (today.getHours() < 4 && today.getHours() >= 0) {
                alarm_date = today;
            } else {
                alarm_date.setDate(alarm_date.getDate() + 1);
            }
            alarm_date.setHours(NumbersHelper.randomBetween(4, 11));
            alarm_date.setMinutes(NumbersHelper.randomBetween(1, 59));
            // The difference is treated as minutes: it is multiplied by 60 * 1000 when the alarm
            // is registered.
            delayInMinutes = DateHelpers.dateDifferenceFrom(alarm_date);
        } else { // every two hours
            delayInMinutes = 120L;
        }

        Intent intent = new Intent(context, EsavlUpdater.class);
        // Request code 0 with the same explicit intent yields a matching PendingIntent each time,
        // so AlarmManager replaces any earlier alarm for this service instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
        registerExactAlarm(alarmIntent, delayInMinutes * 60 * 1000);
        long hours = delayInMinutes / 60;
        long minutes = delayInMinutes % 60;
        LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL alarm set in " + hours + " hours and " + minutes + " mins");
        final EsavlUpdateEvents event = new EsavlUpdateEvents();
        // Every scheduling posts a completed event, including on the Wi-Fi-only and failure paths,
        // so listeners can receive both a failed and a completed event for one run.
        event.setCompleted(true);
        EventBus.getDefault().post(event);

    }

}
