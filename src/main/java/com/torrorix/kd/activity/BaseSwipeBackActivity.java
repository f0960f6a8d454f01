package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A screen that a swipe to the right from its left edge closes, as the back key does.
 */
public class BaseSwipeBackActivity extends BaseActivity {
	private GestureDetector swipeDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 24dp in pixels; at density 2.0 the fling must start within 48px of the left edge and
		// move more than 192px to the right.
		final float edge = 24 * getResources().getDisplayMetrics().density;
		swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
				// The first event may be null, so it is checked before use.
				if (down != null && down.getX() < edge && up.getX() - down.getX() > 4 * edge
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling taken as "back" is consumed and never reaches the views below.
		if (swipeDetector != null && swipeDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
