package com.bralalia.babycare.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Collects picker options. build() creates the fragment and shows it at once.
 */
public class WheelNumberPicker$Builder {
	private Context context;
	private FragmentManager fragmentManager;
        /**
         * If setRange() is not called, min, max and current all stay 0.
         */
        private float minValue;
        private float maxValue;
        private float currentValue;
	private boolean cancelableOnTouchOutside;
	private String okTitle;
	private String cancelTitle;
	private WheelNumberPicker$WheelPickerListener listener;
	/**
	 * The fragment tag used when the picker is added in build().
	 */
	private String tag = "holoWheel";

	public WheelNumberPicker$Builder(Context context, FragmentManager fragmentManager) {
		this.context = context;
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Becomes the fragment's arguments. The picker reads its button titles and
	 * "cancelable_ontouchoutside" from them.
	 */
	public Bundle toBundle() {
		Bundle arguments = new Bundle();
		arguments.putString("cancel_button_title", cancelTitle);
		arguments.putString("ok_button_titles", okTitle);
		arguments.putBoolean("cancelable_ontouchoutside", cancelableOnTouchOutside);
		return arguments;
	}

        /**
         * No check is made here. show() clamps currentValue into the range.
         */
        public WheelNumberPicker$Builder setRange(float minValue, float maxValue, float currentValue) {
                this.minValue = minValue;
                this.maxValue = maxValue;
                this.currentValue = currentValue;
                return this;
        }
        
	public WheelNumberPicker$Builder setCancelButtonTitle(int cancelButtonTitle) {
		return setCancelButtonTitle(context.getString(cancelButtonTitle));
	}

	public WheelNumberPicker$Builder setCancelButtonTitle(String cancelButtonTitle) {
		this.cancelTitle = cancelButtonTitle;
		return this;
	}

        /**
         * Sets if the picker can be dismissed, by touching outside of it's area.
         *
         * @param cancelable If the picker can be canceled(dismissed) by touching outside.
         *
         * @return The builder object(for method chaining).
         */
	public WheelNumberPicker$Builder setCancelableOnTouchOutside(boolean cancelable) {
		this.cancelableOnTouchOutside = cancelable;
		return this;
	}

        /**
         * Sets the OK button title by String resource.
         *
         * @param okButtonTitle String resource for the button's title.
         * @return The builder object(for method chaining).
         */
	public WheelNumberPicker$Builder setOkButtonTitle(int okButtonTitle) {
		return setOkButtonTitle(context.getString(okButtonTitle));
	}

        /**
         * Sets the OK button title.
         *
         * @param okButtonTitle The button's title.
         * @return The builder object(for method chaining).
         */
	public WheelNumberPicker$Builder setOkButtonTitle(String okButtonTitle) {
		this.okTitle = okButtonTitle;
		return this;
	}

 	public WheelNumberPicker build() {
		// Created with the arguments bundle so that the picker can read its options through
		// getArguments().
		WheelNumberPicker picker = (WheelNumberPicker)Fragment.instantiate(context, WheelNumberPicker.class.getName(), toBundle());
                picker.setListener(listener);
                // Showing happens here, so each build() call adds a new picker.
                picker.show(fragmentManager, tag, this.minValue, this.maxValue, this.currentValue);
                return picker;
        }
        
	public WheelNumberPicker$Builder setListener(WheelNumberPicker$WheelPickerListener listener) {
		this.listener = listener;
		return this;
	}
}
