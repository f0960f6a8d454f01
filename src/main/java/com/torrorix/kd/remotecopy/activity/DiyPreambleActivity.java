package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 自定义-- 前导部分
 */
public class DiyPreambleActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	// 输入数据模式标记，决定标题栏显示的内容
	private int mode = 0;
	// 输入框
	private EditText valueEdit = null;
	//输入的值
	private String inputText = null;
	// 标题内容
	private TextView titleView = null;
	/**
	 * Holds the single byte being edited; defaults to 0x00 when the caller passes none, so the
	 * field then opens showing "00".
	 */
	private byte preambleByte;
	/**传递上一个界面前导部分的值tag*/
	public static final String frequencyByteKey = "_frebyte";
	/**传递自定义界面调制模式的tag*/
	public static String modulationTagKey = "_modulationtag";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_diypreamble);
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the key is absent, which falls through to the default case and
			// leaves the layout's own title.
			mode = extras.getInt(modulationTagKey);
			preambleByte = extras.getByte(frequencyByteKey, (byte) 0x00);
		}
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.top_titleTV);
		valueEdit = (EditText) findViewById(R.id.edittId);
		// %02X always yields two upper-case hex digits, e.g. byte 0x0A shows as "0A" and byte -1
		// shows as "FF".
		valueEdit.setText(String.format("%02X", preambleByte) + "");
		if (valueEdit.getText().toString() != null)
			valueEdit.setSelection(valueEdit.getText().toString().length());
		// 根据不同的调制模式来显示标题栏
		switch (mode) {
			case 1:		    //前导（所有格式）
				titleView.setText(getResources().getString(R.string.Preamble));
				break;
			case 2:		    //头数据（所有格式）
				titleView.setText(getResources().getString(R.string.Header_data));
				break;
			case 3:		    //Manchester 结束位置0
				titleView.setText(getResources().getString(R.string.end_position0));
				break;
			case 4:        //Manchester 结束位置1
				titleView.setText(getResources().getString(R.string.end_position1));
				break;
			// Modes 5 and 6 reuse the same titles as 3 and 4; only the caller tells them apart by
			// the mode it sent.
			case 5:        //Manchester 结束位置0
				titleView.setText(getResources().getString(R.string.end_position0));
				break;
			case 6:        //Manchester 结束位置1
				titleView.setText(getResources().getString(R.string.end_position1));
				break;
			default:
				break;
		}
	}

	/**
	 * 处理控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回按钮
			case R.id.backid:
				setResult(RESULT_CANCELED, new Intent());
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			// 确定按钮
			case R.id.commit_btn:
				// Input is not trimmed here, so a leading or trailing space reaches the hex
				// conversion and lands in the catch below.
				inputText = valueEdit.getText().toString();
				// 如果当前输入内容不为空
				if (!TextUtils.isEmpty(inputText)) {
					// 输出字符不足两位，提示格式错误
					if (inputText.length() < 2) {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
						return;
					}
					try {
						//转换成字节数组
						byte[] bytes = StringUtil.hexStringToBytes(inputText, 1);
						Intent resultIntent = new Intent();
						// The result reuses the same key the caller used for the initial value, so
						// one constant serves both directions.
						resultIntent.putExtra(frequencyByteKey, bytes[0]);
						setResult(RESULT_OK, resultIntent);
						finish();
						overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
					} catch (Exception e) {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
						return;
					}
				} else {
					// 输入内容为空时，显示内容不能为空
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.frequency_mic_allempty));
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 处理手机上的返回按钮,退出
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
