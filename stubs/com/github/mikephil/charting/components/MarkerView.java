/* Stand-in for the chart library's marker view: a layout shown over a highlighted value. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Only inflates; the library's marker also measures and lays itself out here.
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Shows entry e of data set dataSetIndex. */
    public abstract void refreshContent(Entry e, int dataSetIndex);

    public abstract int getXOffset();

    public abstract int getYOffset();
}
