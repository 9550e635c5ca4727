/*
 * Binds the list, empty-state text and toolbar fields of SimpleHistoricalActivity to their views
 * by id, and reset clears them again. findRequiredView fails when a view is absent, and the quoted
 * text names the field in that failure.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SimpleHistoricalActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final SimpleHistoricalActivity target, Object source) {
        target.monitorListView = (ListView) finder.findRequiredView(source, 2131624061, "field 'monitorListView'");
        target.noDataIconView = (TextView) finder.findRequiredView(source, 2131624062, "field 'noDataIconView'");
        target.toolbar = (Toolbar) finder.findRequiredView(source, 2131624063, "field 'toolbar'");

    }

    /**
     * Nulls each field that inject set, so the activity no longer holds these views.
     */
    public static void reset(SimpleHistoricalActivity target) {
        target.monitorListView = null;
        target.noDataIconView = null;
        target.toolbar = null;
    }
}
