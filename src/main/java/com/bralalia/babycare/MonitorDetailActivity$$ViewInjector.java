/*
 * Binds the seven view fields of MonitorDetailActivity to views looked up by id in the given
 * source, and clears them again. inject must run after the activity's layout is set so each lookup
 * can succeed. The string passed with each id names the field for the error that findRequiredView
 * raises when that view is missing.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;

public class MonitorDetailActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final MonitorDetailActivity target, Object source) {
        target.tookTimeView = (TextView) finder.findRequiredView(source, R.id.text_took_time, "field 'tookTimeView'");
        target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
        target.highestView = (TextView) finder.findRequiredView(source, R.id.text_highest, "field 'highestView'");
        target.chart = (LineChart) finder.findRequiredView(source, R.id.chart, "field 'chart'");
        target.positionTitle = (TextView) finder.findRequiredView(source, R.id.text_title, "field 'positionTitle'");
        target.positionSwitch = (Switch) finder.findRequiredView(source, R.id.switch_position, "field 'positionSwitch'");
        target.toolbar = (Toolbar) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    }

    /**
     * Nulls every field that inject set, so the activity no longer holds its views; inject must
     * run again before any of them is used.
     */
    public static void reset(MonitorDetailActivity target) {
        target.tookTimeView = null;
        target.progressBar = null;
        target.highestView = null;
        target.chart = null;
        target.positionTitle = null;
        target.positionSwitch = null;
        target.toolbar = null;
    }
}
