package com.bralalia.babycare.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Styling values for the picker. The constructor sets defaults, and readAttributes() overrides
 * them from the theme.
 */
class WheelNumberPicker$Attributes {
        //Context
        private Context context;
        //Colors
        int backgroundColor;
        //Drawables
        Drawable hourForeground;
        /**
         * These stay null unless the theme provides them.
         */
        Drawable hourBackground;
        Drawable minuteForeground;
        Drawable minuteBackground;
        Drawable pickerBackground;
        //Ints
        int cancelTextColor;
        int okTextColor;
        int padding;
        //Floats
        float textSize;

        public WheelNumberPicker$Attributes(Context context) {
                this.context = context;

                // readAttributes() never replaces this.
                this.pickerBackground = new ColorDrawable(Color.TRANSPARENT);
                this.cancelTextColor = Color.WHITE;
                this.okTextColor = Color.BLACK;
                this.padding = dpToPx(20);
        }

        private int dpToPx(int dp) {
                // For example, 20 dp at density 2.0 gives 40 px. The cast truncates.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
}
