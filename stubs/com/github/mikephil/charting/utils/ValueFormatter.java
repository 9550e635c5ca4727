/* Stand-in for the chart library's value formatter: turns an axis value into its label. */
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
