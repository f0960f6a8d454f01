/*
 * Shows how many codes the logged-in user generated today, this week and this month, with a level
 * icon derived from today's count. On creation it reads the login from stored settings. With a
 * positive server user id it starts a HistoryCountTask for today, and each successful result
 * starts the next task for the week and then the month; the shared queryType field tells each task
 * what to fetch and which count to store. Tapping a period row opens DisplayRCGenerateHistory for
 * that period, and the size it returns replaces the shown count. Without a login a dialog closes
 * the screen.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

/**
 * @ClassName: GenerateHistoryActivity 
 * @Description: 生成码记录界面
 */
public class GenerateHistoryActivity  extends BaseSwipeBackActivity implements OnClickListener {

	private RelativeLayout todayLayout = null;//今天
	private RelativeLayout weekLayout = null;//本周
	private RelativeLayout monthLayout = null;//本月
	private RelativeLayout matLayout = null;//绩点排行榜
	private Intent navIntent = null;
	private boolean loggedIn = false;
	private SettingsPrefs userPrefs = null;
	
	/**
	 * The running task reads this when it builds its URL. handleResult advances it 0, 1, 2 and
	 * back to 0 as each period's count arrives, and it stays -1 when no query is started.
	 */
	private int queryType = -1;//查询类型，"0": 今天，"1":本周，"2":本月
	/**
	 * Taken from the stored server tag only when that tag is positive; otherwise it stays 0.
	 */
	private int userId = 0;//用户ID
	/**
	 * Kept so onDestroy can cancel whichever task of the chain is running.
	 */
	private HistoryCountTask historyTask = null;
	private TextView todayCountView = null;//今天数
	private TextView weekCountView = null;//本周数
	private TextView monthCountView = null;//本月数
	/**
	 * The three counts are written by queryHistoryCount on the background thread and read by
	 * handleResult once that task has finished.
	 */
	private int todayCount = 0;//今天数
	private int weekCount = 0;//本周数
	private int monthCount = 0;//本月数
	
	private ImageView levelIcon = null;//等级图标
	private TextView levelText = null;//等级文本提示
	
	private TextView conclusionText = null;//绩点结论文本
	
	private TextView userNameText = null;//用户名
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_generatehistory);
		
		initViews();
		
	}

	/*初始化VIEW*/
	private void initViews(){
		navIntent = new Intent();
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser"); 
		
		View backButton = findViewById(R.id.backid);
		View remindButton = findViewById(R.id.warnning_iv);
		
		todayLayout = (RelativeLayout)findViewById(R.id.today_rl);
		weekLayout = (RelativeLayout)findViewById(R.id.thisweek_rl);
		monthLayout = (RelativeLayout)findViewById(R.id.thismonth_rl);
		matLayout = (RelativeLayout)findViewById(R.id.MATCN_rl);
		
		todayCountView = (TextView)findViewById(R.id.count_todayTv);
		weekCountView = (TextView)findViewById(R.id.count_weekTv);
		monthCountView = (TextView)findViewById(R.id.count_monthTv);
		
		levelIcon = (ImageView)findViewById(R.id.leve_iv);
		levelText = (TextView)findViewById(R.id.leveTv);
		
		userNameText = (TextView)findViewById(R.id.userTv);
		
		conclusionText = (TextView)findViewById(R.id.today_conclusionTv);
		
		backButton.setOnClickListener(this);
		remindButton.setOnClickListener(this);
		todayLayout.setOnClickListener(this);
		weekLayout.setOnClickListener(this);
		monthLayout.setOnClickListener(this);
		matLayout.setOnClickListener(this);
		
		// Being logged in needs a stored password and user id plus a server tag above zero. Stored
		// credentials with a tag of zero or less leave loggedIn at its default of false.
		if(userPrefs != null){
			if(userPrefs.getLoginPwd() != null && userPrefs.getLoginUserId() != null){//记录用户名 密码
				int tag = userPrefs.getLoginUserIdServerTag();//获取用户登录成功后的ID	
				if(tag > 0){
					loggedIn = true;
					userId = tag;
				}
			}else{
				loggedIn = false;
			}
		}
		
		if(app != null){
			app.addActivity(this);
		}
		
		// queryType is set before execute because the task ignores its argument and reads this
		// field instead.
		if(loggedIn){
			queryType = 0;
			historyTask = new HistoryCountTask();
			historyTask.execute(0);
		}else{
			// The dialog cannot be cancelled, so its button, which finishes the activity, is the
			// way out of a screen that has nothing to load without a login.
			final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
			dialog.create().setCancelable(false)
					.setTitle(getResources().getString(R.string.notice))
					.setMessage(getResources().getString(R.string.no_login_mat))
					.setPositiveButton(getResources().getString(R.string.konwn_it), new OnClickListener() {	
						@Override
						public void onClick(View v) {
							GenerateHistoryActivity.this.finish();
							GenerateHistoryActivity.this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
						}
					})
					.show();
		}
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		// navIntent is shared by every branch, so each branch sets its target class before
		// starting.
		switch(v.getId()){
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.warnning_iv:
			navIntent.setClass(this, HelpCenterActivity.class); 
			startActivity(navIntent);   
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		  break;  
		case R.id.today_rl:
			// The period rows do nothing until logged in. EXTRA_KIND numbers the periods 1 to 3,
			// while EXTRA_USE_TYPE_KIND carries the server's 0 to 2, the same values queryType
			// uses. The request code equals EXTRA_KIND so onActivityResult can tell which count to
			// refresh.
			if(loggedIn){
				navIntent.setClass(this, DisplayRCGenerateHistory.class);
				Bundle bundle = new Bundle();
				bundle.putInt(DisplayRCGenerateHistory.EXTRA_KIND, 1);//点击类型，1：今天，2：本周，3：本月
				bundle.putInt(DisplayRCGenerateHistory.EXTRA_USE_TYPE_KIND, 0);//服务器查询参数
				bundle.putInt(DisplayRCGenerateHistory.EXTRA_USER_ID_KIND, userId);//用户ID
				navIntent.putExtras(bundle);
				startActivityForResult(navIntent, 1);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		case R.id.thisweek_rl:
			if(loggedIn){
				navIntent.setClass(this, DisplayRCGenerateHistory.class);
				Bundle bundle2 = new Bundle();
				bundle2.putInt(DisplayRCGenerateHistory.EXTRA_KIND, 2);//点击类型，1：今天，2：本周，3：本月
				bundle2.putInt(DisplayRCGenerateHistory.EXTRA_USE_TYPE_KIND, 1);//服务器查询参数
				bundle2.putInt(DisplayRCGenerateHistory.EXTRA_USER_ID_KIND, userId);//用户ID
				navIntent.putExtras(bundle2);
				startActivityForResult(navIntent, 2);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		case R.id.thismonth_rl:
			if(loggedIn){
				navIntent.setClass(this, DisplayRCGenerateHistory.class);
				Bundle bundle3 = new Bundle();
				bundle3.putInt(DisplayRCGenerateHistory.EXTRA_KIND, 3);//点击类型，1：今天，2：本周，3：本月
				bundle3.putInt(DisplayRCGenerateHistory.EXTRA_USE_TYPE_KIND, 2);//服务器查询参数
				bundle3.putInt(DisplayRCGenerateHistory.EXTRA_USER_ID_KIND, userId);//用户ID
				navIntent.putExtras(bundle3);
				startActivityForResult(navIntent, 3);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		case R.id.MATCN_rl://绩点排行榜
			navIntent.setClass(this, MatLeaderBoardActivity.class); 
			startActivity(navIntent);   
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		}
	}

	/**
	 * @Description: 异步查询数量
	 */
	private class HistoryCountTask extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			return queryHistoryCount(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

		/**
		 * Returns 1 when the server answered, or -1 for a cancelled task, a reply that is empty or
		 * has no '#', or any exception. The count is the number of '#'-separated entries in the
		 * first piece StringUtil.split returns for "#|". For example, a first piece of "a#b#c"
		 * stores 3 for the current period, and an empty first piece stores 0 while still returning
		 * 1.
		 */
		protected Integer queryHistoryCount(Integer... params) {
			int flag = 1;
			// The period and the user come from the fields at run time, not from params.
			String httpString = ("http://203.0.113.8:8088/mobileKD/MobileUseKey.aspx?UseType=" + queryType + 
					"&UserID=" + userId);
			try {
				if (!this.isCancelled()) {                   
					String data = HttpUtil.get(httpString);
					if (data != null && !data.equals("") && data.contains("#")) {
						String[] array = StringUtil.split(data, "#|");
						String datas = array[0];
						if (datas != null && !datas.equals("")) {
							String[] strArray = datas.split("#");
							if(queryType == 0){
								todayCount = strArray.length;
							}else if(queryType == 1){
								weekCount = strArray.length;
							}else if(queryType == 2){
								monthCount = strArray.length;
							}							
						} else {
							if(queryType == 0){
								todayCount = 0;
							}else if(queryType == 1){
								weekCount = 0;
							}else if(queryType == 2){
								monthCount = 0;
							}		
						}
					} else {
						flag = -1;
					}
				} else {
					flag = -1;
				}
			} catch (Exception e) {
				flag = -1;
			}
			return flag;
		}
		
		protected void handleResult(Integer result) {
			super.onPostExecute(result);
			// On -1 nothing is shown and no further task starts, so the chain stops at the period
			// that failed.
			if(result == 1){//请求成功
				if(queryType == 0){//当日
					// queryType moves on before the next task starts so that task fetches the
					// week. The level view is refreshed only from today's count.
					queryType = 1;
					if(todayCount >= 0){//正常情况
						todayCountView.setText(""+todayCount);
						historyTask = new HistoryCountTask();
						historyTask.execute(0);
					}
					updateLevelView();
				}else if(queryType == 1){//本周
					queryType = 2;
					if(weekCount >=0){
						weekCountView.setText(""+weekCount);
						historyTask = new HistoryCountTask();
						historyTask.execute(0);
					}
				}else if(queryType == 2){//本月
					// Resetting to 0 ends the chain; no task is started after the month.
					queryType  = 0;
					if(monthCount >= 0){
						monthCountView.setText(""+monthCount);
					}else{
						monthCountView.setText(""+monthCount);
					}
				}
				
			}
		}		
	}
	
	/***
	 * 更新用户等级
	 */
	private void updateLevelView(){
		// Called after today's query and after a returned today size, so the conclusion text and
		// the icon both follow todayCount.
		conclusionText.setText(""+todayCount);
		if(userPrefs != null){
			userNameText.setText(""+userPrefs.getLoginName());
		}
		// Levels: one icon for each range of today's count; a negative count changes no icon.
		if(todayCount >= 0 && todayCount <= 4){
			// For example, a count of 7 picks leve2 and a count of 25 picks leve4.
			levelIcon.setImageResource(R.drawable.leve1);
		}else if(todayCount >=5 && todayCount <= 9){
			levelIcon.setImageResource(R.drawable.leve2);
		}else if(todayCount >= 10 && todayCount <= 19){
			levelIcon.setImageResource(R.drawable.leve3);
		}else if(todayCount >= 20){
			levelIcon.setImageResource(R.drawable.leve4);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 1 with a positive size changes anything; a missing EXTRA_SIZE
		// reads as -1 and is ignored. Only request 1 also updates todayCount and the level. The
		// week and month requests change just their text, leaving weekCount and monthCount as
		// fetched.
		switch(requestCode){
		case 1:
			if(1 == resultCode){
				int size = data.getIntExtra(DisplayRCGenerateHistory.EXTRA_SIZE, -1);
				if(size > 0){
					todayCountView.setText(""+size);
					todayCount = size;
					updateLevelView();
				}
			}
			break;
		case 2:
			if(1 == resultCode){
				int size = data.getIntExtra(DisplayRCGenerateHistory.EXTRA_SIZE, -1);
				if(size > 0){
					weekCountView.setText(""+size);
				}
			}
			break;
		case 3:
			if(1 == resultCode){
				int size = data.getIntExtra(DisplayRCGenerateHistory.EXTRA_SIZE, -1);
				if(size > 0){
					monthCountView.setText(""+size);
				}
			}
			break;
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library sees when this screen is in
		// front.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Skips the default back handling so the same exit animation as the back button plays.
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so handleResult does not run and no further
		// query in the chain is started after the screen is gone.
		if(historyTask != null && historyTask.getStatus() == AsyncTask.Status.RUNNING){
			historyTask.cancel(true);
		}
		if(app != null){
			app.removeActivity(this);
		}
	}
}
