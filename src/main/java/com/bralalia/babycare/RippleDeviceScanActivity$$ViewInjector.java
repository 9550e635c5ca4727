/*
 * Binds the three view fields of RippleDeviceScanActivity from a source through ButterKnife's
 * Finder. inject looks up each required view by id, casts it to the field's type and stores it on
 * the target, so it must run before the activity uses those fields.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife.Finder;

import com.skyfishjy.library.RippleBackground;

public class RippleDeviceScanActivity$$ViewInjector {
  public static void inject(Finder finder, final com.bralalia.babycare.RippleDeviceScanActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624088, "field 'rippleBackground'");
    target.rippleBackground = (RippleBackground) view;
    view = finder.findRequiredView(source, 2131624089, "field 'centralView'");
    target.centralView = (ImageView) view;
    view = finder.findRequiredView(source, 2131624063, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
  }

  /**
   * Sets the same three fields back to null, undoing inject.
   */
  public static void reset(com.bralalia.babycare.RippleDeviceScanActivity target) {
    target.rippleBackground = null;
    target.centralView = null;
    target.toolbar = null;
  }
}
