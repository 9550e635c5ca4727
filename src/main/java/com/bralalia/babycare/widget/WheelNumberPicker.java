/*
 * Shows a bottom-panel number picker as a fragment whose views are added straight onto the
 * activity's window decor view instead of a container. A Builder packs the button titles and the
 * touch-outside flag into the fragment arguments, and build() calls show(), which clamps the start
 * value and commits an add transaction onto the back stack. onCreateView then reads theme
 * attributes, builds a dimming overlay plus the picker panel, fills one wheel with the integer
 * part and one with a single decimal digit, and animates both in. Clicking OK reports the two
 * wheels' combined value. Any dismissal removes the fragment, and onDestroyView animates out,
 * tells the listener whether it was canceled, and detaches the views after 300 ms.
 */
package com.bralalia.babycare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralalia.babycare.R;

import java.math.BigDecimal;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelNumberPicker extends Fragment implements View.OnClickListener {
	private float minValue;
	private float maxValue;
	/**
	 * Set by show() after clamping into [minValue, maxValue]. setupWheels splits it into its
	 * integer part and its first decimal digit.
	 */
	private float currentValue;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private LinearLayout pickerLayout;
	private View overlayView;
	private TextView cancelButton;
	private TextView okButton;
        /**
         * True whenever the picker is not shown. show() only proceeds and dismiss() only acts in
         * the matching state, so repeated calls are ignored.
         */
        private boolean isDismissed = true;
        /**
         * Passed to WheelPickerListener.onDismiss. It stays true for overlay or cancel dismissals
         * and is cleared only when OK is clicked.
         */
        private boolean cancelOnDismiss = true;
        private Attributes attributes;
        private WheelPickerListener listener;
	/**
	 * Window decor view that rootView is attached to in onCreateView and removed from after the
	 * exit animations.
	 */
	ViewGroup decorView;
	View rootView;

        /**
         * Animation that will slide out the dialog.
         */
	private Animation slideOutAnimation() {
		// Moves from the resting position down by one full height of the view, so the panel slides
		// off the bottom edge.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f);

		animation.setDuration(200);
		// Keeps the panel at the end position until rootView is removed 300 ms later. Without it
		// the panel would snap back into view after the 200 ms slide.
		animation.setFillAfter(true);

		return animation;
	}

        /**
         * Animation that will fade out the overlay.
         */
	private Animation fadeOutAnimation() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		animation.setFillAfter(true);

		return animation;
	}

        private void setupWheels() {
		cancelButton.setTextColor(attributes.cancelTextColor);
                okButton.setTextColor(attributes.okTextColor);
		// The casts truncate, so for min 2.5 and max 7.9 the integer wheel lists 2 through 7.
		int minimumValue = (int)minValue;
                int maximumValue = (int)maxValue;
                int value = (int)currentValue;
                // first decimal digit of the current value
                float decimalValue = new BigDecimal(Float.toString(currentValue)).subtract(new BigDecimal(Integer.toString((int)currentValue))).floatValue() * 10;
                // Going through the decimal strings keeps float error out of the subtraction: for
                // 3.7 it computes 3.7 − 3 = 0.7, and times ten gives digit 7.
                int decimal = (int)decimalValue;
                hourWheel = (WheelView)pickerLayout.findViewById(R.id.hourWheel);
                minuteWheel = (WheelView)pickerLayout.findViewById(R.id.minuteWheel);

                hourWheel.setVisibleItems(4);
                hourWheel.setWheelForeground(attributes.hourForeground);
		hourWheel.setWheelBackground(attributes.hourBackground);
		hourWheel.setShadowColor(-1, 0xaaffffff, 0xffffff);
		hourWheel.setViewAdapter(new NumericWheelAdapter(getActivity(),minimumValue, maximumValue));
		// Items are zero-based from minimumValue, so with minimum 2 and current 3.7 the wheel
		// starts at item 1, which shows 3.
		hourWheel.setCurrentItem(value - minimumValue);

                minuteWheel.setVisibleItems(4);
                minuteWheel.setWheelForeground(attributes.minuteForeground);
		minuteWheel.setWheelBackground(attributes.minuteBackground);
		minuteWheel.setShadowColor(-1, 0xaaffffff, 0xffffff);
		// Ten fixed items, 0 to 9, each drawn with a leading dot, so the second wheel reads as the
		// tenths digit.
		minuteWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9, ".%d"));
		// The digit doubles as the item index because this wheel starts at 0.
		minuteWheel.setCurrentItem(decimal);
                
                pickerLayout.setBackgroundDrawable(attributes.pickerBackground);
		pickerLayout.setPadding(attributes.padding, attributes.padding, attributes.padding, attributes.padding);
	}
        
        private Attributes readAttributes() {
		Attributes attributes = new Attributes(getActivity());
                // Resolves the WheelNumberPicker styleable through the theme's
                // wheelNumberPickerStyle attribute. The indexes 0 to 8 below are positions in
                // R.styleable.WheelNumberPicker.
                TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.WheelNumberPicker, R.attr.wheelNumberPickerStyle, 0);
                attributes.backgroundColor = typedArray.getColor(0,attributes.backgroundColor);
                Drawable foreground = typedArray.getDrawable(1);
		// When the theme leaves an entry unset, each drawable keeps its Attributes value, which is
		// null for all four wheel drawables.
		if(foreground != null) {
			attributes.hourForeground = foreground;
		}

		Drawable background = typedArray.getDrawable(2);
		if(background != null) {
			attributes.hourBackground = background;
		}

		foreground = typedArray.getDrawable(3);
		if(foreground != null) {
			attributes.minuteForeground = foreground;
		}

		background = typedArray.getDrawable(4);
		if(background != null) {
			attributes.minuteBackground = background;
		}

                attributes.cancelTextColor = typedArray.getColor(5, attributes.cancelTextColor);
                attributes.okTextColor = typedArray.getColor(6, attributes.okTextColor);
                
		attributes.padding = (int) typedArray.getDimension(7, attributes.padding);
                attributes.textSize = typedArray.getDimensionPixelSize(8, (int)attributes.textSize);
                // The array must be recycled after the last read, and nothing reads typedArray
                // afterwards.
                typedArray.recycle();
                
		return attributes;
	}

	private boolean isCancelableOnTouchOutside() {
		// Requires fragment arguments, as Builder.build() supplies through Fragment.instantiate. A
		// missing key reads as false.
		return getArguments().getBoolean("cancelable_ontouchoutside");
	}
		
        private View createPickerView(LayoutInflater inflater, ViewGroup container) {
		FrameLayout pickerView = new FrameLayout(getActivity());
		pickerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		overlayView = new View(getActivity());
		overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Semi-transparent black (alpha 136 of 255) dims the screen behind the panel.
		overlayView.setBackgroundColor(Color.argb(136, 0, 0, 0));
		// The id 110 is how onClick tells the overlay apart from the two buttons.
		overlayView.setId(110);
		overlayView.setOnClickListener(this);

		// attachToRoot is false because the panel goes into pickerView below, not into the
		// fragment container.
		pickerLayout = (LinearLayout)inflater.inflate(R.layout.wheel_number_picker, container, false);

		cancelButton = (TextView)pickerLayout.findViewById(R.id.cancelButton);
		cancelButton.setText(getArguments().getString("cancel_button_title"));
		cancelButton.setOnClickListener(this);

                okButton = (TextView)pickerLayout.findViewById(R.id.okButton);
                // The key must match toBundle(), which writes "ok_button_titles".
                okButton.setText(getArguments().getString("ok_button_titles"));
                okButton.setOnClickListener(this);
		FrameLayout.LayoutParams pickerLayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Bottom gravity with wrap-content height pins the panel to the bottom edge while the
		// overlay fills the whole frame.
		pickerLayoutParameters.gravity = Gravity.BOTTOM;
		pickerLayout.setLayoutParams(pickerLayoutParameters);
		pickerLayout.setOrientation(LinearLayout.VERTICAL);
		// The overlay is added first so the panel draws over it.
		pickerView.addView(overlayView);
		pickerView.addView(pickerLayout);
		return pickerView;
	}

        
	/**
	 * Entry point for callers: configure the Builder, then build() creates the picker and shows
	 * it.
	 */
	public static Builder newBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

        /**
         * Animation that will slide in the dialog. 
         */
	private Animation slideInAnimation() {
		// Starts one view height below the resting position and ends at it.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f);

		animation.setDuration(200);

		return animation;
	}

        /**
         * Animation that will fade in the overlay.
         */
	private Animation fadeInAnimation() {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);

		return animation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hides the soft keyboard of the focused view so it does not cover the bottom panel.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if(imm.isActive()) {
			View view = getActivity().getCurrentFocus();

			if(view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

		// Order matters here. Attributes must exist before setupWheels, and createPickerView must
		// first set pickerLayout and the buttons that setupWheels uses.
		attributes = readAttributes();
		rootView = createPickerView(inflater, container);

		decorView = (ViewGroup)getActivity().getWindow().getDecorView();

		setupWheels();

		// Views go onto the decor view, above the activity content, rather than into container.
		decorView.addView(rootView);

		overlayView.startAnimation(fadeInAnimation());
		pickerLayout.startAnimation(slideInAnimation());

		// The visible UI is already attached to decorView. The fragment's own view is whatever the
		// superclass returns.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
        
	public void dismiss() {
		if(!isDismissed) {
                        isDismissed = true;
                        // Undoes the addToBackStack from show(), then also removes the fragment
                        // with its own transaction.
                        getFragmentManager().popBackStack();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
		}
	}
            
        /**
         * Clamps currentVal into the range, so a range of 1 to 5 with a start of 7 gives 5. Calls
         * made while the picker is shown are ignored.
         */
        public void show(FragmentManager fragmentManager, String tag, float minVal, float maxVal, float currentVal) {
		if(isDismissed) {
			if(currentVal < minVal) {
				currentVal = minVal;
			}

			if(currentVal > maxVal) {
				currentVal = maxVal;
			}

			this.minValue = minVal;
			this.maxValue = maxVal;
			this.currentValue = currentVal;
			isDismissed = false;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this, tag);
			// The back stack entry lets the Back key pop the fragment, which also leads to
			// onDestroyView.
			transaction.addToBackStack(null);
			transaction.commit();
		}
        }
        
      	@Override
        public void onDestroyView() {
		pickerLayout.startAnimation(slideOutAnimation());
		overlayView.startAnimation(fadeOutAnimation());

		// The 300 ms matches the longer fade-out, so the views are detached only after both exit
		// animations have run.
		rootView.postDelayed(new Runnable() {
			public void run() {
				decorView.removeView(rootView);
			}
		}, 300L);

		// canceled is false only when OK was clicked before the removal ran.
		if(listener != null) {
			listener.onDismiss(this, cancelOnDismiss);
		}

		super.onDestroyView();
	}
        
	@Override
	public void onClick(View view) {
		// Overlay clicks do nothing unless touch-outside cancel is enabled. Both buttons always
		// dismiss.
		if(view.getId() == 110 && !isCancelableOnTouchOutside()) {
			return;
		} else {
			dismiss();
		}

        	if(view.getId() == R.id.okButton) {
            		if(listener != null) {
                    		// The reported value is the sum of the two wheels' getValue() results.
                    		listener.onValueSelected(this, Float.valueOf(hourWheel.getValue() + minuteWheel.getValue()));
                	}

			// dismiss() above only commits the removal, which runs later, so this flag is set
			// before onDestroyView reads it.
			cancelOnDismiss = false;
        	}
	}

        
	public void setListener(WheelPickerListener listener) {
		this.listener = listener;
	}

	/**
	 * onValueSelected fires only for OK. onDismiss fires on every removal, and canceled tells
	 * whether OK came first.
	 */
	public interface WheelPickerListener {
		public void onValueSelected(WheelNumberPicker picker, float value);

	        public void onDismiss(WheelNumberPicker picker, boolean canceled);
	}

	/**
	 * Style values for one picker, seeded with defaults in the constructor and overwritten by
	 * readAttributes wherever the theme sets them.
	 */
	static class Attributes {
	        //Context
	        private Context context;
	        //Colors
	        int backgroundColor;
	        //Drawables
	        Drawable hourForeground;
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

	        public Attributes(Context context) {
	                this.context = context;

	                this.pickerBackground = new ColorDrawable(Color.TRANSPARENT);
	                this.cancelTextColor = Color.WHITE;
	                this.okTextColor = Color.BLACK;
	                // 20 dp is converted with the current display density, so it becomes 40 px at
	                // density 2.
	                this.padding = dpToPx(20);
	        }

	        private int dpToPx(int dp) {
	                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	        }
	}

	/**
	 * Collects the options. Titles and the touch-outside flag travel in the fragment arguments,
	 * while range, listener and tag go directly to the picker.
	 */
	public static class Builder {
		private Context context;
		private FragmentManager fragmentManager;
	        private float minValue;
	        private float maxValue;
	        private float currentValue;
		private boolean cancelableOnTouchOutside;
		private String okTitle;
		private String cancelTitle;
		private WheelPickerListener listener;
		/**
		 * Tag used for the add transaction in show(). No setter changes it.
		 */
		private String tag = "holoWheel";

		public Builder(Context context, FragmentManager fragmentManager) {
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
	         * No checks here; show() clamps currentValue into the range.
	         */
	        public Builder setRange(float minValue, float maxValue, float currentValue) {
	                this.minValue = minValue;
	                this.maxValue = maxValue;
	                this.currentValue = currentValue;
	                return this;
	        }

		public Builder setCancelButtonTitle(int cancelButtonTitle) {
			return setCancelButtonTitle(context.getString(cancelButtonTitle));
		}

		public Builder setCancelButtonTitle(String cancelButtonTitle) {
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
		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			this.cancelableOnTouchOutside = cancelable;
			return this;
		}

	        /**
	         * Sets the OK button title by String resource.
	         *
	         * @param okButtonTitle String resource for the button's title.
	         * @return The builder object(for method chaining).
	         */
		public Builder setOkButtonTitle(int okButtonTitle) {
			return setOkButtonTitle(context.getString(okButtonTitle));
		}

	        /**
	         * Sets the OK button title.
	         *
	         * @param okButtonTitle The button's title.
	         * @return The builder object(for method chaining).
	         */
		public Builder setOkButtonTitle(String okButtonTitle) {
			this.okTitle = okButtonTitle;
			return this;
		}

	 	public WheelNumberPicker build() {
			// Fragment.instantiate attaches toBundle() as the arguments, from which the picker
			// reads its titles and touch-outside flag.
			WheelNumberPicker picker = (WheelNumberPicker)Fragment.instantiate(context, WheelNumberPicker.class.getName(), toBundle());
	                picker.setListener(listener);
	                // build() also shows the picker, so calling it commits the add transaction.
	                picker.show(fragmentManager, tag, this.minValue, this.maxValue, this.currentValue);
	                return picker;
	        }

		public Builder setListener(WheelPickerListener listener) {
			this.listener = listener;
			return this;
		}
	}
}
