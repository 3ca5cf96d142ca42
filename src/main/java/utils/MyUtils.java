/*
 * A stateless singleton with one check: whether the active network is connected, whatever its
 * type, unlike NetworkHelpers.wifiState, which looks only at Wi-Fi.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyUtils {
    private static MyUtils instance;

    public static synchronized MyUtils getInstance(Context context) {
        // The context is not used, and the single instance holds no state.
        if (instance == null) {
            instance = new MyUtils();
        }
        return instance;
    }

    /** True when the active network is connected. */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
