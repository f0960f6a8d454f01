package com.torrorix.kd.activity;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 状态栏着色: the app draws its own title bars and tints the status bar with their colour.
 */
public class StatusBarHelper {
	private final Activity activity;
	private boolean enabled = false;

	public StatusBarHelper(Activity activity) {
		this.activity = activity;
	}

	/** Lets the window draw the status bar background, so that it can be tinted. */
	public void setTranslucentStatus(boolean on) {
		// Remembered so that setTintResource can act only after this was turned on.
		enabled = on;
		if (on) {
			// setStatusBarColor only takes effect while the window draws the system bar
			// backgrounds.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	/** Tints the status bar with the colour resource, once tinting is on. */
	public void setTintResource(int colorRes) {
		// Ignored until setTranslucentStatus(true) has been called, so callers set the flag first.
		if (enabled) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}
}
