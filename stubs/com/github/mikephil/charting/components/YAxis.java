/*
 * Stand-in for the chart library's y axis: keeps its limit lines, minimum and maximum. Other
 * settings are kept and ignored.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final List<LimitLine> limitLines = new ArrayList<LimitLine>();
    /**
     * NaN marks an unset bound; when none is set, the library's axis instead reports a bound it
     * worked out from the chart data.
     */
    private float minimum = Float.NaN;
    private float maximum = Float.NaN;

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    /** Removes all limit lines. */
    public void removeAllLimitLines() {
        limitLines.clear();
    }

    /** Axis minimum. */
    public void setAxisMinValue(float min) {
        minimum = min;
    }

    /** Axis maximum. */
    public void setAxisMaxValue(float max) {
        maximum = max;
    }

    /** The axis minimum, NaN when not set. */
    public float getAxisMinimum() {
        return minimum;
    }

    /** The axis maximum, NaN when not set. */
    public float getAxisMaximum() {
        return maximum;
    }

    public void c(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void a(int color) {
    }

    public void a(float value) {
    }

    public void a(boolean value) {
    }

    public void b(boolean value) {
    }

    public void b(int value) {
    }

    public void d(boolean value) {
    }
}
