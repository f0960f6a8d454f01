/*
 * ListView that always measures its height against a very large AT_MOST limit, so it sizes itself
 * to fit all its rows instead of a limited height.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // The shift by 2 is needed because the top two bits of a MeasureSpec hold the mode, so the
        // size must fit in the remaining bits.
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
