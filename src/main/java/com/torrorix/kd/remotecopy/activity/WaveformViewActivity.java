package com.torrorix.kd.remotecopy.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.BaseActivity;
import com.torrorix.kd.view.VisualizerView;
import com.umeng.analytics.MobclickAgent;

/**
 * 波形界面
 */
public class WaveformViewActivity extends BaseActivity implements View.OnClickListener{
	//开锁的波形
	private byte[] unlockData = null;
	//锁车的波形
	private byte[] lockData = null;
	//行李箱的波形
	private byte[] trunkData = null;
	//慌张的波形
	private byte[] panicData = null;
	//开锁波形view
	private VisualizerView unlockView = null;
	//锁车波形view
	private VisualizerView lockView = null;
	//行李箱波形view
	private VisualizerView trunkView = null;
	//慌张波形view
	private VisualizerView panicView = null;
	//容器布局
	private LinearLayout baseLayout = null;
	//波形是否绘制
	private boolean waveformsDrawn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waveformview);
		initViews();
	}

	private void initViews(){
		intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				unlockData = bundle.getByteArray("_KLQUnLock");
				lockData = bundle.getByteArray("_KLQLock");
				trunkData = bundle.getByteArray("_KLQTrunk");
				// Each waveform is optional; a missing key leaves its array null and that view is
				// sized but never given data.
				panicData = bundle.getByteArray("_KLQKLQPanic");
			}
		}
		findViewById(R.id.backid).setOnClickListener(this);
		unlockView = (VisualizerView)findViewById(R.id.unlock_viewID);
		lockView = (VisualizerView)findViewById(R.id.lock_viewID);
		trunkView = (VisualizerView)findViewById(R.id.trunk_viewID);
		panicView = (VisualizerView)findViewById(R.id.panic_viewID);
		baseLayout = (LinearLayout)findViewById(R.id.base_ll);
		ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed on the first pass so sizing and data loading run once, after layout has
				// produced a real measured size; before that the measured height and width would
				// be 0.
				baseLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				// The flag guards against a second call that can arrive in the same draw pass
				// before removal takes effect.
				if(!waveformsDrawn){
					waveformsDrawn = true;
					int baseHeight = baseLayout.getMeasuredHeight();
					int baseWidth = baseLayout.getMeasuredWidth();
					// All four views get the container's full width and height rather than their
					// own measured size.
					unlockView.setSize(baseWidth, baseHeight);
					lockView.setSize(baseWidth, baseHeight);
					trunkView.setSize(baseWidth, baseHeight);
					panicView.setSize(baseWidth, baseHeight);
					if(unlockData != null)
						unlockView.setData(unlockData, true);
					if(lockData != null)
						lockView.setData(lockData, true);
					if(trunkData != null)
						trunkView.setData(trunkData, true);
					if(panicData != null)
						panicView.setData(panicData, true);
				}
				// Returning true lets this frame draw; returning false would cancel it.
				return true;
			}
		};
		baseLayout.getViewTreeObserver().addOnPreDrawListener(listener);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backid:
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			default:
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
	 * 手机返回键，退出
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	@Override
	protected void onDestroy() {
    	super.onDestroy();
    }
}
