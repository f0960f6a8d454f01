/*
 * Edits the data bytes sent for one remote key (unlock, lock, trunk or panic) as hex text and
 * returns them. The caller passes the key type under modulationTagKey and the current bytes under
 * freqByteKey. initView sets the title and hint for that type and shows the bytes as
 * space-separated hex. The commit button strips spaces, checks the length, converts with
 * StringUtil.hexStringToBytes and finishes with RESULT_OK. Back and cancel finish with
 * RESULT_CANCELED.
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
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 自定义界面，开关锁按键数据输入界面，返回输入的数据
 * 
 */
public class DiyOtherMultiplebytesActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	/**
	 * Modes 1 to 4 set the title and hint. Without extras the mode stays 0, which leaves the
	 * layout's texts but still allows commit.
	 */
	private int mode = 0;// 区分按键类型
	private byte[] freqBytes;
	
	private TextView titleText = null;
	private TextView infoText = null;
	private EditText inputEdit = null;// 输入框
	private String inputText = null;// 输入框的文本
	
	public static String modulationTagKey = "_modulationtag";
	public static String freqByteKey = "_frebyte";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);

        statusBarHelper.setTintResource(R.color.title_bg);
		
		setContentView(R.layout.activity_diyothermultiplebytes);
		
		initView();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mode = bundle.getInt(modulationTagKey);// 按键类型
			freqBytes = bundle.getByteArray(freqByteKey);// 数据
		}

		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.top_titleTV);
		infoText = (TextView) findViewById(R.id.infoTv);
		inputEdit = (EditText) findViewById(R.id.edittId);
		
		switch (mode) {
		case 1: // 开锁内容
			titleText.setText("" + getResources().getString(R.string.unlock_keydata));
			infoText.setText(getResources().getString(R.string.pls_input_2hexbyte));
			break;
		case 2: // 关锁内容
			titleText.setText("" + getResources().getString(R.string.lockcar_keydata));
			infoText.setText(getResources().getString(R.string.pls_input_2hexbyte));
			break;
		case 3: // 开启尾箱内容
			titleText.setText("" + getResources().getString(R.string.trunk_keydata));
			infoText.setText(getResources().getString(R.string.pls_input_2hexbyte));
			break;
		case 4: // 求救内容
			titleText.setText("" + getResources().getString(R.string.panic_keydata));
			infoText.setText(getResources().getString(R.string.pls_input_2hexbyte));
			break;
		}

		// Arrays shorter than two bytes are not shown. Longer ones appear as uppercase hex pairs
		// separated by spaces; for example, {0x01, 0xFF} becomes "01 FF".
		if (freqBytes != null && freqBytes.length >= 2) {
			String data = "";
			for (int i = 0; i < freqBytes.length; i++) {
				data += String.format("%02X", freqBytes[i]) + " ";
			}
			
			// trim removes the trailing space that the loop leaves after the last pair.
			inputEdit.setText(data.trim());
			
			if (inputEdit.getText().toString() != null) {
				inputEdit.setSelection(inputEdit.getText().toString().trim().length());// 将光标移至文字末尾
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

			// Blank input does nothing: no toast appears and no result is set.
			if (!TextUtils.isEmpty(inputText)) {
				// Removing spaces lets the displayed "01 FF" form be submitted unchanged.
				inputText = inputText.replace(" ", "");// 把空格去掉
				
				// Modes above 4 skip this branch, so commit does nothing in them.
				if (mode <= 4) {// 如果是开锁，关锁，开启尾箱，求救内容
					// 222 hex digits is at most 111 bytes. The count passed is length/2, so "01FF"
					// yields 2 bytes.
					if (inputText.length() <= 222) {
						
						try {
							byte[] dataBytes = StringUtil.hexStringToBytes(inputText, inputText.length() / 2);
							
							Intent intent = new Intent();
							intent.putExtra(freqByteKey, dataBytes);// 将设置好的内容数据返回
							setResult(RESULT_OK, intent);// 返回标记
							finish();
                            overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
						} catch (Exception e) {
							ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
						}
					} else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
					}
				}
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
