package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrorix.kd.application.MApplication;

/**
 * Base of the app's screens: the application, a reusable navigation intent and the status-bar tint.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Set in onCreate, so subclasses may use them only after calling super.onCreate.
	 */
	protected MApplication app = null;
	protected Intent intent = null;
	protected StatusBarHelper statusBarHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the manifest's application class is
		// MApplication.
		app = (MApplication) getApplication();
		intent = new Intent();
		statusBarHelper = new StatusBarHelper(this);
	}
}
