package com.bralalia.babycare.utils;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * Labels of the position axis (0.5 to 6.5). Positions 1 to 6 become the characters "1" to "6",
 * which the position typeface draws as icons, like MyMarkerView does; other values get no label.
 */
public class PositionIconFormatter implements ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        int position = Math.round(value);
        if (position >= 1 && position <= 6) {
            return String.valueOf(position);
        }
        return "";
    }
}
