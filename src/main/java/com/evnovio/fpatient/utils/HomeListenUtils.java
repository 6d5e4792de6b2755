/*
 * Detects Home-key presses by listening for the system broadcast that closes system dialogs and
 * reading its "reason" extra. The owner creates it with a context, sets a listener, calls start to
 * register and stop to unregister. stop must follow start, because unregistering a receiver that
 * is not registered throws IllegalArgumentException. The receiver is an inner class that reads the
 * outer listener field, so the listener can be set before or after start.
 */
package com.evnovio.fpatient.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeListenUtils {

	private static final String TAG = "HomeListenUtils";
	private Context mContext = null;
	private HomeListenReciever mHomeListenReciever = null; 
	private IntentFilter mHomeListenFilter = null;
	private OnHomeKeyPressLitener mHomeKeyPressLitener = null;
	
	public HomeListenUtils(Context context) {
		mContext = context;
		mHomeListenReciever = new HomeListenReciever();
		mHomeListenFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}
	
	public void start() {
		Log.v(TAG, "--- start() ---");
		mContext.registerReceiver(mHomeListenReciever, mHomeListenFilter);
	}
	
	public void stop() {
		Log.v(TAG, "--- stop() ---");
		// The receiver is set in the constructor, so this check always passes and stop always
		// unregisters.
		if (mHomeListenReciever != null)
			mContext.unregisterReceiver(mHomeListenReciever);
	}
	
	public void setHomeKeyPressLitener(OnHomeKeyPressLitener mLitener) {
		mHomeKeyPressLitener = mLitener;
	}
	
	public class HomeListenReciever extends BroadcastReceiver {

		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Broadcasts without a reason are ignored, and so is any broadcast while no
				// listener is set. "homekey" calls onHomeKeyPress, "recentapps" calls
				// onHomeKeyLongPress, and other reasons are only logged.
				if (reason != null && mHomeKeyPressLitener != null) {
					if (SYSTEM_HOME_KEY.equals(reason)) {
						Log.v(TAG, "---  按Home按键  --- ");
						mHomeKeyPressLitener.onHomeKeyPress();
					} else if (SYSTEM_RECENT_APPS.equals(reason)) {
						// 长按Home键
						Log.v(TAG, "--- 长按Home按键 --- ");
						mHomeKeyPressLitener.onHomeKeyLongPress();
					} else {
						Log.v(TAG, "--- 其他类型HOME按键事件---");
					}
				}
			}
		}
	}
	
	public interface OnHomeKeyPressLitener {
		public void onHomeKeyPress();
		public void onHomeKeyLongPress();
	}
}
