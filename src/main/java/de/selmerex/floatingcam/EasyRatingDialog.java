package de.selmerex.floatingcam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store app.
 */
public class EasyRatingDialog {

    private final Context context;

    public EasyRatingDialog(Context context) {
        this.context = context;
    }

    public void rateNow() {
        Uri page = Uri.parse("market://details?id=" + context.getPackageName());
        context.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }
}
