/* Stand-in for the chart library's candle entry: an entry with a high value. */
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(int xIndex, float high) {
        // The value is the high here; the library's candle value is the midpoint of high and low.
        super(high, xIndex);
        this.high = high;
    }

    /** The high value. */
    public float getHigh() {
        return high;
    }
}
