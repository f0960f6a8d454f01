/*
 * Shows and edits a remote's dealer code and returns it as bytes. The code is either text starting
 * with "KDs" or raw bytes typed as hex. initView chooses how to display the incoming array from
 * its first three bytes. The commit handler chooses the encoding by whether the text starts with
 * "KDs" and checks the length before finishing with RESULT_OK. Invalid input shows format_error
 * and keeps the screen open.
 */
package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 遥控器经销商码界面，输入经销商码并返回
 * 
 */
public class DiyDealerCodeActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	private byte[] freqBytes;
	
	private EditText codeEdit = null;// 输入框
	private String codeText = null;// 输入框的文本

	public static String freqByteKey = "_frebyte";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);

        statusBarHelper.setTintResource(R.color.title_bg);
		
		setContentView(R.layout.activity_diydealercode);
		
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			freqBytes = bundle.getByteArray(freqByteKey);// 数据
		}

		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);
		
		codeEdit = (EditText) findViewById(R.id.my_edT);
		
		// Arrays shorter than three bytes are not shown, so the box starts empty.
		if (freqBytes != null && freqBytes.length >= 3) {
			// These three bytes are the ASCII codes of "KDs", so such an array is shown as text.
			// Any other array is shown as uppercase hex, two digits per byte with no separator;
			// for example, {0x12, 0xAB} becomes "12AB".
			if (freqBytes[0] == 0x4b && freqBytes[1] == 0x44 && freqBytes[2] == 0x73) {// 如果是KDs开始的
				// new String(byte[]) decodes with the platform default charset. trim drops spaces
				// and control characters at both ends.
				String kdsText = new String(freqBytes);
				
				if (kdsText != null) {
					codeEdit.setText(kdsText.trim());
				}
			} else {
				String code = "";
				for (int i = 0; i < freqBytes.length; i++) {
					code += String.format("%02X", freqBytes[i]);
				}
				
				codeEdit.setText(code.trim());
			}
			
			if (codeEdit.getText().toString() != null) {
				codeEdit.setSelection(codeEdit.getText().toString().trim().length());// 将光标移至文字末尾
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
			codeText = codeEdit.getText().toString().trim();

			// Blank input does nothing: no toast appears and no result is set.
			if (!TextUtils.isEmpty(codeText)) {
				// Spaces are removed so hex typed in groups such as "12 AB" is accepted.
				codeText = codeText.replace(" ", "");// 把空格去掉
				
				if (codeText.startsWith("KDs")) {
					// The text form allows 5 to 8 characters, counting the "KDs" prefix.
					if (codeText.length() >= 5 && codeText.length() <= 8) {
						byte[] dataBytes = codeText.getBytes();
						
						// The fourth byte is always overwritten with ':'. So "KDsX123" becomes
						// "KDs:123", and "KDs:1234" keeps its colon.
						dataBytes[3] = 0x3a;// "KDs:****"
						// getBytes uses the default charset, where one non-ASCII character can
						// take several bytes, so the byte count is checked against 8 again.
						if (dataBytes.length <= 8) {
							Intent intent = new Intent();
							intent.putExtra(DiyDealerCodeActivity.freqByteKey, dataBytes);// 将设置好的经销商码数据返回
							
							setResult(RESULT_OK, intent);// 返回标记
							finish();
                            overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
						} else {
							ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
						}
					} else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.format_error));
					}
				} else {
					// The hex form accepts up to 16 digits, which is at most 8 bytes. The byte
					// count passed is length/2, so "12AB" gives 2 bytes.
					if (codeText.length() <= 2 * 8) {
						try {
							byte[] dataBytes = StringUtil.hexStringToBytes(codeText, codeText.length() / 2);
							Intent intent = new Intent();
							intent.putExtra(DiyDealerCodeActivity.freqByteKey, dataBytes);// 将设置好的经销商码数据返回
							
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
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
	protected void onDestroy() {
		super.onDestroy();
	}
}
