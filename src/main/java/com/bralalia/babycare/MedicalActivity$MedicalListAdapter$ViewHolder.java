package com.bralalia.babycare;

import android.widget.TextView;

/**
 * Caches a row's text view so the row can be rebound without another lookup.
 */
class MedicalActivity$MedicalListAdapter$ViewHolder
{
  TextView textView;
  final MedicalActivity$MedicalListAdapter adapter;

  MedicalActivity$MedicalListAdapter$ViewHolder(MedicalActivity$MedicalListAdapter adapter)
  {
    this.adapter = adapter;
  }
}
