/*
 * Stand-in for ButterKnife's debouncing click listener: a click that arrives while another is
 * being handled in the same frame is dropped.
 */
package butterknife.internal;

import android.view.View;

public abstract class DebouncingOnClickListener implements View.OnClickListener {

    private static boolean enabled = true;

    private static final Runnable ENABLE = new Runnable() {
        @Override
        public void run() {
            enabled = true;
        }
    };

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            v.post(ENABLE);
            doClick(v);
        }
    }

    public abstract void doClick(View v);
}
