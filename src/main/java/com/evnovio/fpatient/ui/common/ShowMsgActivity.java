/*
 * One-shot notice screen that fills its layout from the extras and closes itself.
 */
package com.evnovio.fpatient.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evnovio.fpatient.R;

/**
 * 消息提示框（DialogUtils.showMsg）：显示"msg_content"，"showOrNot"为true时带成功图标，2秒后关闭。
 */
public class ShowMsgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_msg);

		Bundle data = getIntent().getExtras();
		// The progress bar is hidden in every case.
		findViewById(R.id.msg_progressBar).setVisibility(View.GONE);
		// A missing showOrNot reads as false, which hides the icon.
		findViewById(R.id.msg_picture).setVisibility(data.getBoolean("showOrNot") ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.msg_content)).setText(data.getString("msg_content"));

		// The Handler is tied to the main thread, so finish runs there 2000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
