/*
 * Stand-in for the Umeng community SDK (not served by any registry): the "nothing here" view of a
 * feed screen. Its content is what the layout puts inside it.
 */
package com.umeng.comm.ui.imagepicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseView extends FrameLayout {

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEmptyView() {
        setVisibility(VISIBLE);
    }

    public void hideEmptyView() {
        setVisibility(GONE);
    }
}
