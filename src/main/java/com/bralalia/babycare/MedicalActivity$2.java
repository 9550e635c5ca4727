package com.bralalia.babycare;

import android.view.View;
import android.widget.AdapterView;

class MedicalActivity$2
  implements AdapterView.OnItemClickListener
{
  final MedicalActivity activity;

  MedicalActivity$2(MedicalActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // position indexes medicalRecords directly. This holds because the displayed medicalTimes was
    // built from it in the same order.
    this.activity.openMedicalEditor(this.activity.medicalRecords.get(position));
  }
}
