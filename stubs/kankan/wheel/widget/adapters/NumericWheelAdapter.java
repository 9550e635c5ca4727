/* Stand-in for the wheel widget's numeric adapter: the numbers min to max, formatted. */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.Locale;

public class NumericWheelAdapter {

    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max) {
        this(context, min, max, null);
    }

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format != null ? format : "%d";
    }

    public int getCount() {
        return Math.max(0, max - min + 1);
    }

    /** The text of item index, which is the number min + index. */
    public String getItem(int index) {
        // The index is unchecked; the library's adapter returns null outside 0 to count - 1.
        return String.format(Locale.US, format, min + index);
    }
}
