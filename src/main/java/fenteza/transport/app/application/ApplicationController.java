/*
 * Sets up the process at start: onCreate stores the instance for static access, then asks for the
 * update service.
 */
package fenteza.transport.app.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import fenteza.transport.app.services.EsavlUpdater;

/**
 * The app's Application. It keeps its instance for the services and starts EsavlUpdater once,
 * since nothing else starts the updater before its own alarm.
 */
public class ApplicationController extends Application {
    /** When true, every request takes the path form "/el/api/NAME/?a=1". */
    public static boolean isCanonicalUrl = false;

    private static ApplicationController instance;

    public static ApplicationController getInstance(Context context) {
        // The context is ignored, and the result is null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // This only asks for the service, which runs later on the main thread after onCreate
        // returns.
        startService(new Intent(this, EsavlUpdater.class));
    }
}
