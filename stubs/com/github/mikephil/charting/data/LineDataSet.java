/*
 * Stand-in for the chart library's line data set: a labelled list of entries drawn in one colour.
 * Styling setters other than the line colour are kept and ignored.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(51, 181, 229);

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
        this.label = label;
    }

    /** The number of entries. */
    public int getEntryCount() {
        return entries.size();
    }

    /** The entry at x index x, or null. */
    public Entry getEntryForXIndex(int x) {
        if (x >= 0 && x < entries.size() && entries.get(x).getXIndex() == x) {
            return entries.get(x);
        }
        for (Entry e : entries) {
            if (e.getXIndex() == x) {
                return e;
            }
        }
        // With no exact match this gives null; the library's lookup instead returns the entry at
        // the nearest x index.
        return null;
    }

    void addEntry(Entry e) {
        entries.add(e);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** The line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void a(boolean value) {
    }

    public void b(boolean value) {
    }

    public void a(int color) {
    }

    public void g(int color) {
    }

    public void h(int color) {
    }

    public void i(int value) {
    }

    public void a(float value) {
    }

    public void b(float value) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }
}
