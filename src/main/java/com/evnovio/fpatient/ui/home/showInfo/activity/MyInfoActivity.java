/*
 * Shows the current member's profile (portrait, real name, gender, phone, email and whether the
 * phone number is public) and lets each item be changed. The member is read once in onCreate from
 * the application-wide UserInfo, and a null member leaves the fields blank. Name, phone, email and
 * portrait are edited in other activities whose replies arrive in onActivityResult. Gender and
 * phone visibility are sent straight to the server, and each change is also written into the
 * shared UserInfo object.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.me.activity.EditActivity;
import com.evnovio.fpatient.ui.me.activity.PortraitMenuActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.DialogUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class MyInfoActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = MyInfoActivity.class.getSimpleName();
	
	private ImageView myInfoBack;
	private NetworkImageView my_portrait;
	private TextView my_realname;
	private TextView my_gender;
	private TextView my_phone;
	private TextView my_email;
	private RelativeLayout my_portrait_view;
	private RelativeLayout my_name_view;
	private RelativeLayout my_gender_view;
	private RelativeLayout my_tel_view;
	private RelativeLayout my_email_view;
	private RelativeLayout my_tel_open_or_no_view;  // 号码开放不开放
	
	private Intent intent;
	private String mNewValue;  // 用于接收将要修改的新值
	private String mImageUri;
	
	private CheckBox phone_visible_switch;
	
	/**
	 * Indexed by the gender code: 0 shows 女 and 1 shows 男. The dialog's item position is sent to
	 * the server as that same code.
	 */
	private String[] genderList = {"女", "男"};
	
	/**
	 * Set from whether a member was found in onCreate, and checked before the phone visibility
	 * toggle and its request.
	 */
	private boolean loginOrNot = true;
	
	// 当前登录的会员信息
	private UserInfo user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_info);
		
		// 获取当前的用户信息
		user = FPatientApplication.getUserInfo();
		if (user != null) {
			this.loginOrNot = true;
		} else {
			this.loginOrNot = false;
		}
		
		initViews();
	}

	private void initViews() {
		myInfoBack = (ImageView) findViewById(R.id.myInfoBack);
		my_portrait = (NetworkImageView) findViewById(R.id.my_portrait);
		// The default image shows until a URL loads. The error image is set only when the member
		// has an icon URL.
		my_portrait.setDefaultImageResId(R.drawable.user_pic);
		if(user != null && user.getIcon() != null) {
			my_portrait.setErrorImageResId(R.drawable.list_user_pic);
			my_portrait.setImageUrl(user.getIcon(), HttpManager.imageLoader);
		}
		
		my_realname = (TextView) findViewById(R.id.my_realname);
		if (user != null) {
			my_realname.setText(user.getRealName());
		}
		my_gender = (TextView) findViewById(R.id.my_gender);
		if (user != null) {
			// The member's gender code must be 0 or 1 to index genderList.
			my_gender.setText(genderList[this.user.getGender()]);
		}
		my_phone = (TextView) findViewById(R.id.my_phone);
		if (user != null) {
			my_phone.setText(user.getMobile());
		}
		my_email = (TextView) findViewById(R.id.my_email);
		if (user != null) {
			my_email.setText(user.getEmail());
		}
		
		// 初始化开关按钮的状态
		phone_visible_switch = (CheckBox) findViewById(R.id.my_phone_switch);
		if (user != null && user.getIsopenmobile() == 1) {
			phone_visible_switch.setChecked(true);
		} else {
			phone_visible_switch.setChecked(false);
		}
		// The switch ignores taps itself. The surrounding my_tel_open_or_no_view row receives them
		// and flips the switch in onClick.
		phone_visible_switch.setClickable(false);
		
		myInfoBack.setOnClickListener(this);
		my_portrait_view = (RelativeLayout) findViewById(R.id.my_portrait_view);
		my_name_view = (RelativeLayout) findViewById(R.id.my_name_view);
		my_gender_view = (RelativeLayout) findViewById(R.id.my_gender_view);
		my_tel_view = (RelativeLayout) findViewById(R.id.my_tel_view);
		my_email_view = (RelativeLayout) findViewById(R.id.my_email_view);
		my_tel_open_or_no_view = (RelativeLayout) findViewById(R.id.my_tel_open_or_no_view);
		
		my_portrait_view.setOnClickListener(this);
		my_name_view.setOnClickListener(this);
		my_gender_view.setOnClickListener(this);
		my_tel_view.setOnClickListener(this);
		my_email_view.setOnClickListener(this);
		my_tel_open_or_no_view.setOnClickListener(this);
		
		if (user != null) {
			if (user.getIsopenmobile() == 1) {
				phone_visible_switch.setChecked(true);
			} else {
				phone_visible_switch.setChecked(false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every profile update here, including those done through EditActivity, uses this one API
		// method name.
		String method = "update.member.information";
		switch (v.getId()) {
		case R.id.myInfoBack:
			finish();
			break;
		case R.id.my_portrait_view:
			intent = new Intent(this, PortraitMenuActivity.class);
			// PortraitMenuActivity returns the new image address as the "mImageUri" extra, which
			// onActivityResult reads.
			startActivityForResult(intent, Constants.CODE_IMAGE_MENU);  // 进入头像编辑界面
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.my_name_view:
			// EditActivity gets the field's server key and its current text, and its reply comes
			// back as "newValue" under this request code.
			openEdit(Constants.CODE_ME_REALNAME, method, "realname", my_realname.getText().toString(), "姓名");
			break;
		case R.id.my_gender_view:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择性别:").setItems(genderList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The label changes at once, before the server answers, and stays changed even
					// if saving fails.
					my_gender.setText(genderList[which]);
					// 保存修改后的性别
					ChangeGender(which);
				}
			});
			builder.show();
			break;
		case R.id.my_tel_view:
			openEdit(Constants.CODE_ME_MOBILE, method, "mobile", my_phone.getText().toString(), "电话");
			break;
		case R.id.my_tel_open_or_no_view:
			Map<String, Object> params = new HashMap<String, Object>();
			if (loginOrNot) {
				// The switch is flipped before the request is sent. For example, a checked switch
				// shows the phone_invisible message, becomes unchecked and sends isopenmobile 0.
				if (phone_visible_switch.isChecked()) {
					DialogUtils.showMsg(this, false, getString(R.string.phone_invisible));
					phone_visible_switch.setChecked(false);
					params.put("isopenmobile", 0);
					ChangeVisibility(params);
				} else {
					phone_visible_switch.setChecked(true);
					params.put("isopenmobile", 1);
					ChangeVisibility(params);
				}
				// The local member copy takes the new state right away, whatever the server later
				// replies. A failed save only shows a toast.
				user.isopenmobile = phone_visible_switch.isChecked() ? 1 : 0;
			} else {
				ToastUtils.showToast(R.string.not_login);
			}
			break;
		case R.id.my_email_view:
			openEdit(Constants.CODE_ME_EMAIL, method, "email", my_email.getText().toString(), "邮箱");
			break;
		default:
			break;
		}
	}

	private void openEdit(int requestCode, String method, String key,
			String value, String title) {
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		intent.putExtra("title", title);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Saves the chosen gender code for the current member. The shared UserInfo is updated only
	 * after the server reports state 1, and that reply's message is shown as a toast. Missing top
	 * data, any other state or a network error shows save_failed instead.
	 */
	private void ChangeGender(final int which) {
		int uid = user.getUserId();
		String method = "update.member.information";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberid", uid);
		params.put("usersex", which);
		// 更新性别信息
		HttpManager.getInstance(this)
					.request(method, params,
						new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
							RespRet ret = resp.getTopData();
							if(ret != null && ret.getState() == 1) {
								ToastUtils.showToast(ret.getMsg());
								user.setGender(which);
							} else {
								ToastUtils.showToast(R.string.save_failed);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(R.string.save_failed);
						}
					});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = null;
		this.mNewValue = null;  // a result without data changes nothing
		if (data != null) {
			extras = data.getExtras();
			if(extras != null) {
				// A reply without the newValue key gives an empty string, which the cases below
				// treat the same as no change.
				this.mNewValue = extras.getString("newValue", "");  // 未改变的值
			}
		}
		
		// The field to update is chosen by requestCode alone, and only when a non-empty new value
		// came back.
		switch (requestCode) {
		case Constants.CODE_ME_REALNAME:
			if(this.mNewValue != null && !this.mNewValue.equals("")) {
				my_realname.setText(this.mNewValue);
				user.setRealName(this.mNewValue);
			}
			break;
		case Constants.CODE_ME_EMAIL:
			if(this.mNewValue != null && !this.mNewValue.equals("")) {
				my_email.setText(this.mNewValue);
				user.setEmail(this.mNewValue);
			}
			break;
		case Constants.CODE_ME_MOBILE:
			if(this.mNewValue != null && !this.mNewValue.equals("")) {
				my_phone.setText(this.mNewValue);
				user.setMobile(this.mNewValue);
				// The number is also stored through ConfigUtils with a "mobile" prefix. For
				// example, a new value "123" is saved as "mobile123".
				ConfigUtils.put("mobile", "mobile" + this.mNewValue);
			}
			break;
		case Constants.CODE_IMAGE_MENU:
			// Only a reply carrying mImageUri changes the portrait. The address is loaded through
			// the shared image loader and stored as the member's icon.
			if(extras != null && extras.containsKey("mImageUri")) {
				this.mImageUri = extras.getString("mImageUri");
				my_portrait.setImageUrl(this.mImageUri, HttpManager.imageLoader);
				user.setIcon(this.mImageUri);
				ToastUtils.showToast(R.string.upload_image_ok);
			}
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Adds the member id to the caller's map and sends it with the update method. Success is only
	 * logged, while a state other than 1, missing top data or a network error shows save_failed.
	 * The switch and the local member state set by onClick stay as they are in every case.
	 */
	private void ChangeVisibility(Map<String, Object> params) {
		if (loginOrNot) {
			params.put("memberid", user.getUserId());
			String method = "update.member.information";
			HttpManager.getInstance(this)
						.request(method, params,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
									RespRet ret = resp.getTopData();
									if(ret != null && ret.getState() == 1) {
										Log.d(TAG, "=====> Edit Gender OK");
									} else {
										ToastUtils.showToast(R.string.save_failed);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.d(TAG, "=====> error: " + error.getMessage());
									ToastUtils.showToast(R.string.save_failed);
								}
							});
		} else {
			ToastUtils.showToast(R.string.not_login);
		}
	}
}
