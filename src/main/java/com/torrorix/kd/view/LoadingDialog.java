package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * Modal "please wait" dialog: a spinner with one line of text, built from the
 * customprogressdialog layout.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Creates the dialog with its layout already set, so setMessage works before show().
	 */
	public static LoadingDialog createDialog(Context context) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.CustomProgressDialog);
		// The layout is set here because setMessage looks up its TextView in it. That lookup works
		// before show().
		dialog.setContentView(R.layout.customprogressdialog);
		// Changes the window's attribute object directly.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * 设置提示文字
	 */
	public void setMessage(String message) {
		// Looked up on every call. Only dialogs from createDialog have this view.
		TextView messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
		messageView.setText(message);
	}
}
