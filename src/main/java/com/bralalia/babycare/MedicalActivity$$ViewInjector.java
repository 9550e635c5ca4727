/*
 * Binds MedicalActivity's list, placeholder text view and toolbar to views found in source through
 * ButterKnife's Finder, failing on any missing view.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MedicalActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MedicalActivity activity, Object source)
  {
    activity.medicalListView = ((ListView)finder.findRequiredView(source, 2131624067, "field 'medicalListView'"));
    activity.noDataIconView = ((TextView)finder.findRequiredView(source, 2131624062, "field 'noDataIconView'"));
    activity.toolbar = ((Toolbar)finder.findRequiredView(source, 2131624063, "field 'toolbar'"));
  }

  /**
   * Sets all three fields back to null, undoing inject.
   */
  public static void reset(MedicalActivity activity)
  {
    activity.medicalListView = null;
    activity.noDataIconView = null;
    activity.toolbar = null;
  }
}
