/*
 * Change-password screen for the logged-in user. The old password is checked locally against the
 * value ConfigUtils keeps under "password". That value carries a "password" prefix, which is
 * stripped before comparing and added back after a successful change. When every check passes, a
 * popup appears, and two seconds later a handler message sends "update.member.modifypwd" and
 * dismisses the popup. A successful reply updates the stored value and closes the screen.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class AlterPassActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AlterPassActivity";
	private ImageView goBack;
	private EditText password_edit;
	private EditText password_again_edit;
	private EditText original_edit;

	/**
	 * Copied from the fields at submit time. savePassword runs later from the handler and sends
	 * these copies, so edits made while the popup shows do not change the request.
	 */
	private String password;
	private String password_again;
	private String original_Password;

	private Button alter_submit;
	
	private UserInfo user;
	
	/**
	 * Non-null only while the confirmation popup is up. The handler clears it after dismissing, so
	 * a later submit can show it again.
	 */
	private PopupWindow showMessege;
	private static final int MSG_INFO = 291;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_alterpass);
		
		user = FPatientApplication.getUserInfo();
		
		initViews();
	}

	private void initViews() {
		original_edit = (EditText) findViewById(R.id.original_Password);
		password_edit = (EditText) findViewById(R.id.input_pass);
        password_again_edit = (EditText) findViewById(R.id.input_pass_again);

		alter_submit = (Button) findViewById(R.id.alter_submit);
		alter_submit.setOnClickListener(this);

		goBack = (ImageView) findViewById(R.id.goBack);
		goBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBack:
			finish();
			break;

		case R.id.alter_submit:
			original_Password = original_edit.getText().toString();		
			password = password_edit.getText().toString();
			password_again = password_again_edit.getText().toString();
			
			// The stored value is "password" followed by the password, and replaceFirst strips the
			// first occurrence of that prefix, so "passwordabc" gives "abc".
			String myPassword = ConfigUtils.getString("password").replaceFirst("password", "");
			Log.d(TAG, "myPassword=====>");
			
			// 首先验证输入的原密码是否正确
			if(original_Password.equals("") || !original_Password.equals(myPassword)){
				ToastUtils.showToast(R.string.pass_input_mistake);
				original_edit.setText("");
			}else{
				
				// Checks run in order: same as old, empty, empty confirmation, then mismatch. A
				// new password equal to the old one is rejected before any emptiness check.
				if(password.equals(myPassword)){
					ToastUtils.showToast(R.string.newpass_is_same);
					password_edit.setText("");
				}else if(password.equals("")){
					ToastUtils.showToast(R.string.newpass_is_null);
				}else if(password_again.equals("")){
					ToastUtils.showToast(R.string.newpass_input_again);
					password_again_edit.setText("");
				}else if(!password_again.equals(password)){
					ToastUtils.showToast(R.string.newpass_input_mistake);
					password_again_edit.setText("");
				}else if(showMessege == null){  // a tap while the popup shows sends nothing more
					View view = getLayoutInflater().inflate(R.layout.activity_show_msg, null);
					showMessege = new PopupWindow(view,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					showMessege.showAtLocation(v, Gravity.CENTER, 0, 0);
					
					// After 2000 ms the handler sends the request, then dismisses and clears the
					// popup.
					handler.sendEmptyMessageDelayed(MSG_INFO, 2000);
				}
			}
			
			break;
			
		default:
			break;
		}

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INFO:
				savePassword();
				// The popup is dismissed right after the request is queued, without waiting for
				// the reply.
				showMessege.dismiss();
				showMessege = null;
				break;

			default:
				break;
			}
		};
	};
	
	
	private void savePassword() {
		Log.d(TAG, "get====>");

		int uid = user.getUserId();
		String method = "update.member.modifypwd";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", uid);
		params.put("oldpwd", original_Password);
		params.put("newpwd", password);

        HttpManager.getInstance(this).request(method, params,
                new Response.Listener<String>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(String response) {
                        MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
                        RespRet ret = resp.getTopData();

                        if(ret != null && ret.getState() == 1) {
                        	Log.d(TAG, "=====> Edit PASS OK");
                        	// Stored with the same prefix that onClick strips, so the next change
                        	// is checked against the new password.
                        	ConfigUtils.put("password", "password" + password);
                        	finish();
                        } else {
                            // On any reply other than state 1 the screen stays open and the stored
                            // password is unchanged.
                            ToastUtils.showToast(R.string.save_failed);
                        }
                    }
                }, 
                new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	Log.d(TAG, "=====> error: " + error.getMessage());
			        	ToastUtils.showToast(R.string.save_failed);
			        }
			    });
	}
}
