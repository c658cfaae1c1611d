/*
 * Reports whether the device has a usable network connection by asking the platform
 * ConnectivityManager for its active network.
 */
package tech.valnodor.huawei.purchase.huawei.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    private static final String TAG = "Utils";

    public static boolean netWorkState(Context context) {
        // Init the flag.
        boolean flag = true;
        // A missing context or connectivity service counts as offline instead of throwing.
        if (null == context) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        // Online requires an active network that is both connected and available; failing any of
        // these checks yields false.
        if (networkinfo == null || !networkinfo.isConnected()
                || !networkinfo.isAvailable()) {
            flag = false;
        }

        return flag;
    }
}
