/*
 * Binds MainFragment's seven view fields to views that ButterKnife's Finder looks up in source,
 * and clears them again. inject must run before the fragment touches any of those fields. After
 * reset every field is null, so no code may use them until inject runs again.
 */
package com.bralalia.babycare;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bralalia.babycare.widget.PopView;

public class MainFragment$$ViewInjector
{
  /**
   * Each lookup is required, so a view missing from source makes the Finder fail instead of
   * leaving a field null; the quoted text names the field in that failure.
   */
  public static void inject(ButterKnife.Finder finder, MainFragment fragment, Object source)
  {
    fragment.monitorPopView = ((PopView)finder.findRequiredView(source, 2131624120, "field 'monitorPopView'"));
    fragment.medicalPopView = ((PopView)finder.findRequiredView(source, 2131624121, "field 'medicalPopView'"));
    fragment.historicalPopView = ((PopView)finder.findRequiredView(source, 2131624122, "field 'historicalPopView'"));
    fragment.accountAvatar = ((ImageView)finder.findRequiredView(source, 2131624111, "field 'accountAvatar'"));
    fragment.accountStatus = ((TextView)finder.findRequiredView(source, 2131624117, "field 'accountStatus'"));
    fragment.accountName = ((TextView)finder.findRequiredView(source, 2131624118, "field 'accountName'"));
    fragment.progressBar = ((ProgressBar)finder.findRequiredView(source, 2131624077, "field 'progressBar'"));
  }

  public static void reset(MainFragment fragment)
  {
    fragment.monitorPopView = null;
    fragment.medicalPopView = null;
    fragment.historicalPopView = null;
    fragment.accountAvatar = null;
    fragment.accountStatus = null;
    fragment.accountName = null;
    fragment.progressBar = null;
  }
}
