package de.selmerex.floatingcam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The three checks that must pass before the upload service starts.
 */
public class NetworkUtils {

    /** An upload server is set. */
    public static boolean isEnabledUploadService(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("upload_url", "").isEmpty();
    }

    /** The active network is connected. */
    public static boolean isInternetAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi: pictures go up over Wi-Fi only. */
    public static boolean isCheckedWifiUpload(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
