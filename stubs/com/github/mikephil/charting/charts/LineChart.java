/*
 * Stand-in for the chart library's line chart: keeps its data, description and axes, and draws
 * each data set as a polyline in its colour, with the left axis' limit lines and the
 * description. Touch, zoom and animation settings are kept and ignored.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends View {

    private LineData data;
    private String description = "";
    private String noDataText;
    private Typeface descriptionTypeface;
    private Highlight[] highlighted;
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is kept but never used here, and every data set is scaled on the left axis'
     * range. The library scales right-dependent sets on the right axis.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The legend is kept but never drawn, unlike the library's chart, which draws it.
     */
    public Legend getLegend() {
        return legend;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * With no data, only this text is drawn, centred, whereas the library draws its own no-data
     * message with this text below it.
     */
    public void setNoDataTextDescription(String text) {
        noDataText = text;
    }

    public void setDescriptionTypeface(Typeface typeface) {
        descriptionTypeface = typeface;
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** Highlights a value, or clears the highlight when h is null. */
    public void highlightTouch(Highlight h) {
        highlighted = h == null ? null : new Highlight[] { h };
        invalidate();
    }

    /** Data changed: redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Animates the chart (not played). */
    public void a(int durationMillis, Easing.EasingOption easing) {
    }

    /** Visible y range (ignored). */
    public void setVisibleYRange(float range, YAxis.AxisDependency axis) {
    }

    /**
     * The marker view is dropped, so a highlight shows no marker, unlike the library.
     */
    public void setMarkerView(MarkerView markerView) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = Utils.convertDpToPixel(16);
        float left = pad, top = pad, right = getWidth() - pad, bottom = getHeight() - 2 * pad;
        paint.setTypeface(descriptionTypeface);
        paint.setTextSize(Utils.convertDpToPixel(12));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        if (data == null) {
            if (noDataText != null) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        if (description != null && description.length() > 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, getHeight() - pad, paint);
        }
        if (right <= left || bottom <= top) {
            return;
        }

        // the y range: the left axis' minimum and maximum, else the data and limit lines
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        int xCount = data.getXVals().size();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (Entry e : data.getDataSetByIndex(s).getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                xCount = Math.max(xCount, e.getXIndex() + 1);
            }
        }
        List<LimitLine> limitLines = axisLeft.getLimitLines();
        for (LimitLine line : limitLines) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) {
            min = axisLeft.getAxisMinimum();
        }
        if (!Float.isNaN(axisLeft.getAxisMaximum())) {
            max = axisLeft.getAxisMaximum();
        }
        if (min > max) {
            min = 0;
            max = 1;
        } else if (min == max) {
            min -= 1;
            max += 1;
        }
        float xStep = (right - left) / Math.max(1, xCount - 1);
        float yScale = (bottom - top) / (max - min);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LimitLine line : limitLines) {
            line.draw(canvas, left, right, bottom - (line.getLimit() - min) * yScale);
        }
        paint.setStrokeWidth(Utils.convertDpToPixel(2));
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - min) * yScale;
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, Utils.convertDpToPixel(2.5f), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}
