/*
 * Binds the medical edit screen's views to the activity's fields, and clears them again. inject
 * must run after the layout is set, because it looks up each view by resource id in the given
 * source. reset drops the same ten references.
 */
package com.bralalia.babycare;

import butterknife.ButterKnife;

public class MedicalEditActivity$$ViewInjector {
  /**
   * Each lookup goes through ButterKnife's required-view finder, which fails rather than returning
   * null when the id is absent. The cast throws ClassCastException if the view found is of another
   * type, and the string names the field for that failure.
   */
  public static void inject(ButterKnife.Finder finder, final com.bralalia.babycare.MedicalEditActivity target, Object source) {
    target.treatTimeTitle = (android.widget.TextView) finder.findRequiredView(source, 2131624068, "field 'treatTimeTitle'");
    target.treatTimeInput = (android.widget.EditText) finder.findRequiredView(source, 2131624069, "field 'treatTimeInput'");
    target.treatTempTitle = (android.widget.TextView) finder.findRequiredView(source, 2131624070, "field 'treatTempTitle'");
    target.tempInput = (android.widget.EditText) finder.findRequiredView(source, 2131624071, "field 'tempInput'");
    target.tempUnit = (android.widget.TextView) finder.findRequiredView(source, 2131624072, "field 'tempUnit'");
    target.physicalTitle = (android.widget.TextView) finder.findRequiredView(source, 2131624073, "field 'physicalTitle'");
    target.physicalTreatmentInput = (android.widget.EditText) finder.findRequiredView(source, 2131624074, "field 'physicalTreatmentInput'");
    target.drugTitle = (android.widget.TextView) finder.findRequiredView(source, 2131624075, "field 'drugTitle'");
    target.drugTreatmentInput = (android.widget.EditText) finder.findRequiredView(source, 2131624076, "field 'drugTreatmentInput'");
    target.toolbar = (android.support.v7.widget.Toolbar) finder.findRequiredView(source, 2131624063, "field 'toolbar'");
  }

  /**
   * Nulls every bound field so the activity stops holding the views.
   */
  public static void reset(com.bralalia.babycare.MedicalEditActivity target) {
    target.treatTimeTitle = null;
    target.treatTimeInput = null;
    target.treatTempTitle = null;
    target.tempInput = null;
    target.tempUnit = null;
    target.physicalTitle = null;
    target.physicalTreatmentInput = null;
    target.drugTitle = null;
    target.drugTreatmentInput = null;
    target.toolbar = null;
  }
}
