/*
 * Shows two share targets and closes once either is tapped. The caller's extras are kept in data
 * and read only when a target is clicked.
 */
package com.evnovio.fpatient.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fpatient.R;
import com.tencent.mm.sdk.openapi.WXAPI;

/**
 * 分享ShowInfoActivity的"title"、"content"、"picture"：短信或微信。
 */
public class ShareInfoActivity extends Activity implements View.OnClickListener {

	private Bundle data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_info);
		data = getIntent().getExtras();

		findViewById(R.id.to_weixin).setOnClickListener(this);
		findViewById(R.id.to_shortmessage).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_weixin:
			// The request bundle renames content to description; title and picture keep their
			// keys.
			Bundle req = new Bundle();
			req.putString("title", data.getString("title"));
			req.putString("description", data.getString("content"));
			req.putString("picture", data.getString("picture"));
			WXAPI.sendReq(req);
			break;
		case R.id.to_shortmessage:
			// 短信只带文字：标题、内容，有图片时附上图片地址
			String picture = data.getString("picture");
			// Title A, content B and picture p give A\nB\np; with no picture or an empty one,
			// A\nB.
			String text = data.getString("title") + "\n" + data.getString("content")
					+ (picture == null || picture.isEmpty() ? "" : "\n" + picture);
			// smsto: with no number leaves the recipient for the user to choose in the messaging
			// app.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", text);
			startActivity(intent);
			break;
		}
		// Runs after either branch, so the screen always closes after a choice.
		finish();
	}
}
