/*
 * Stand-in for the kankan wheel widget: a vertical wheel of items; dragging it up or down
 * changes the current item, shown in the middle.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {

    private NumericWheelAdapter adapter;
    private int visibleItems = 5;
    private int current;
    private float offset;
    private float lastY;
    private Drawable foreground;
    private Drawable background;
    private GradientDrawable topShade;
    private GradientDrawable bottomShade;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF222222);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                context.getResources().getDisplayMetrics()));
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /** Drawn over the current item's row. */
    public void setWheelForeground(Drawable drawable) {
        foreground = drawable;
        invalidate();
    }

    /** Drawn behind the items. */
    public void setWheelBackground(Drawable drawable) {
        background = drawable;
        invalidate();
    }

    /** Shades the top and bottom items: edge colour, then between, then next to the middle. */
    public void setShadowColor(int edge, int between, int middle) {
        int[] colors = { edge, between, middle };
        topShade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(current);
        requestLayout();
    }

    public void setCurrentItem(int index) {
        int count = adapter != null ? adapter.getCount() : 0;
        // An out-of-range index is clamped to the first or last item (with 10 items, index 15
        // gives 9), and with no adapter this sets 0; the library's non-cyclic wheel ignores such a
        // call and keeps its item.
        current = Math.max(0, Math.min(index, count - 1));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return current;
    }

    /** The current item's text. */
    public String getValue() {
        if (adapter == null || adapter.getCount() == 0) {
            return "";
        }
        return adapter.getItem(current);
    }

    private int itemHeight() {
        return (int) (paint.getTextSize() * 1.8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) paint.measureText(adapter != null && adapter.getCount() > 0
                ? adapter.getItem(adapter.getCount() - 1) + "00" : "0000");
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(itemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float rowHeight = (float) height / visibleItems;
        float middle = height / 2f;
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        if (adapter != null) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = -(metrics.ascent + metrics.descent) / 2;
            int half = visibleItems / 2 + 2;
            for (int i = current - half; i <= current + half; i++) {
                if (i >= 0 && i < adapter.getCount()) {
                    float y = middle + (i - current) * rowHeight + offset;
                    canvas.drawText(adapter.getItem(i), width / 2f, y + baseline, paint);
                }
            }
        }
        int rowTop = (int) (middle - rowHeight / 2);
        int rowBottom = (int) (middle + rowHeight / 2);
        if (topShade != null) {
            topShade.setBounds(0, 0, width, rowTop);
            topShade.draw(canvas);
            bottomShade.setBounds(0, rowBottom, width, height);
            bottomShade.draw(canvas);
        }
        if (foreground != null) {
            foreground.setBounds(0, rowTop, width, rowBottom);
            foreground.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null || getHeight() == 0) {
            return false;
        }
        float rowHeight = (float) getHeight() / visibleItems;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // dragging down brings the items above to the middle
                while (offset > rowHeight / 2 && current > 0) {
                    // The item changes here without any listener being told; the library's wheel
                    // notifies its changing listeners on each change, and this stub has none.
                    current--;
                    offset -= rowHeight;
                }
                while (offset < -rowHeight / 2 && current < adapter.getCount() - 1) {
                    current++;
                    offset += rowHeight;
                }
                offset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, offset));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Letting go recentres at once, with no fling or scroll animation, whereas the
                // library's wheel flings and then scrolls smoothly to the nearest item.
                offset = 0;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
