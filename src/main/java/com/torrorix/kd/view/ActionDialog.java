package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * 生成方式选择 底部弹出菜单. The rows are those of view_actionsheet (wired, wireless, advanced
 * settings, analog phones) plus any added with addItem. A row click goes to the listener given to
 * setContext, with the row's own id, and closes the sheet.
 */
public class ActionDialog
{
	private Context context;
	private Dialog dialog;
	private LinearLayout sheetLayout;
	private TextView advancedText;
	private View.OnClickListener listener;

	private static final int[] ROW_IDS = { R.id.wriedgeneration_rl, R.id.wriedlessgeneration_rl,
			R.id.advancedsettings_rl, R.id.analogphones_rl };

	public ActionDialog(Context context)
	{
		this.context = context;
		// Every id in ROW_IDS must exist in view_actionsheet, or setOnClickListener below fails on
		// null.
		sheetLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_actionsheet, null);
		advancedText = (TextView) sheetLayout.findViewById(R.id.advancedsettingsTv);
		for (int id : ROW_IDS)
		{
			sheetLayout.findViewById(id).setOnClickListener(rowClickListener);
		}

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(sheetLayout);
		// The sheet spans the screen width at the bottom.
		Window window = dialog.getWindow();
		// With LEFT | BOTTOM gravity, x and y are offsets from those edges. Zero keeps the sheet
		// flush.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
	}

	/**
	 * A field initializer runs before the constructor body, so this listener is already set when
	 * the constructor loop attaches it.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The clicked view is passed on so the handler can tell rows apart by getId(). Rows
			// from addItem have no id set. The sheet closes even with no listener.
			if (listener != null)
				listener.onClick(v);
			dialog.dismiss();
		}
	};

	/**
	 * 设置行点击的处理者(一般是所在的Activity)
	 */
	public ActionDialog setOnItemClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
		return this;
	}

	/**
	 * 高级设置文字的颜色 (gray when advanced settings cannot be used)
	 */
	public ActionDialog setAdvancedTextColor(int color)
	{
		// Takes a color value, not a resource id.
		advancedText.setTextColor(color);
		return this;
	}

	/**
	 * Adds one row, an icon beside a label, at the top of the sheet. Its click is forwarded like
	 * the others.
	 */
	public ActionDialog addItem(Drawable icon, String label)
	{
		IconLabel item = new IconLabel(icon, label);
		float density = context.getResources().getDisplayMetrics().density;
		TextView row = new TextView(context);
		row.setText(item.label);
		// The text size is in sp.
		row.setTextSize(17);
		row.setTextColor(context.getResources().getColor(R.color.actionsheet_blue));
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (16 * density);
		row.setPadding(padding, 0, padding, 0);
		// setCompoundDrawables draws using the drawable's bounds, so they must be set first.
		item.icon.setBounds(0, 0, item.icon.getIntrinsicWidth(), item.icon.getIntrinsicHeight());
		row.setCompoundDrawables(item.icon, null, null, null);
		row.setCompoundDrawablePadding(padding);
		row.setOnClickListener(rowClickListener);
		// Index 0 puts the row at the top, so each later addItem row appears above the earlier
		// ones.
		sheetLayout.addView(row, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
		return this;
	}

	public void show()
	{
		dialog.show();
	}
}
