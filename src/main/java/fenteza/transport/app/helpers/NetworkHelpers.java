/*
 * Reports whether the Wi-Fi network specifically is connected, whichever network is active.
 */
package fenteza.transport.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelpers {

    /** True when Wi-Fi is connected. */
    public static boolean wifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null, for example on a device without Wi-Fi, and that counts
        // as not connected.
        return wifi != null && wifi.isConnected();
    }
}
