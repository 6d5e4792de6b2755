/*
 * Checks the server for the latest mobile app version and shows the result. initView sets the tip
 * to the up-to-date text and disables the upgrade button, then getAppVersion requests
 * get.mobile.version with mobiletype 1. When the reply has version data, the tip becomes the
 * new-version text followed by the version name and the button is enabled. A failed request leaves
 * both as they were set up.
 */
package com.evnovio.fpatient.ui.settings.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.UpgradeVersion;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;

import java.util.HashMap;
import java.util.Map;

//软件升级
public class UpgradeActivity extends Activity implements View.OnClickListener{

	private ImageView mHeaderLeft;
	private Button mBtnUpgrade;
	private TextView mNewVersionTips;
	
	/**
	 * The last parsed version reply; null until a response with data arrives.
	 */
	private UpgradeVersion mVersionInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_upgrade);
		
		
		// Views must be bound before the request, since its callback writes to them.
		initView();
		
		getAppVersion();
	}
	
	private void initView() {
		
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		
		mNewVersionTips = (TextView) findViewById(R.id.new_version_tips);
		mNewVersionTips.setText(getResources().getString(R.string.is_new_version));
		
		mBtnUpgrade = (Button) findViewById(R.id.btn_upgrade);
		mBtnUpgrade.setEnabled(false);
	}
	
	private void getAppVersion() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobiletype", 1);
	
		HttpManager.getInstance(this).request("get.mobile.version", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MyResponse<UpgradeVersion> resp = GsonUtils.toResponse(response, UpgradeVersion.class);
				
				mVersionInfo = resp.getTopData();
				// Without data the tip and the disabled button keep their initial state.
				if (mVersionInfo == null) {
					return;
				}
				
				// The version name is appended directly after the string resource, with no
				// separator added here.
				mNewVersionTips.setText(getResources().getString(R.string.have_new_version) + mVersionInfo.getName());
				
				/**
				 * 提示更新
				 */
				
				mBtnUpgrade.setEnabled(true);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_left_icon:
				this.finish();
				break;

			default:
				break;
		}
	}

}
