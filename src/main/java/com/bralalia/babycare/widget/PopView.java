package com.bralalia.babycare.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralalia.babycare.App;

/**
 * A pressable tile of the home screen: a frame with a centred white title.
 */
public class PopView extends FrameLayout {

    private TextView titleView;

    public PopView(Context context) {
        this(context, null);
    }

    public PopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        if (App.bookTypeface != null) {
            titleView.setTypeface(App.bookTypeface);
        }
        addView(titleView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Clickable, so the tile keeps receiving the gesture up to ACTION_UP.
        setClickable(true);
    }

    /**
     * Shows the text, spans included.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
