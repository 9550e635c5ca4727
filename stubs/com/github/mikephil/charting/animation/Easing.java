/* Stand-in for the chart library's easing functions (animations are not played). */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        /**
         * The library's enum has many more options.
         */
        EaseInOutQuart
    }
}
