/*
 * Assigns the title text, content text and toolbar of TermsAndConditionsActivity from the views
 * with these ids, failing through findRequiredView when one is absent. reset sets all three back
 * to null.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TermsAndConditionsActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final TermsAndConditionsActivity target, Object source) {
        target.titleText = (TextView) finder.findRequiredView(source, 2131624059, "field 'titleText'");
        target.contentText = (TextView) finder.findRequiredView(source, 2131624094, "field 'contentText'");
        target.toolbar = (Toolbar) finder.findRequiredView(source, 2131624063, "field 'toolbar'");

    }

    public static void reset(TermsAndConditionsActivity target) {
        target.titleText = null;
        target.contentText = null;
        target.toolbar = null;
    }
}
