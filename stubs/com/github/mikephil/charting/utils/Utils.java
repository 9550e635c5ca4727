/* Stand-in for the chart library's utilities: dp conversion and number formatting. */
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.NumberFormat;

public class Utils {

    private static DisplayMetrics metrics;

    /** Keeps the display metrics used by convertDpToPixel(float). */
    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    /** Converts dp to pixels with the display density. */
    public static float convertDpToPixel(float dp) {
        // Before init this uses the system's metrics; the library instead logs an error and
        // returns dp unconverted.
        DisplayMetrics m = metrics != null ? metrics : Resources.getSystem().getDisplayMetrics();
        return dp * m.density;
    }

    /** Formats a number with the given decimal digits, with or without a thousands separator. */
    public static String formatNumber(float number, int digits, boolean separateThousands) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(number);
    }
}
