package de.selmerex.floatingcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "Start_Camera" from the start notification's button and opens the settings screen
 * with LAUNCH=YES, which starts the webcam.
 */
public class StartCameraReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent(context, QuickPrefsActivity.class);
        launch.putExtra("LAUNCH", "YES");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
