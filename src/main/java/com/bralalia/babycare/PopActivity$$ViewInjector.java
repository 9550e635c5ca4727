/*
 * Binds the activity's drawer layout and toolbar fields to views found by resource id, and reset
 * sets both back to null.
 */
package com.bralalia.babycare;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

public class PopActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.bralalia.babycare.PopActivity target, Object source) {
    View view;
    // The field description lets ButterKnife name the missing view in its error; each cast assumes
    // the id resolves to that widget type.
    view = finder.findRequiredView(source, 2131624064, "field 'drawerLayout'");
    target.drawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, 2131624063, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
  }

  public static void reset(com.bralalia.babycare.PopActivity target) {
    target.drawerLayout = null;
    target.toolbar = null;
  }
}
