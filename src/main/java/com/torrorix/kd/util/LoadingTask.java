package com.torrorix.kd.util;

import android.os.AsyncTask;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.view.LoadingView;

/**
 * 带加载界面的后台任务:执行前显示LoadingView,loadData在后台执行,结果为1时隐藏LoadingView
 */
public abstract class LoadingTask extends AsyncTask<Integer, Integer, Integer> {

	private LoadingView loadingView;

	/**
	 * @param loadingView 加载界面,可为null
	 */
	public LoadingTask(LoadingView loadingView) {
		this.loadingView = loadingView;
	}

	@Override
	protected void onPreExecute() {
		if (loadingView != null) {
			loadingView.setText(R.string.tv_loading);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// This runs on a background thread, so loadData must not touch views. onPreExecute and
		// onPostExecute run on the UI thread.
		return loadData(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}

	/**
	 * 后台加载数据
	 * 
	 * @return 1表示成功,其他值表示失败
	 */
	protected abstract Integer loadData(Integer... params);

	/**
	 * 显示结果:成功(1)时隐藏加载界面,否则加载界面保持显示,由调用者设置提示文字
	 */
	protected void showResult(Integer result) {
		// loadData must not return null: comparing result with 1 unboxes it, and a null would
		// throw here.
		if (loadingView != null && result == 1) {
			loadingView.setVisibility(View.GONE);
		}
	}
}
