/*
 * Reports whether an active network exists and is available, calling L.i with a fixed message and
 * returning false when either check fails.
 */
package com.norvodor.shuyou.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which the check below treats as not connected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isAvailable()) {
            L.i("没有可用网络");
            return false;
        }
        return true;
    }
}
