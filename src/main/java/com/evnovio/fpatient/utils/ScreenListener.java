/*
 * Turns the system's screen-on, screen-off and unlock broadcasts into calls on one
 * ScreenStateListener. begin stores the listener and registers the inner receiver on the given
 * context. unregisterListener removes that receiver again, so it belongs after a matching begin.
 */
package com.evnovio.fpatient.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕开启、关闭及解锁。
 */
public class ScreenListener {
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;
	private ScreenStateListener mScreenStateListener;

	public ScreenListener(Context context) {
		mContext = context;
		mScreenReceiver = new ScreenBroadcastReceiver();
	}

	/** 开始监听 */
	public void begin(ScreenStateListener listener) {
		// Set before registering, since onReceive calls the listener without a null check.
		mScreenStateListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered in code on the stored context; it stays registered until unregisterListener
		// runs.
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	/** 停止监听 */
	public void unregisterListener() {
		// Context throws IllegalArgumentException for a receiver that is not registered, as after
		// a second call.
		mContext.unregisterReceiver(mScreenReceiver);
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mScreenStateListener.onUserPresent();
			}
		}
	}

	public interface ScreenStateListener {
		public void onScreenOn();

		public void onScreenOff();

		public void onUserPresent();
	}
}
