/* Stand-in for the chart library's highlight: which data set a highlighted value belongs to. */
package com.github.mikephil.charting.utils;

public class Highlight {

    /**
     * This is never set, so it is always 0; the library's highlight takes the data set index in
     * its constructor.
     */
    private int dataSetIndex;

    /** The index of the highlighted data set. */
    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
