/*
 * Image viewer without a title bar: reads the url extra and lets the shared
 * HttpManager.imageLoader fetch it into a NetworkImageView.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.network.http.HttpManager;

/**
 * 查看聊天中的图片，地址由 "url" 传入
 */
public class ViewImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, after which window features can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_image);
		NetworkImageView image = (NetworkImageView) findViewById(R.id.iv_Content);
		image.setImageUrl(getIntent().getStringExtra("url"), HttpManager.imageLoader);
	}
}
