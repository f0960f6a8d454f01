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

import java.text.DecimalFormat;

/**
 * 自定义--频率
 */
public class EditFrequencyActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**频率输入框*/
    private EditText frequencyEdit = null;
    /**编辑框中输入的值*/
    private String frequencyText;
    /**传递上一个界面的值用的tag标识符*/
    public static final String frequencyByteKey = "_frebyte";
    /**byte字节流*/
    private byte[] frequencyBytes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);
        statusBarHelper.setTintResource(R.color.title_bg);
        setContentView(R.layout.activity_editfrequency);
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
    	Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Expected to hold the frequency as a float packed into bytes; arrays shorter than 4
			// are ignored and the field stays empty.
			frequencyBytes = extras.getByteArray(frequencyByteKey);
		}
        frequencyEdit = (EditText) findViewById(R.id.frequency_edT);
        findViewById(R.id.backid).setOnClickListener(this);
        findViewById(R.id.commit_btn).setOnClickListener(this);
        // Pattern ".00" keeps exactly two decimals and drops a leading zero below 1, e.g. 433.92
        // shows as "433.92".
        DecimalFormat decimalFormat = new DecimalFormat(".00");
		if (frequencyBytes != null && frequencyBytes.length >= 4) {
			frequencyEdit.setText(decimalFormat.format(StringUtil.bytesToFloat(frequencyBytes,0))+"");
			if(frequencyEdit.getText().toString()!=null)
				frequencyEdit.setSelection(frequencyEdit.getText().toString().length());
		}
		if (app != null)
			app.addActivity(this);
    }

    /**
     * 处理控件点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backid:
				setResult(RESULT_CANCELED, new Intent());
                finish();
                overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
                break;
            case R.id.commit_btn:
				frequencyText = frequencyEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(frequencyText)) {
					float value;
					try {
						// Float.parseFloat also accepts forms such as "4.3392e2"; the range check
						// below still applies to the parsed value.
						value = Float.parseFloat(frequencyText);
					} catch (NumberFormatException e) {
						// 输入无法解析为数字
						ToastUtils.show(EditFrequencyActivity.this, getResources().getString(R.string.frequency_error));
						return;
					}
					// Accepted range is 200 to 600 inclusive; a NaN parse fails both comparisons
					// and passes this check.
					if((value > 600) || (value < 200)){
						ToastUtils.show(EditFrequencyActivity.this, getResources().getString(R.string.frequency_error));
						return;
					}
					// Returned as bytes under the same key it was received with, so the caller
					// decodes it the same way it encoded the initial value.
					byte[] freBytes = StringUtil.floatToBytes(value);
					Intent intent = new Intent();
					intent.putExtra(frequencyByteKey, freBytes);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				} else {
					ToastUtils.show(EditFrequencyActivity.this, getResources().getString(R.string.frequency_mic_allempty));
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
     * 手机按钮返回，回到自定义界面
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
		if (app != null)
			app.removeActivity(this);
    }
}
