package adrt;

import android.content.Context;

/**
 * Stand-in for the AIDE IDE's debug hook (ADRT). No IDE runs here, so the hook does nothing.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
