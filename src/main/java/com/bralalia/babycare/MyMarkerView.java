/*
 * Draws the popup shown over a touched chart point, styled by the data set the point belongs to.
 * The chart passes the entry and its data set index to refreshContent before drawing, then uses
 * the two offsets to place the view centred above the point. Data set 0 gets the temperature
 * styling with the short unit suffix; data set 1 gets the position font and a digit from 1 to 6
 * chosen by the entry's value.
 */
package com.bralalia.babycare;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Utils;

/**
 * Custom implementation of the MarkerView.
 */
public class MyMarkerView extends MarkerView {

	/**
	 * Both views come from the layout passed to the constructor, which must contain these ids.
	 */
	private TextView tvContent;
    private View background;

	public MyMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);
        background = findViewById(R.id.layout_marker_background);
		tvContent = (TextView) findViewById(R.id.text_marker_content);
	}

	@Override
	public void refreshContent(Entry e, int dataSetIndex) {

		// Candle entries show their high value formatted by the chart library to two decimals.
		if (e instanceof CandleEntry) {

			CandleEntry ce = (CandleEntry) e;

			tvContent.setText("" + Utils.formatNumber(ce.getHigh(), 2, true));
		} else {
			// Each branch sets font, colour, size and background as well as the text, so styling
			// from a previous touch on the other set is fully replaced.
			if (dataSetIndex == 0) {
                tvContent.setTypeface(App.lcdTypeface);
                tvContent.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                background.setBackgroundResource(R.drawable.shape_capsule_blue);
				tvContent.setText(e.getVal() + App.temperatureUnitShort);
			} else if (dataSetIndex == 1) {
                tvContent.setTypeface(App.positionTypeface);
                tvContent.setTextColor(getResources().getColor(android.R.color.holo_purple));
                tvContent.setTextSize(60f);
                background.setBackgroundResource(R.drawable.shape_capsule_purple);
                // Only the values 32, 34, 36, 38, 40 and 42 set text. Any other value, including a
                // fractional one truncated by the int cast (33.9 becomes 33), leaves the previous
                // text in place.
                switch ((int)e.getVal()) {
                    case 32:
                        tvContent.setText("1");
                        break;
                    case 34:
                        tvContent.setText("2");
                        break;
                    case 36:
                        tvContent.setText("3");
                        break;
                    case 38:
                        tvContent.setText("4");
                        break;
                    case 40:
                        tvContent.setText("5");
                        break;
                    case 42:
                        tvContent.setText("6");
                        break;
                }

            }
		}
	}

	/**
	 * Half the width to the left puts the marker's centre on the point's x position.
	 */
	@Override
	public int getXOffset() {
		// this will center the marker-view horizontally
		return -(getWidth() / 2);
	}

	/**
	 * Moving up by the full height puts the marker's bottom edge at the point.
	 */
	@Override
	public int getYOffset() {
		// this will cause the marker-view to be above the selected value
		return -getHeight();
	}
}
