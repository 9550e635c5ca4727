package com.bralalia.babycare;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bralalia.babycare.widget.PopView;

/**
 * Binds MainFragment's view fields from the layout inflated from fragment_main, so these ids must
 * exist there.
 */
public class MainFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MainFragment fragment, Object source)
  {
    fragment.monitorPopView = ((PopView)finder.findRequiredView(source, 2131624120, "field 'mMonitorPopView'"));
    fragment.medicalPopView = ((PopView)finder.findRequiredView(source, 2131624121, "field 'mMedicalPopView'"));
    fragment.historicalPopView = ((PopView)finder.findRequiredView(source, 2131624122, "field 'mHistoricalPopView'"));
    fragment.accountAvatar = ((ImageView)finder.findRequiredView(source, 2131624111, "field 'mAccountAvatar'"));
    fragment.accountStatus = ((TextView)finder.findRequiredView(source, 2131624117, "field 'mAccountStatus'"));
    fragment.accountName = ((TextView)finder.findRequiredView(source, 2131624118, "field 'mAccountName'"));
    fragment.progressBar = ((ProgressBar)finder.findRequiredView(source, 2131624077, "field 'mProgressBar'"));
  }

  /**
   * Nulls every bound field. It runs through ButterKnife.reset in onDestroyView, and the fields
   * must not be used after that.
   */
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
