package com.bralalia.babycare.widget;

/**
 * Callbacks from the picker. onValueSelected fires only for the OK button.
 */
public interface WheelNumberPicker$WheelPickerListener {
	public void onValueSelected(WheelNumberPicker picker, float value);

        /**
         * "canceled" is the picker's cancelOnDismiss flag.
         */
        public void onDismiss(WheelNumberPicker picker, boolean canceled);
}
