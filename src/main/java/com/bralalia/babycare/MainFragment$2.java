package com.bralalia.babycare;

import android.view.MotionEvent;
import android.view.View;

class MainFragment$2
  implements View.OnTouchListener
{
  final MainFragment fragment;

  MainFragment$2(MainFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      this.fragment.medicalSpring.setEndValue(1.0D);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.fragment.medicalSpring.setEndValue(0.0D);
      break;
    default:
      break;
    }
    // Returning false leaves the event to the view. ACTION_UP then reaches this listener only if
    // the view consumed ACTION_DOWN.
    return false;
  }
}
