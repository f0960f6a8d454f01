/*
 * Stand-in for the swipe-to-refresh layout of the Umeng community SDK (not served by any
 * registry; support-v4 r7 has none): wraps a feed list and shows a spinner over it while a load
 * runs. There is no pull gesture.
 */
package com.umeng.comm.ui.imagepicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class RefreshLayout extends FrameLayout {

    private final ProgressBar spinner;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Places the spinner end pixels below the top. scale and start belong to the pull animation,
     * which this layout does not have.
     */
    public void setProgressViewOffset(boolean scale, int start, int end) {
        ((LayoutParams) spinner.getLayoutParams()).topMargin = end;
        spinner.requestLayout();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            spinner.bringToFront();
        }
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }
}
