/* Stand-in for the chart library's line data: the x labels and the data sets. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> sets = new ArrayList<LineDataSet>();

    public LineData(List<String> xVals) {
        this(xVals, null);
    }

    public LineData(List<String> xVals, List<LineDataSet> sets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        if (sets != null) {
            this.sets.addAll(sets);
        }
    }

    /** Data set i, or null. */
    public LineDataSet getDataSetByIndex(int i) {
        return i >= 0 && i < sets.size() ? sets.get(i) : null;
    }

    /** Adds an entry to data set i. */
    public void addEntry(Entry e, int i) {
        LineDataSet set = getDataSetByIndex(i);
        // An out-of-range index drops the entry silently; the library also logs an error in that
        // case.
        if (set != null) {
            set.addEntry(e);
        }
    }

    /** The number of data sets. */
    public int getDataSetCount() {
        return sets.size();
    }

    public List<String> getXVals() {
        return xVals;
    }
}
