/*
 * Reads the screen's pixel size and converts dp to pixels from the display metrics of the
 * context's resources; dpToPx multiplies, so 8 dp at density 2 gives 16 px.
 */
package fun.ralrovex.excerpts.util;

import android.content.Context;

/**
 * Sizes of the screen in pixels.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
