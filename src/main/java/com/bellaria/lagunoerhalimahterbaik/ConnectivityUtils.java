package com.bellaria.lagunoerhalimahterbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The system's connectivity state. AudioCacheService.onCreate sets the application context, which
 * comes before every call: the callers are that service and the scan that needs it bound.
 */
public class ConnectivityUtils {
    static Context appContext;

    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
