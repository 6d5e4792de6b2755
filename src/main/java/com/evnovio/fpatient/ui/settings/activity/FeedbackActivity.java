/*
 * Sends the user's feedback text to the server under set.feed.back. onCreate reads the logged-in
 * user from FPatientApplication once and keeps its id and type. With no user, loginOrNot becomes
 * false and the send button only shows a not-logged-in toast. sendFeedback rejects empty text,
 * otherwise posts userid, type and the text, shows the server's message as a toast and closes the
 * screen when the reply's state is 1.
 */
package com.evnovio.fpatient.ui.settings.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

//意见反馈
public class FeedbackActivity extends Activity implements View.OnClickListener{

	private ImageView mHeaderLeft;
	private TextView mHeaderRight;
	private TextView mFeedback;
	
	private UserInfo user;
	private int userid;
	private int type;
	/**
	 * True unless onCreate found no user; userid and type then stay 0, but onClick never sends
	 * them in that case.
	 */
	private boolean loginOrNot = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);
		user = FPatientApplication.getUserInfo();
		if (user != null) {
			userid = user.getUserId();
			type = user.getUsertype();
		} else {
			loginOrNot = false;
		}
		initView();
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		
		mHeaderLeft.setOnClickListener(this);
		mHeaderRight.setOnClickListener(this);
		
		mFeedback = (EditText) findViewById(R.id.feedback_text);
	}
	
	private void sendFeedback() {
		String feedback = mFeedback.getText().toString();
		// TextUtils.isEmpty treats only zero-length text as empty, so feedback made only of spaces
		// is still sent.
		if (TextUtils.isEmpty(feedback)) {
			ToastUtils.showToast(R.string.feedback_is_null);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", userid);
			params.put("type", type);
			params.put("feedback", feedback);
			
			
			HttpManager.getInstance(this).request("set.feed.back", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					MyResponse<StateMessage> resp = GsonUtils.toResponse(response, StateMessage.class);
					StateMessage sm;
					// A reply with data always shows its message; only state 1 also finishes the
					// activity, so for any other state the typed text stays for another try.
					if ((sm = resp.getTopData()) != null) {
						ToastUtils.showToast(sm.getMsg());
						if (sm.getState() == 1) {
							FeedbackActivity.this.finish();
						}
					} else {
						ToastUtils.showToast(R.string.feedback_failed);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure gives the same toast as a reply without data.
					ToastUtils.showToast(R.string.feedback_failed);
				}
			});
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_left_icon:
				this.finish();
				break;
			case R.id.header_right:
				if (loginOrNot)
					sendFeedback();
				else
					ToastUtils.showToast(R.string.not_login);
				break;
			default:
				break;
		}
	}

}
