/* Stand-in for the chart library's colour helpers. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** The holo blue colour. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
