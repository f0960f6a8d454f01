/*
 * Edits one numeric setting of a custom remote as a signed 16-bit decimal number and returns it to
 * the caller as bytes. The caller passes a mode, which picks the title, and the current bytes.
 * initView shows those bytes as a decimal number in the input box. The commit button parses the
 * text back, converts it with SystemUtils.shortToBytes and finishes with RESULT_OK. Back and
 * cancel both finish with RESULT_CANCELED and an empty intent, so the caller must check the result
 * code before reading freqByteKey.
 */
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
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 自定义界面，前导位、数据头、脉宽、计数器等数值的输入
 * 
 */
public class DiyBiteCountActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	/**
	 * This only picks the title. Modes other than 1 to 4 keep the layout's default title and
	 * otherwise behave the same.
	 */
	private int mode = 0;// 区分设置项目
	private byte[] freqBytes;

	private TextView titleText = null;
	private EditText inputEdit = null;// 输入框
	private String inputText = null;// 输入框的文本

	/**
	 * These extra keys are shared with the calling screen. freqByteKey carries both the incoming
	 * bytes and the returned bytes.
	 */
	public static String modulationTagKey = "_modulationtag";
	public static String freqByteKey = "_frebyte";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);

        statusBarHelper.setTintResource(R.color.title_bg);

		setContentView(R.layout.activity_diybitecount);

		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mode = bundle.getInt(modulationTagKey);// 设置项目
			freqBytes = bundle.getByteArray(freqByteKey);// 数据
		}

		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.top_titleTV);
		inputEdit = (EditText) findViewById(R.id.edittId);

		switch (mode) {
		case 1: // 前导位
			titleText.setText(getResources().getString(
					R.string.Preamblebite));
			break;
		case 2: // 数据头
			titleText.setText(getResources().getString(
					R.string.Header_bite));
			break;
		case 3: // 脉宽最小
			titleText.setText(getResources().getString(
					R.string.pulse_width_min));
			break;
		case 4: // 计数器
			titleText.setText(getResources().getString(
					R.string.counter));
			break;
		default:
			break;
		}

		// Without incoming bytes the box stays empty, and the user must type a value before
		// committing.
		if (freqBytes != null) {
			inputEdit.setText("" + StringUtil.bytesToShort(freqBytes));

			if (inputEdit.getText().toString() != null) {
				// Placing the cursor after the prefilled number lets the user delete or append
				// digits at once.
				inputEdit.setSelection(inputEdit.getText().toString().length());// 将光标移至文字末尾
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backid:
			setResult(RESULT_CANCELED, new Intent());
			finish();
            overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.commit_btn:
			inputText = inputEdit.getText().toString().trim();

			if (!TextUtils.isEmpty(inputText)) {
				try {
					// Short.parseShort accepts only -32768..32767 with an optional sign. Input
					// such as "40000" or "12a" throws and lands in the catch, which shows
					// format_error and keeps the screen open.
					byte[] dataBytes = SystemUtils.shortToBytes(Short.parseShort(inputText));

					Intent intent = new Intent();
					intent.putExtra(freqByteKey, dataBytes);// 将设置好的数据返回
					setResult(RESULT_OK, intent);// 返回标记
					finish();
                    overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				} catch (Exception e) {
					ToastUtils.show(getApplicationContext(),
							getResources().getString(R.string.format_error));
				}
			} else {
				// Input that is blank after trimming is rejected with a toast instead of returning
				// an empty result.
				ToastUtils.show(getApplicationContext(),
						getResources().getString(
								R.string.frequency_mic_allempty));
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent's onResume here and onPause below are called as a pair so that the
		// screen's sessions are counted.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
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
