/*
 * Runs Runnables on the handler's thread after a delay by wrapping each one in a message that
 * UiHandler unwraps and runs.
 */
package com.torrorix.kd.util;

import android.os.Handler;
import android.os.Message;

public class UiPoster {

	/**
	 * 默认延迟时间
	 */
	public static final int DEFAULT_DELAY = 1000/60;

	/**
	 * 延迟执行代码的消息代码
	 */
	private static final int WHAT_RUN = 1000;

	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread that first
	 * initializes UiPoster, which must have one.
	 */
	private static final Handler handler = new UiHandler();

	private UiPoster() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 延迟UI线程执行指定的执行体
	 * 
	 * @param runnable 指定的执行体
	 */
	public static void post(Runnable runnable) {
		Message msg = new Message();
		msg.what = WHAT_RUN;
		msg.obj = runnable;
		handler.sendMessageDelayed(msg, DEFAULT_DELAY);
	}

	/**
	 * 延迟UI线程执行指定的执行体
	 * 
	 * @param runnable 指定的执行体
	 * @param time 延迟时间(毫秒)
	 */
	public static void postDelayed(Runnable runnable, long time) {
		Message msg = new Message();
		msg.what = WHAT_RUN;
		msg.obj = runnable;
		handler.sendMessageDelayed(msg, time);
	}

	private static class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_RUN: {
				if (msg.obj != null) {
					((Runnable) msg.obj).run();
				}
			}
				break;
			}
		}
	}
}
