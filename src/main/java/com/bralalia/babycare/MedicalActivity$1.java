package com.bralalia.babycare;

import android.view.View;

class MedicalActivity$1
  implements View.OnClickListener
{
  final MedicalActivity activity;

  MedicalActivity$1(MedicalActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    // The toolbar's navigation icon acts like the back key.
    this.activity.onBackPressed();
  }
}
