package com.bralalia.babycare;

import android.view.MotionEvent;
import android.view.View;

class MainFragment$3
  implements View.OnTouchListener
{
  final MainFragment fragment;

  MainFragment$3(MainFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      this.fragment.historicalSpring.setEndValue(1.0D);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.fragment.historicalSpring.setEndValue(0.0D);
      break;
    default:
      break;
    }
    // Returning false leaves the event to the view. The release reaches this listener only if the
    // view consumed ACTION_DOWN.
    return false;
  }
}
