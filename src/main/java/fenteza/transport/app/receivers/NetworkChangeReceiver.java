/*
 * Restarts the update service from a connectivity broadcast only when a network is up, then
 * switches itself off at the package level.
 */
package fenteza.transport.app.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import fenteza.transport.app.services.EsavlUpdater;
import utils.MyUtils;

/**
 * Enabled by EsavlUpdater when a run finds no network. Once the network is available again it
 * starts the updater and disables itself, so it acts once for each such run.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MyUtils.getInstance(context).isNetworkAvailable(context)) {
            // The receiver stays enabled while there is no network, so the next connectivity
            // broadcast tries again.
            return;
        }
        // The intent carries no extras, so the restarted run counts as automatic, not manual.
        context.startService(new Intent(context, EsavlUpdater.class));
        // DONT_KILL_APP keeps the process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, NetworkChangeReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
