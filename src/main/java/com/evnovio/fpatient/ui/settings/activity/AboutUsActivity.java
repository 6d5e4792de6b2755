/*
 * Shows the about-us text fetched from the server. onCreate binds the views first, because the
 * response callback writes to mAboutContent. It then requests get.about.info with no parameters,
 * parses the JSON reply into the nested AboutUs class and renders its info field as HTML. A failed
 * request leaves the screen unchanged, and the back icon closes the activity.
 */
package com.evnovio.fpatient.ui.settings.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;

import java.util.HashMap;

//关于我们界面
public class AboutUsActivity extends Activity implements View.OnClickListener{

	private ImageView mHeaderLeft;
	private TextView mAboutContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_aboutus);
		
		initView();
		
		// An empty map is sent, since the request needs no arguments.
		HttpManager.getInstance(this).request("get.about.info", new HashMap<String, Object>(), new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				MyResponse<AboutUs> resp = GsonUtils.toResponse(response, AboutUs.class);
			
				AboutUs aboutUs = resp.getTopData();
				
				// The server's info is rendered as HTML; without it the content keeps its layout
				// default.
				if (aboutUs != null && aboutUs.getInfo() != null) {
					mAboutContent.setText(Html.fromHtml(aboutUs.getInfo()));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		
		mAboutContent = (TextView) findViewById(R.id.about_content);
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

	/**
	 * Shape of the parsed reply, with fields state and info; only info is read on this screen.
	 */
	class AboutUs{
		   private int state;
		    private String info;
			public int getState() {
				return state;
			}
			public void setState(int state) {
				this.state = state;
			}
			public String getInfo() {
				return info;
			}
			public void setInfo(String info) {
				this.info = info;
			}
		    
	}
}
