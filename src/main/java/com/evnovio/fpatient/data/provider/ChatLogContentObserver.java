/*
 * Passing the handler to super makes onChange arrive on that handler's thread. Each change,
 * whether self-made or not, becomes one empty message with the CHAT_LOG_DATA_CHANGED code.
 */
package com.evnovio.fpatient.data.provider;

import android.database.ContentObserver;
import android.os.Handler;

import com.evnovio.fpatient.constants.Constants;

/**
 * 聊天记录变化时向Handler发送 Constants.CHAT_LOG_DATA_CHANGED。
 */
public class ChatLogContentObserver extends ContentObserver {
	private Handler mHandler;

	public ChatLogContentObserver(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		mHandler.sendEmptyMessage(Constants.CHAT_LOG_DATA_CHANGED);
	}
}
