package com.bralalia.babycare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralalia.babycare.utils.L;

class MainFragment$4 extends BroadcastReceiver
{
  final MainFragment fragment;

  MainFragment$4(MainFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    L.d("onReceive: " + action);
    // isAdded covers broadcasts arriving while detached, when getActivity() is null. Only state 2
    // shows a number worth reformatting.
    if (("com.vo.bct.ACTION_TEMP_FORMAT_CHANGE".equals(action)) && (this.fragment.isAdded()))
      if (((PopActivity)this.fragment.getActivity()).account.getState() == 2)
        this.fragment.formatTemperature();
  }
}
