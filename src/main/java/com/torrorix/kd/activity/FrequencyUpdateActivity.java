/*
 * Lets the user set a radio frequency in MHz and hands it back to the calling screen in Hz. The
 * caller's value arrives in the FREQUENCY_EXTRA extra and is divided by one million for display.
 * The seek bar can overwrite the field with a preset from frequencyTable, and the add and subtract
 * buttons shift it by the offset typed in the second field. Both text fields have watchers that
 * strip a second decimal point. Committing parses the field, checks that it lies in 300 to 500 MHz
 * and returns it multiplied by one million with RESULT_OK, while back returns RESULT_CANCELED.
 */
package com.torrorix.kd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torrorix.kd.R;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;

/**
 * Handles clicks for four views plus the seek bar callbacks; of those callbacks only
 * onProgressChanged does any work.
 */
public class FrequencyUpdateActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private ImageView backButton = null;
	private EditText frequencyEdit = null, micFrequencyEdit = null;
	private Button commitButton = null;
	private SeekBar seekBar = null;
	// 传递参数
	public static final String FREQUENCY_EXTRA = "_frequency";
	private Intent launchIntent = null;
	/**
	 * Frequency from the caller in MHz; 0 when the extra is absent.
	 */
	private float initialFrequency = 0;
	/**
	 * Scratch values for the add and subtract buttons, refilled from the fields on every click and
	 * not read anywhere else.
	 */
	private String micFrequencyText, frequencyText;
	private float micFrequencyValue, frequencyValue;
	// 预设频率（Hz），由拖动条选择
	private float[] frequencyTable = { 3.038E08F, 3.043E08F,
			3.0484E08F, 3.079E08F, 3.121E08F,
			3.138E08F, 3.14E08F, 3.1435E08F,
			3.149E08F, 3.15E08F, 3.151E08F,
			3.155E08F, 4.3392E08F, 4.344E08F,
			4.47E08F };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);//设置背景颜色
		setContentView(R.layout.activity_frequencyupdate);
		initViews();
	}

	private void initViews() {
		// 初始化获取传递的数据
		launchIntent = getIntent();
		// The extra is in Hz and is shown in MHz, so 433920000 becomes 433.92. A missing extra
		// gives 0, so the field starts as "0.0".
		initialFrequency = launchIntent.getFloatExtra(FREQUENCY_EXTRA, 0) / 1000000;

		backButton = (ImageView) findViewById(R.id.backid);
		frequencyEdit = (EditText) findViewById(R.id.frequency_edT);
		seekBar = (SeekBar) findViewById(R.id.seekbarId);
		commitButton = (Button) findViewById(R.id.commit_btn);
		micFrequencyEdit = (EditText) findViewById(R.id.micfrequency_edT);

		backButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		findViewById(R.id.des_iv).setOnClickListener(this);
		findViewById(R.id.add_iv).setOnClickListener(this);

		if (app != null) {
			app.addActivity(this);
		}

		frequencyEdit.setText(initialFrequency + "");

		try {
			// Puts the cursor at the end of the text; any failure here is ignored.
			frequencyEdit.setSelection((initialFrequency + "").length());
		} catch (Exception e) {

		}
		
		frequencyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.toString().equals("")) {
					// Fires only when the text holds a second dot; the last character entered is
					// then dropped, so a string like "433.9." goes back to "433.9" and a dot typed
					// into "433.92" is taken out again.
					if ((frequencyEdit.getText().toString().indexOf(".") >= 0)
							&& (frequencyEdit
									.getText()
									.toString()
									.indexOf(
											".",
											frequencyEdit.getText()
													.toString().indexOf(".") + 1) > 0)) {
						// This setText fires the watcher again, until the text holds one dot.
						frequencyEdit
								.setText(frequencyEdit
										.getText()
										.toString()
										.substring(0, start + count - 1)
										+ frequencyEdit.getText().toString().substring(start + count));
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		micFrequencyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.toString().equals("")) {
					// Same second-dot removal as the frequency field's watcher, applied to the
					// offset field.
					if ((micFrequencyEdit.getText().toString().indexOf(".") >= 0)
							&& (micFrequencyEdit
									.getText()
									.toString()
									.indexOf(
											".",
											micFrequencyEdit.getText()
													.toString().indexOf(".") + 1) > 0)) {
						micFrequencyEdit
								.setText(micFrequencyEdit
										.getText()
										.toString()
										.substring(0, start + count - 1)
										+ micFrequencyEdit.getText().toString().substring(start + count));
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			// The caller gets RESULT_CANCELED with an Intent that carries no frequency.
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.commit_btn:
			// The text is trimmed, so a field holding only spaces counts as empty and gets the
			// frequency_empty toast.
			String text = frequencyEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				// Text that is no number, such as "." or "-", gets the same error toast as a
				// frequency out of range.
				float frequency;
				try {
					frequency = Float.parseFloat(text);
				} catch (NumberFormatException e) {
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
					break;
				}
				// The range is inclusive: 300 and 500 pass, while 299.9 or 500.1 are rejected and
				// the screen stays open.
				if (frequency > 500 || frequency < 300) {
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
				} else {
					Intent intent = new Intent();
					// Converted back to Hz for the caller, so 433.92 MHz becomes about 433920000
					// within float precision.
					intent.putExtra(FREQUENCY_EXTRA, frequency * 1000000);
					setResult(Activity.RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.activity_back,
							R.anim.activity_finish);

				}
			} else {
				ToastUtils.show(this, getResources().getString(R.string.frequency_empty));
			}

			break;
		case R.id.des_iv:
			// 减法：计算接收天线频率和车内天线频率
			micFrequencyText = micFrequencyEdit.getText().toString().trim();
			frequencyText = frequencyEdit.getText().toString().trim();
			// Both fields must hold text; otherwise frequency_mic_allempty is shown and the field
			// is left unchanged.
			if (!TextUtils.isEmpty(micFrequencyText)
					&& !TextUtils.isEmpty(frequencyText)) {
				try {
					micFrequencyValue = Float.parseFloat(micFrequencyText);
					frequencyValue = Float.parseFloat(frequencyText);
				} catch (NumberFormatException e) {
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
					break;
				}
				// 精度运算
				BigDecimal micFrequencyBig = new BigDecimal(
						Float.toString(micFrequencyValue));
				BigDecimal frequencyBig = new BigDecimal(
						Float.toString(frequencyValue));
				// The subtraction uses BigDecimals built from the float strings, so decimal digits
				// stay exact: 433.92 minus 10.7 gives 423.22 with no binary rounding tail, and
				// only the final floatValue rounds.
				float result = frequencyBig.subtract(micFrequencyBig)
						.floatValue();
				// An out-of-range result is not applied. The field is rewritten with its own
				// parsed value (for example "433.90" comes back as "433.9"), and an error toast is
				// shown.
				if (result > 500 || result < 300) {
					frequencyEdit.setText(String.valueOf(frequencyValue));
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
				} else {
					frequencyEdit.setText(Float.toString(result));
				}
			} else {
				ToastUtils.show(this, getResources().getString(R.string.frequency_mic_allempty));
			}
			break;
		case R.id.add_iv:
			// 加法：计算接收天线频率和车内天线频率
			micFrequencyText = micFrequencyEdit.getText().toString().trim();
			frequencyText = frequencyEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(micFrequencyText)
					&& !TextUtils.isEmpty(frequencyText)) {
				try {
					micFrequencyValue = Float.parseFloat(micFrequencyText);
					frequencyValue = Float.parseFloat(frequencyText);
				} catch (NumberFormatException e) {
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
					break;
				}
				// 精度运算
				BigDecimal micFrequencyBig = new BigDecimal(
						Float.toString(micFrequencyValue));
				BigDecimal frequencyBig = new BigDecimal(
						Float.toString(frequencyValue));

				// Works like the subtraction but adds the offset: 433.92 plus 10.7 gives 444.62,
				// while 433.92 plus 100 gives 533.92, which fails the range check below.
				float result = frequencyBig.add(micFrequencyBig).floatValue();
				if (result > 500 || result < 300) {
					frequencyEdit.setText(String.valueOf(frequencyValue));
					ToastUtils.show(this, getResources().getString(R.string.frequency_error));
				} else {
					frequencyEdit.setText(Float.toString(result));
				}
			} else {
				ToastUtils.show(this, getResources().getString(R.string.frequency_mic_allempty));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress 1 to 15 picks frequencyTable[progress-1] in MHz, so 13 gives 433.92. The
		// setText also runs the frequency field's watcher, and progress 0 leaves the text as it
		// is.
		if (progress > 0 && progress <= 15) {
			frequencyEdit.setText(String.valueOf(frequencyTable[progress-1] / 1000000));
		}
		// For progress 0 the index is -1 and the exception is caught, so only the cursor move is
		// skipped.
		try {
			frequencyEdit.setSelection(String
					.valueOf(frequencyTable[progress-1] / 1000000).length());
		} catch (Exception e) {

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Returns the same cancel result as the back icon.
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the app.addActivity registration made in initViews.
		if (app != null) {
			app.removeActivity(this);
		}
	}
}
