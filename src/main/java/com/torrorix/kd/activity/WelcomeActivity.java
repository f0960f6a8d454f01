/*
 * Splash screen that shows "v" plus the version name, then after 1000 ms opens DisclaimerActivity
 * with a boolean extra set to true and finishes itself.
 */
package com.torrorix.kd.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends BaseActivity
{
    private TextView versionView = null;
    private Handler handler = new Handler();
    private Runnable navigateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent = new Intent();
            intent.setClass(WelcomeActivity.this,DisclaimerActivity.class);
            Bundle bundle = new Bundle();
            // The boolean extra is set to true only on this launch path.
            bundle.putBoolean("_iscomefromeStart", true);
            intent.putExtras(bundle);
            WelcomeActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            WelcomeActivity.this.finish();
        }

    };

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Turns off the analytics SDK's automatic activity duration tracking; onResume and onPause
        // still report to it.
        MobclickAgent.openActivityDurationTrack(false);
        setContentView(R.layout.welcome);
        initViews();
        statusBarHelper.setTranslucentStatus(true);
    }

    private void initViews()
    {
        versionView = (TextView) findViewById(R.id.VerTv);
        versionView.setText("v" + StringUtil.getVersionName(this.getApplicationContext()));
        // The only trigger for navigation; if the screen is destroyed first, onDestroy removes it.
        handler.postDelayed(navigateRunnable, 1000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (handler!=null)
        {
			// Removing the runnable keeps a destroyed splash screen from starting the next screen.
			handler.removeCallbacks(navigateRunnable);
		}
    }

}
