/*
 * Builds a styled message dialog through a chained API, and create must be called first. create
 * inflates the layout, hides the title, message, both buttons and the divider, and sizes the panel
 * to three quarters of the screen width. The setters fill in text and record which parts were set
 * in four flags. show then runs applyButtons, which uses those flags to make the chosen parts
 * visible and pick the button backgrounds, and opens the dialog.
 */
package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * 自定义信息对话框 弹出窗口
 */
public class AlertDialogBuilder 
{
	private Context context;
	private Dialog dialog;
	private LinearLayout container;
	private TextView titleView;
	private TextView messageView;
	private Button posButton;
	private Button negButton;
	private ImageView divider;
	/**
	 * Read in create to size the panel to the screen.
	 */
	private Display display;
	private boolean titleSet = false;
	private boolean messageSet = false;
	private boolean posSet = false;
	private boolean negSet = false;

	public AlertDialogBuilder(Context context) 
	{
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();//获取屏幕
	}

	public AlertDialogBuilder create()
	{
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);

		container = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		titleView = (TextView) view.findViewById(R.id.txt_title);
		titleView.setVisibility(View.GONE);
		messageView = (TextView) view.findViewById(R.id.txt_msg);
		messageView.setVisibility(View.GONE);
		negButton = (Button) view.findViewById(R.id.btn_neg);
		negButton.setVisibility(View.GONE);
		posButton = (Button) view.findViewById(R.id.btn_pos);
		posButton.setVisibility(View.GONE);
		divider = (ImageView) view.findViewById(R.id.img_line);
		divider.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		// Example: a 1080-pixel-wide screen gives an 810-pixel panel; its height wraps the
		// content.
		container.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}
	
	/**
	 * 标题
	 */
	public AlertDialogBuilder setTitle(String title) 
	{
		titleSet = true;
		// An empty string gets the default title; any other text is shown as given.
		if ("".equals(title)) 
		{
			titleView.setText("提示");
		}
		else
			titleView.setText(title);
		return this;//必须返回本身，否则链不好串起来
	}

	/**
	 * 显示消息
	 */
	public AlertDialogBuilder setMessage(String msg) 
	{
		messageSet = true;
		if ("".equals(msg)) 
		{
			messageView.setText("内容");
		} 
		else 
		{
			messageView.setText(msg);
			if(msg.length() >= 14)//较长时居左
				messageView.setGravity(Gravity.LEFT);
			else//较短时居中
				messageView.setGravity(Gravity.CENTER);
		}
		return this;
	}
	
	/**
	 * 是否可取消
	 */
	public AlertDialogBuilder setCancelable(boolean cancel) 
	{
		// Reads dialog, so it only works after create.
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * 确定按钮
	 */
	public AlertDialogBuilder setPositiveButton(String text,View.OnClickListener listener) 
	{
		posSet = true;
		if ("".equals(text)) 
		{
			posButton.setText("确定");
		} 
		else 
		{
			posButton.setText(text);
		}
		posButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// The caller's listener runs first, and then the dialog closes whatever that
				// listener did.
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * 取消按钮
	 */
	public AlertDialogBuilder setNegativeButton(String text,View.OnClickListener listener) 
	{
		negSet = true;
		if ("".equals(text)) 
		{
			negButton.setText("取消");
		} 
		else 
		{
			negButton.setText(text);
		}
		negButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/*
	 * 根据已设置的内容调整标题、消息和按钮的显示
	 */
	private void applyButtons() 
	{
		// With neither a title nor a message set, a default title is shown so the dialog is not
		// blank.
		if (!titleSet && !messageSet) {
			titleView.setText("提示");
			titleView.setVisibility(View.VISIBLE);
		}
		if (titleSet) {
			titleView.setVisibility(View.VISIBLE);
		}
		if (messageSet) {
			messageView.setVisibility(View.VISIBLE);
		}
		// With no button chosen, a single default OK button appears that only closes the dialog.
		if (!posSet && !negSet) {
			posButton.setText("确定");
			posButton.setVisibility(View.VISIBLE);
			posButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
			posButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
			});
		}
		// With both buttons, each gets its own left or right background, and the divider between
		// them is shown.
		if (posSet && negSet) 
		{
			posButton.setVisibility(View.VISIBLE);
			posButton.setBackgroundResource(R.drawable.alertdialog_right_selector);
			negButton.setVisibility(View.VISIBLE);
			negButton.setBackgroundResource(R.drawable.alertdialog_left_selector);
			divider.setVisibility(View.VISIBLE);
		}
		if (posSet && !negSet) {
			posButton.setVisibility(View.VISIBLE);
			posButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}

		if (!posSet && negSet) {
			negButton.setVisibility(View.VISIBLE);
			negButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}
	
	public void show() 
	{
		// Visibility is settled here rather than in the setters, so anything set before show is
		// reflected. applyButtons uses the views that create made.
		applyButtons();
		if(dialog != null)
			dialog.show();
	}

	public void dismiss()
	{
		if(dialog != null)
			dialog.dismiss();
	}

	public boolean isShowing()
	{
		if(dialog != null)
		{
			return dialog.isShowing();
		}
		return false;
	}
}
