package com.bralalia.babycare;

import android.view.MotionEvent;
import android.view.View;

class MainFragment$1
  implements View.OnTouchListener
{
  final MainFragment fragment;

  MainFragment$1(MainFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // A press passes 1.0 and a release or cancel passes 0.0. The listener maps these to scale 0.5
    // and 1.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      this.fragment.monitorSpring.setEndValue(1.0D);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.fragment.monitorSpring.setEndValue(0.0D);
      break;
    default:
      break;
    }
    // Returning true consumes every event, so this listener sees the whole gesture and the tile's
    // own touch handling does not.
    return true;
  }
}
