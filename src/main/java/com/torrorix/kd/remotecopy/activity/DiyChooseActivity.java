/*
 * Lets the user pick one option for a custom remote setting from a list, and for the encryption
 * mode also set two switches, then returns the choice. The caller supplies a mode under diyTagKey,
 * the setting's current byte and, for modulation, an extra byte. initView loads the string array
 * for that mode and finds the starting row by searching a per-mode byte table. List taps update
 * selectedIndex and selectedText, which the OK button returns. For encryption, OK also returns a
 * rebuilt byte under "_ency". Back returns RESULT_CANCELED.
 */
package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.DiyChooseAdapter;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.view.SwitchButton;
import com.umeng.analytics.MobclickAgent;

/**
 * 遥控器自定义界面，自定义项目列表选择
 */
public class DiyChooseActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * This also shapes the result: only mode 10 adds the rebuilt encryption byte.
	 */
	private int mode = 0;// 区分自定义项目
	/**
	 * Raw byte from the caller. Its meaning depends on mode, and it is matched against the tables
	 * in initView to find the starting selection.
	 */
	private byte currentValue = 0;// 当前对应的值
	private byte otherValue = 0;// 其它的值

	private TextView titleText = null;// 标题
	private ListView listView = null;// 列表显示
	private String[] options = null;// 选项名称
	private DiyChooseAdapter adapter = null;// 适配器
	/**
	 * This stays 0 when the current byte matches no table entry, so the first option is
	 * preselected. It is also the int returned under freqByteKey.
	 */
	private int selectedIndex = 0;// 选择的条目
	private String selectedText = "";// 选择的名称文本
	
	/** 加密类型 */
	private byte encryByte = 0;
	private LinearLayout encryLayout = null;
	private SwitchButton inverSwitch = null;
	private SwitchButton reverseSwitch = null;

	public static String freqByteKey = "_frebyte";
	public static String otherTagKey = "_othertag";
	public static String diyTagKey = "_diytag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);

        statusBarHelper.setTintResource(R.color.title_bg);

		setContentView(R.layout.activity_diychoose);
		
		initView();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			mode = bundle.getInt(diyTagKey); // 项目
			currentValue = bundle.getByte(freqByteKey); // 当前自定义项目对应的值

			// Only modulation reads the second byte, so otherValue stays 0 in every other mode.
			if (mode == 1) {// 如果是调制，获取调制对应10进制
				otherValue = bundle.getByte(otherTagKey);
			}
		}

		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.okTV).setOnClickListener(this);
		
		encryLayout = (LinearLayout) findViewById(R.id.encry_ll);
		
		titleText = (TextView) findViewById(R.id.title_tv);
		inverSwitch = (SwitchButton) findViewById(R.id.switch_inver);// 反码开关
		reverseSwitch = (SwitchButton) findViewById(R.id.switch_reverse);// 逆序码开关
		
		adapter = new DiyChooseAdapter(getApplicationContext());
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// Both listeners are attached, but onCheckedChanged does nothing. The switch states are
		// read only when OK is pressed.
		inverSwitch.setOnCheckedChangeListener(this);
        reverseSwitch.setOnCheckedChangeListener(this);

		switch (mode) {
		case 1: // 调制方式
			options = getResources().getStringArray(R.array.modulation);
			titleText.setText(getResources().getString(R.string.modulation_par));
			
			// When currentValue is 1, the index is otherValue read unsigned and divided by 5. For
			// example, otherValue 0x0F (15) gives index 3. Any other currentValue selects the
			// first option.
			if (currentValue == 1) {
				// 10进制除以5得到索引
				selectedIndex = (otherValue & 0xFF) / 5;
			} else {
				selectedIndex = 0;
			}
			
			selectedText = options[selectedIndex];// 根据索引获取名称
			adapter.setOptions(options, selectedIndex);
			break;
		case 2: // 芯片类型
			options = getResources().getStringArray(R.array.chip_type);
			titleText.setText(getResources().getString(R.string.chip_style));

			// A byte's position in this table is the position of its option in R.array.chip_type,
			// so the array and the table must keep the same order. The same pairing holds for
			// every table below.
			byte[] chipByte = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x10, (byte) 0x80, 
					(byte) 0x81, (byte) 0x82, (byte) 0x83};// 芯片类型十六进制

			// The loop stops at the first match. If nothing matches, selectedIndex keeps its
			// initial 0.
			for (int k = 0; k < chipByte.length; k++) {// 根据当前的芯片类型十六进制数组对应的值对比索引
				if (currentValue == chipByte[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);

			break;
		case 3: // 编码
			options = getResources().getStringArray(R.array.Encoding);
			titleText.setText(getResources().getString(R.string.Encoding));

			byte[] encodingBytes = { 0x00, 0x01, 0x02, 0x04, 0x08 };// 编码十六进制

			for (int k = 0; k < encodingBytes.length; k++) {// 根据当前的编码十六进制数组对应的值对比索引
				if (currentValue == encodingBytes[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 4: // 前导码
			options = getResources().getStringArray(R.array.Preamblearry);
			titleText.setText(getResources().getString(R.string.Preamble));

			byte[] preambleBytes = { 0x00, 0x55, 0x49, (byte) 0x99 };// 前导码十六进制

			for (int k = 0; k < preambleBytes.length; k++) {// 根据当前的前导码十六进制数组对应的值对比索引
				if (currentValue == preambleBytes[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 5: // 数据头
			options = getResources().getStringArray(R.array.DataHeader);
			titleText.setText(getResources().getString(R.string.Header_data));

			byte[] dataHeaderBytes = { 0x00, 0x01, 0x02 };// 数据头十六进制

			for (int k = 0; k < dataHeaderBytes.length; k++) {// 根据当前的数据头十六进制数组对应的值对比索引
				if (currentValue == dataHeaderBytes[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 6: // 开锁键值
			options = getResources().getStringArray(R.array.key_value);
			titleText.setText(getResources().getString(R.string.unlock_keyvalue));

			// Modes 6 to 9 use identical tables and the same key_value array, and differ only in
			// the title.
			byte[] unlockKeyValues = { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50,
					0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xa0,
					(byte) 0xb0, (byte) 0xc0, (byte) 0xd0, (byte) 0xe0,
					(byte) 0xf0 };// 开锁键值十六进制

			for (int k = 0; k < unlockKeyValues.length; k++) {// 根据当前的开锁键值十六进制数组对应的值对比索引
				if (currentValue == unlockKeyValues[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 7: // 关锁键值
			options = getResources().getStringArray(R.array.key_value);
			titleText.setText(getResources().getString(R.string.lockcar_keyvalue));

			byte[] lockKeyValues = { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50,
					0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xa0,
					(byte) 0xb0, (byte) 0xc0, (byte) 0xd0, (byte) 0xe0,
					(byte) 0xf0 };// 关锁键值十六进制

			for (int k = 0; k < lockKeyValues.length; k++) {// 根据当前的关锁键值十六进制数组对应的值对比索引
				if (currentValue == lockKeyValues[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 8: // 开启尾箱键值
			options = getResources().getStringArray(R.array.key_value);
			titleText.setText(getResources().getString(R.string.trunk_keyvalue));

			byte[] trunkKeyValues = { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50,
					0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xa0,
					(byte) 0xb0, (byte) 0xc0, (byte) 0xd0, (byte) 0xe0,
					(byte) 0xf0 };// 开启尾箱键值十六进制

			for (int k = 0; k < trunkKeyValues.length; k++) {// 根据当前的开启尾箱键值十六进制数组对应的值对比索引
				if (currentValue == trunkKeyValues[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 9: // 求救键值
			options = getResources().getStringArray(R.array.key_value);
			titleText.setText(getResources().getString(R.string.panic_keyvalue));

			byte[] panicKeyValues = { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50,
					0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xa0,
					(byte) 0xb0, (byte) 0xc0, (byte) 0xd0, (byte) 0xe0,
					(byte) 0xf0 };// 求救键值十六进制

			for (int k = 0; k < panicKeyValues.length; k++) {// 根据当前的求救键值十六进制数组对应的值对比索引
				if (currentValue == panicKeyValues[k]) {
					selectedIndex = k;
					break;
				}
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		case 10: // 加密方式
			encryLayout.setVisibility(View.VISIBLE);//取消隐藏
			
			options = getResources().getStringArray(R.array.Encryption_mode);
			titleText.setText(getResources().getString(R.string.encrymode));
			
			// The low nibble selects the option, and the high bits 0x80 and 0x40 drive the two
			// switches. For example, 0xC3 gives index 2 with both switches on, and 0x41 gives
			// index 0 with only the reverse switch on.
			encryByte = currentValue;
			Log.i("zwm", "加密模式：" + String.format("0x%02x", encryByte));
			
			// Low nibble n maps to index n-1. A low nibble of 0 also maps to index 0, the same row
			// as 1.
			selectedIndex = currentValue & 0x0F;// 低4位对应加密方式
			if (selectedIndex == 0) {
				selectedIndex = 0;
			} else {
				selectedIndex -= 1;
			}
			
			// Only the exact high nibbles 0x80, 0x40 and 0xC0 turn switches on. Any other, such as
			// 0x90 or 0x20, leaves both switches off.
			if ((currentValue & 0xF0) == 0x80) {// 高4位对应反码否
				inverSwitch.setChecked(true);
				reverseSwitch.setChecked(false);
			} else if ((currentValue & 0xF0) == 0x40) {// 高4位对应逆序码否
				inverSwitch.setChecked(false);
				reverseSwitch.setChecked(true);
			} else if ((currentValue & 0xF0) == 0xc0) {// 高4位对应反码与逆序码都选中
				inverSwitch.setChecked(true);
				reverseSwitch.setChecked(true);
			} else {
				inverSwitch.setChecked(false);
				reverseSwitch.setChecked(false);
			}

			selectedText = options[selectedIndex];
			adapter.setOptions(options, selectedIndex);
			break;
		// An unknown mode loads no options, so pressing OK returns index 0 with an empty text.
		default:
			selectedIndex = 0;
			break;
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
		case R.id.okTV:// 确定
			Intent intent = new Intent();
			// The result carries the list index as an int together with the option's display text,
			// not the byte from the tables.
			intent.putExtra(freqByteKey, selectedIndex);
			intent.putExtra(otherTagKey, selectedText);
			// The byte is rebuilt as index+1 in the low bits, plus 0x80 for the inverse switch and
			// 0x40 for the reverse switch, mirroring the decoding in initView. For example, index
			// 2 with only the inverse switch on gives 0x83.
			if (mode == 10) {// 如果是加密方式修改
				if (inverSwitch.isChecked() && reverseSwitch.isChecked()) {// 如果是反码与逆序码都选中
					encryByte = (byte) ((selectedIndex + 0x01) | 0x80 | 0x40);
				} else if (inverSwitch.isChecked() && !reverseSwitch.isChecked()) {// 如果是反码选中，逆序码不选中
					encryByte = (byte) ((selectedIndex + 0x01) | 0x80);
				} else if (!inverSwitch.isChecked() && reverseSwitch.isChecked()) {// 如果是反码不选中，逆序码选中
					encryByte = (byte) ((selectedIndex + 0x01) | 0x40);
				} else {// 如果是反码与逆序码都不选中
					encryByte = (byte) (selectedIndex + 0x01);
				}
				
				// This key is a literal rather than one of the public constants, so the receiver
				// has to read it by the same string.
				intent.putExtra("_ency", encryByte);
			}
			setResult(RESULT_OK, intent);
			finish();
            overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored when no option array was loaded, as in unknown modes. Otherwise
		// position indexes options directly.
		if (adapter != null && options != null) {
			selectedIndex = position;// 获取需要设置的值
			selectedText = options[position];
			// This keeps the adapter's highlighted row in step with selectedIndex.
			adapter.setSelectedIndex(position);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.switch_inver:// 反码
			break;
		case R.id.switch_reverse:// 逆序码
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
