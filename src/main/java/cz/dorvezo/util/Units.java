/*
 * Converts dp to whole pixels by the display density; for example, 24dp at density 2.75 gives 66.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public final class Units {
    private Units() {
    }

    /** dp to pixels */
    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return dp((float) dp);
    }
}
