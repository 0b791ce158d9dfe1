package de.selmerex.floatingcam;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts between pixels and dp using the display density of the given context's resources.
 */
public class PixelHelper {
    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float px2Dp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // There is no rounding: 300 px at density 2.0 gives 150 dp, and at density 1.5 gives 200
        // dp.
        float dp = px / (metrics.density);
        return dp;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */

    public static float dp2Px(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // There is no rounding: 16 dp at density 1.5 gives 24.0 px. Round before using the result
        // as an integer size.
        float px = dp * (metrics.density);
        return px;
    }
}
