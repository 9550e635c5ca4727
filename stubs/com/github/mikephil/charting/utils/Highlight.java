/* Stand-in for the chart library's highlight: which data set a highlighted value belongs to. */
package com.github.mikephil.charting.utils;

public class Highlight {

    private final int dataSetIndex;

    public Highlight(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    /** The index of the highlighted data set. */
    public int a() {
        return dataSetIndex;
    }
}
