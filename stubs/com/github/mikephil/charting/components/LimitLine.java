/* Stand-in for the chart library's limit line: a labelled horizontal line at a value. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.utils.Utils;

public class LimitLine {

    public enum LimitLabelPosition {
        POS_LEFT, POS_RIGHT
    }

    private final float limit;
    private final String label;
    private int lineColor = Color.rgb(237, 91, 91);
    private int textColor = Color.BLACK;
    private float lineWidth = 1f;
    private float textSize = 10f;
    private float[] dash;
    private LimitLabelPosition labelPosition = LimitLabelPosition.POS_RIGHT;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        // The width is stored unchecked; the library's setter first clamps it to between 0.2 and
        // 12 dp, so widths outside that range draw differently here.
        lineWidth = width;
    }

    /** Line colour. */
    public void setLineColor(int color) {
        lineColor = color;
    }

    /** Label colour. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Label size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    /** Draws the line dashed. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[] { lineLength, spaceLength, phase };
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    /** Draws the line at height y from left to right, with its label above it. */
    public void draw(Canvas canvas, float left, float right, float y) {
        // The library's limit line draws nothing itself, since its axis renderer draws it, so this
        // method has no counterpart there.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(Utils.convertDpToPixel(lineWidth));
        if (dash != null) {
            paint.setPathEffect(new DashPathEffect(new float[] { dash[0], dash[1] }, dash[2]));
        }
        Path path = new Path();
        path.moveTo(left, y);
        path.lineTo(right, y);
        canvas.drawPath(path, paint);
        if (label != null && label.length() > 0) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(textColor);
            text.setTextSize(Utils.convertDpToPixel(textSize));
            float offset = Utils.convertDpToPixel(4);
            if (labelPosition == LimitLabelPosition.POS_LEFT) {
                text.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, left + offset, y - offset, text);
            } else {
                text.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, right - offset, y - offset, text);
            }
        }
    }
}
