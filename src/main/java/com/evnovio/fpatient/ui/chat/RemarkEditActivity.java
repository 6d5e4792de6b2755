/*
 * Lets the signed-in user view and edit the remark name and description they keep about one
 * friend. onCreate reads the two ids and the user type from the Intent extras. initViews binds the
 * views, attaches click handlers and starts loadInfo, whose reply fills both the read-only text
 * views and the edit boxes. Alter swaps the text views for the edit boxes; save sends the remark
 * name and the description as two separate requests and swaps back, copying the edited text into
 * the text views without waiting for either reply.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfoRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemarkEditActivity extends  Activity implements OnClickListener {
	private EditText editRemark;
	private TextView textRemark;
	private EditText editDescribe;
	private TextView textDescribe;
	private View remark_back;
	private View action_alter;
	private View action_save;
	/**
	 * The signed-in user's id, sent to the server as doctorid in every request here.
	 */
	private int userid;
	private int friendId;//此属性为要查看的好友ID
	/**
	 * Forwarded to the info request; it is 0 when the extra is missing.
	 */
	private int usertype;

	private UserInfoRet friendData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remark);

		// FriendInfoActitity puts userid, friendId and usertype in one Bundle; a missing id
		// becomes -1.
		Bundle b = getIntent().getExtras();
		userid = b.getInt("userid",-1);
		friendId = b.getInt("friendId",-1);
		usertype = b.getInt("usertype",0);

		initViews();
	}

	private void initViews() {
		remark_back = findViewById(R.id.remark_back);
		action_alter = findViewById(R.id.action_alter);
		action_save = findViewById(R.id.action_save);

		editRemark = (EditText) findViewById(R.id.editRemark);
		textRemark = (TextView) findViewById(R.id.textRemark);
		editDescribe = (EditText) findViewById(R.id.editDescribe);
		textDescribe = (TextView) findViewById(R.id.textDescribe);

		remark_back.setOnClickListener(this);
		action_alter.setOnClickListener(this);
		action_save.setOnClickListener(this);

		// Loading starts only after every view is bound, because the reply writes into them.
		loadInfo();
	}

	private void loadInfo() {
		String method = "get.user.infomation";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", friendId);//"userid":用户ID
		params.put("doctorid", userid);
		params.put("usertype", usertype);
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String rspsStr) {
				MyResponse<UserInfoRet> response = GsonUtils.toResponse(rspsStr, UserInfoRet.class);
				List<UserInfoRet> result = response.getData();
				// A non-empty data list is required before its first record is taken; otherwise
				// the empty-info toast shows and the fields keep their layout text.
				if(result != null && result.size()>0) {
					friendData = response.getTopData();
					setFriendInfo();
				} else {
					ToastUtils.showToast(R.string.get_info_null);
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.get_info_failed);

			}
		});
	}

	private void setFriendInfo() {
		// The display and edit views get the same values, so edit mode starts from the current
		// remark name and description.
		textRemark.setText(friendData.getNotename());
		textDescribe.setText(friendData.getDescribe());
		editRemark.setText(friendData.getNotename());
		editDescribe.setText(friendData.getDescribe());
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remark_back:
			finish();
			break;
		case R.id.action_alter:
			// Edit mode: save replaces alter, the edit boxes replace the text views, and focus
			// goes to the remark box.
			action_alter.setVisibility(View.GONE);
			action_save.setVisibility(View.VISIBLE);
			editRemark.setVisibility(View.VISIBLE);
			editDescribe.setVisibility(View.VISIBLE);
			editRemark.requestFocus();
			textRemark.setVisibility(View.GONE);
			textDescribe.setVisibility(View.GONE);
			break;
		case R.id.action_save:
			// The two requests are sent at once and independently, so one can succeed while the
			// other fails, and each shows its own toast.
			saveNoteName();
			saveDescribe();
			action_alter.setVisibility(View.VISIBLE);
			action_save.setVisibility(View.GONE);
			editRemark.setVisibility(View.GONE);
			editDescribe.setVisibility(View.GONE);
			textRemark.setVisibility(View.VISIBLE);
			textDescribe.setVisibility(View.VISIBLE);
			// The text views take the edited text at once, before the server replies, so they show
			// the new values even if a save later fails.
			textRemark.setText(editRemark.getText());
			textDescribe.setText(editDescribe.getText());
			break;
		default:
			break;
		}
	}


	private void saveNoteName() {
		// Trimmed before sending, so surrounding spaces are dropped; an empty result is still sent
		// as the new remark name.
		String noteName = editRemark.getText().toString().trim();

		String method = "set.doctor.usernote";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", userid);
		params.put("userid", friendId);//"userid":用户ID
		params.put("notename", noteName);//"notename"::备注名

		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String rspsStr) {
				MyResponse<RespRet> response = GsonUtils.toResponse(rspsStr, RespRet.class);
				RespRet info = response.getTopData();
				ToastUtils.showToast(info.getMsg());
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.save_failed);

			}
		});

	}

	private void saveDescribe() {
		// Trimmed the same way as the remark name and sent as the describe value through its own
		// request.
		String describe = editDescribe.getText().toString().trim();

		String method = "set.doctor.userdesribe";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", userid);
		params.put("userid", friendId);//"userid":用户ID
		params.put("describe", describe);

		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String rspsStr) {
				MyResponse<RespRet> response = GsonUtils.toResponse(rspsStr, RespRet.class);
				RespRet info = response.getTopData();
				ToastUtils.showToast(info.getMsg());
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.save_failed);

			}
		});
	}

}
