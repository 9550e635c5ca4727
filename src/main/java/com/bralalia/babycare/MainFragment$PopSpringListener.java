package com.bralalia.babycare;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringUtil;

/**
 * One listener for all three springs. It scales the matching tile, and at rest it opens that
 * tile's screen.
 */
class MainFragment$PopSpringListener extends SimpleSpringListener
{
  final MainFragment fragment;

  MainFragment$PopSpringListener(MainFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onSpringUpdate(Spring spring)
  {
    // scale between 1 and .5
    float mappedValue = (float)SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0.0D, 1.0D, 1.0D, 0.5D);
    if (spring == this.fragment.monitorSpring)
    {
      this.fragment.monitorPopView.setScaleX(mappedValue);
      this.fragment.monitorPopView.setScaleY(mappedValue);
    }
    else if (spring == this.fragment.medicalSpring)
    {
      this.fragment.medicalPopView.setScaleX(mappedValue);
      this.fragment.medicalPopView.setScaleY(mappedValue);
    }
    else if (spring == this.fragment.historicalSpring)
    {
      this.fragment.historicalPopView.setScaleX(mappedValue);
      this.fragment.historicalPopView.setScaleY(mappedValue);
    }
  }

  @Override
  public void onSpringAtRest(Spring spring)
  {
    // Exact comparison with 0.0, so nothing opens while spring.getCurrentValue() reads anything else, such as
    // during the press toward 1.0.
    if ((spring == this.fragment.monitorSpring) && (spring.getCurrentValue() == 0.0D))
    {
      // get defined MAC address
      if ((!TextUtils.isEmpty(((PopActivity)this.fragment.getActivity()).deviceAddress)) && (((PopActivity)this.fragment.getActivity()).account.getState() == 2))
      {
        // show single monitor temperature
        Intent monitorIntent = new Intent(this.fragment.getActivity(), MonitorActivity.class);
        monitorIntent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
        // 1003 lets the main screen move off a child deleted from the monitor.
        this.fragment.getActivity().startActivityForResult(monitorIntent, 1003);
      }
      else if (!((PopActivity)this.fragment.getActivity()).connected)
      {
        if (((App)this.fragment.getActivity().getApplication()).bluetoothService.isBluetoothEnabled())
        {
          // bluetooth enabled, jump to BLE device scan screen
          Intent intent = new Intent(this.fragment.getActivity(), RippleDeviceScanActivity.class);
          this.fragment.getActivity().startActivityForResult(intent, 1002);
        }
        else
        {
          ((PopActivity)this.fragment.getActivity()).showBluetoothDialog();
        }
      }
      else
      {
        Toast.makeText(this.fragment.getActivity(), R.string.ble_service_busy, Toast.LENGTH_SHORT).show();
      }
    }
    else if ((spring == this.fragment.medicalSpring) && (spring.getCurrentValue() == 0.0D))
    {
      Intent intent = new Intent(this.fragment.getActivity(), MedicalActivity.class);
      intent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
      this.fragment.startActivity(intent);
    }
    else if ((spring == this.fragment.historicalSpring) && (spring.getCurrentValue() == 0.0D))
    {
      Intent intent = new Intent(this.fragment.getActivity(), SimpleHistoricalActivity.class);
      intent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
      this.fragment.startActivity(intent);
    }
  }
}
