/*
 * Stand-in for the Umeng share SDK's WXCallbackActivity (com.umeng.socialize.weixin.view),
 * which no registry serves: the activity WeChat starts with its answer to a share or sign-in.
 * The answer is the BaseResp in the starting Intent's extra "_wxapi_baseresp"; onCreate hands it
 * to onResp and, having no screen of its own, finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseResp resp = (BaseResp) getIntent().getSerializableExtra("_wxapi_baseresp");
		if (resp != null) {
			onResp(resp);
		}
		finish();
	}

	public void onResp(BaseResp resp) {
	}
}
