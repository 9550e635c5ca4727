package com.bralalia.babycare.utils;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Labels of the temperature axis, with one decimal, e.g. 37.0.
 */
public class TemperatureFormatter implements ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("##0.0");

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
