/*
 * Shows the current user's profile, taken from FPatientApplication.getUserInfo(), and lets the
 * user edit it. Name, mobile and email open EditActivity for a result, and the portrait opens
 * PortraitMenuActivity. Gender is picked in a dialog and saved directly, and two switches save
 * phone and nearby visibility through "update.member.information". When there is no user at view
 * creation, only the exp_mode banner is shown and every action just shows not_login. Calls run in
 * order: onCreateView fills in the views, then onStart calls setInfo, which wires the listeners
 * and fetches the nearby flag. onActivityResult writes edited values back into both the views and
 * the shared user object.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.me.activity.AlterPassActivity;
import com.evnovio.fpatient.ui.me.activity.EditActivity;
import com.evnovio.fpatient.ui.me.activity.MyMedicalRecordActivity;
import com.evnovio.fpatient.ui.me.activity.MyNotificationActivity;
import com.evnovio.fpatient.ui.me.activity.PortraitMenuActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.DialogUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class MeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "MeFragment";

	/**
	 * Request code for the portrait screen. onActivityResult switches on it together with the
	 * Constants.CODE_ME_* codes, and Java rejects duplicate case labels, so a clash would not
	 * compile.
	 */
	static class RESULT_CODE {
		static final int portrait = 200;
	};

	private Context mContext;
	private UserInfo user;

	private TextView patient_realname;
	private TextView patient_gender;
	private TextView patient_phone;
	private TextView patient_email;
	private CheckBox phone_visible_switch;
	private CheckBox nearby_visible_switch;
	private TextView reset_pass;
	private NetworkImageView patient_portrait;
	private RelativeLayout re_medical_record_title;

	private Intent intent;

	private View patient_portrait_view;
	private View notification_open;

	private String mImageUri;

	/**
	 * Set false only when no user existed at view creation. onClick, ChangeGender,
	 * ChangeVisibility and the switch listener all check it before doing anything.
	 */
	private boolean loginOrNot = true;

	private View exp_mode;

	@Override
	public void onStart() {
		super.onStart();
		// The shared user is read again on every start, so changes made to it while another screen
		// was open show up here. Each call to setInfo attaches new listeners and repeats the
		// visibility request.
		user = FPatientApplication.getUserInfo();
		if (user != null) {
			setInfo(user);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, container, false);
		// openEdit builds its EditActivity intent with this application context.
		mContext = getActivity().getApplicationContext();

		user = FPatientApplication.getUserInfo();
		exp_mode = (View) view.findViewById(R.id.exp_mode);

		if (user != null) {
			initViews(view);
		} else {
			// With no user, initViews is skipped, so the profile view fields stay null and only
			// the banner is usable.
			loginOrNot = false;
			exp_mode.setVisibility(View.VISIBLE);
			exp_mode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The banner clears the stored login flag, tears down the socket and opens
					// login in a new, cleared task, then finishes this activity.
					ConfigUtils.put("login", false);
					SocketClient.destroy(true);
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					getActivity().finish();
				}
			});
		}

		return view;
	}

	/**
	 * Only looks up views and sets placeholder images. Apart from the medical-record row, the
	 * click and check listeners are attached later in setInfo. The error image is set only when
	 * the user has an icon.
	 */
	private void initViews(View view) {
		patient_portrait_view = (View) view
				.findViewById(R.id.patient_portrait_view);
		patient_portrait = (NetworkImageView) view
				.findViewById(R.id.patient_portrait);
		patient_portrait.setDefaultImageResId(R.drawable.user_pic);
		if (user.getIcon() != null) {
			patient_portrait.setErrorImageResId(R.drawable.list_user_pic);
			patient_portrait.setImageUrl(user.getIcon(),
					HttpManager.imageLoader);
		}

		re_medical_record_title = (RelativeLayout) view
				.findViewById(R.id.re_medical_record_title);
		re_medical_record_title.setOnClickListener(this);

		patient_realname = (TextView) view.findViewById(R.id.patient_realname);
		patient_gender = (TextView) view.findViewById(R.id.patient_gender);
		patient_phone = (TextView) view.findViewById(R.id.patient_phone);
		patient_email = (TextView) view.findViewById(R.id.patient_email);

		phone_visible_switch = (CheckBox) view
				.findViewById(R.id.phone_visible_switch);

		notification_open = (View) view
				.findViewById(R.id.patient_notification_open);
		reset_pass = (TextView) view.findViewById(R.id.reset_pass);
		nearby_visible_switch = (CheckBox) view
				.findViewById(R.id.nearby_visible_switch);
	}

	/**
	 * An empty real name shows the empty_value string. Gender 0 shows genderList[0], and any other
	 * value shows genderList[1]. On the first call the phone switch has no listener yet, so
	 * setting its state sends no update.
	 */
	private void setInfo(UserInfo user) {
		patient_portrait.setImageUrl(user.getIcon(), HttpManager.imageLoader);
		if (user.getRealName().equals("")) {
			patient_realname.setText(R.string.empty_value);
		} else {
			patient_realname.setText(user.getRealName());
		}
		if (user.getGender() == 0) {
			patient_gender.setText(genderList[0]);
		} else {
			patient_gender.setText(genderList[1]);
		}
		patient_phone.setText(user.getMobile());
		patient_email.setText(user.getEmail());

		// 查看电话是否被设置为公开
		if (user.getIsopenmobile() == 1) {
			phone_visible_switch.setChecked(true);
		} else {
			phone_visible_switch.setChecked(false);
		}

		patient_portrait_view.setOnClickListener(this);
		patient_realname.setOnClickListener(this);
		patient_gender.setOnClickListener(this);
		patient_phone.setOnClickListener(this);
		patient_email.setOnClickListener(this);
		notification_open.setOnClickListener(this);
		reset_pass.setOnClickListener(this);
		phone_visible_switch.setOnCheckedChangeListener(new myChecklistener());
		nearby_visible_switch.setOnCheckedChangeListener(new myChecklistener());
		// 查询附近人物是否显示自己
		getSwitchVisible();
	}

	/**
	 * The index chosen here is the value sent as usersex and stored with setGender, and setInfo
	 * maps it back to a label.
	 */
	private String[] genderList = { "女", "男" };

	@Override
	public void onClick(View v) {
		// This method name is passed to EditActivity in the "method" extra for each text field.
		String method = "update.member.information";
		// Without a user, every click only shows the not_login toast.
		if(loginOrNot){
			switch (v.getId()) {
			case R.id.patient_portrait_view:
				intent = new Intent(getActivity(), PortraitMenuActivity.class);
				// Request code 200 is handled by the portrait case in onActivityResult.
				startActivityForResult(intent, RESULT_CODE.portrait);
				getActivity().overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
	
				break;
			case R.id.patient_realname:
				openEdit(Constants.CODE_ME_REALNAME, method, "realname", patient_realname.getText()
						.toString(), "姓名");
	
				break;
			case R.id.patient_gender:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("请选择性别:").setItems(genderList,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The label changes at once, but user.setGender runs only after
								// the server reports success.
								patient_gender.setText(genderList[which]);
								ChangeGender(which);
							}
						});
				builder.show();
				break;
			case R.id.patient_phone:
				openEdit(Constants.CODE_ME_MOBILE, method, "mobile", patient_phone.getText().toString(),
						"电话");
				break;
			case R.id.patient_email:
				openEdit(Constants.CODE_ME_EMAIL, method, "email", patient_email.getText().toString(),
						"邮箱");
				break;
			case R.id.patient_notification_open:
				intent = new Intent(getActivity(), MyNotificationActivity.class);
				startActivity(intent);
				break;
			case R.id.re_medical_record_title:
				intent = new Intent(getActivity(), MyMedicalRecordActivity.class);
				startActivity(intent);
				break;
			case R.id.reset_pass:
				intent = new Intent(getActivity(), AlterPassActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}else{
			ToastUtils.showToast(R.string.not_login);
		}

	}

	/**
	 * Sends memberid and usersex. A reply counts as success only when its top data is present and
	 * its state is 1; the server's message is then shown and the local gender is updated.
	 */
	private void ChangeGender(final int which) {
		if(loginOrNot){
			int uid = user.getUserId();
			String method = "update.member.information";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("memberid", uid);
			params.put("usersex", which);
			HttpManager httpManager = HttpManager.getInstance(getActivity());
			httpManager.request(method, params, new Response.Listener<String>() {
	
				@Override
				public void onResponse(String response) {
					MyResponse<RespRet> resp = GsonUtils.toResponse(response,
							RespRet.class);
					RespRet ret = resp.getTopData();
					if (ret == null || ret.getState() != 1) {
						ToastUtils.showToast(R.string.save_failed);
					} else {
						Log.d(TAG, "=====> Edit Gender OK");
						ToastUtils.showToast(ret.getMsg());
						user.setGender(which);
					}
				}
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "=====> error: " + error.getMessage());
					ToastUtils.showToast(R.string.save_failed);
				}
			});
		}else{
			ToastUtils.showToast(R.string.not_login);
		}
	}

	private String mNewValue = "";

	/**
	 * Puts the method, field key, current text and title into extras. Only requestCode and the
	 * "newValue" extra are used when the result comes back.
	 */
	private void openEdit(final int requestCode, String method, String key,
			String value, String title) {
		Intent intent = new Intent(mContext, EditActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		intent.putExtra("title", title);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = null;
		// 不沿用上一次编辑的结果
		mNewValue = "";
		if (data != null) {
			extras = data.getExtras();
			if (extras != null) {
				mNewValue = extras.getString("newValue", "");
			}
		}
		// resultCode is not checked. A missing intent or a missing or empty newValue leaves the
		// field unchanged; for example, data == null gives mNewValue "" and skips every text case.
		switch (requestCode) {
		case Constants.CODE_ME_REALNAME:
			if (!mNewValue.equals("")) {
				patient_realname.setText(mNewValue);
				user.setRealName(mNewValue);
			}
			break;
		case Constants.CODE_ME_EMAIL:
			if (!mNewValue.equals("")) {
				patient_email.setText(mNewValue);
				user.setEmail(mNewValue);
			}
			break;
		case Constants.CODE_ME_MOBILE:
			if (!mNewValue.equals("")) {
				patient_phone.setText(mNewValue);
				user.setMobile(mNewValue);
				// The value is stored with a "mobile" prefix, so 123 is saved as "mobile123".
				ConfigUtils.put("mobile", "mobile" + mNewValue);
			}
			break;
		case RESULT_CODE.portrait:
			// The portrait changes only if the result carries an "mImageUri" extra; otherwise
			// nothing happens.
			if (extras != null) {
				if (extras.containsKey("mImageUri")) {
					mImageUri = extras.getString("mImageUri");
					patient_portrait.setImageUrl(mImageUri,
							HttpManager.imageLoader);
					user.setIcon(mImageUri);
					ToastUtils.showToast(R.string.upload_image_ok);
				}
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each toggle sends one update. Turning a switch off first shows an explanation dialog and
	 * still sends the update. Both switches also write the new value into the local user before the
	 * server answers.
	 */
	private class myChecklistener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Each toggle builds a new map, so a request carries just one flag, plus the memberid
			// that ChangeVisibility adds.
			Map<String, Object> params = new HashMap<String, Object>();
			if(loginOrNot){
				switch (buttonView.getId()) {
				// 电话是否公开
				case R.id.phone_visible_switch:
					// The explanation dialog appears only when a switch is turned off.
					if (!isChecked) {
						DialogUtils.showMsg(
								getActivity(), false,
								getString(R.string.phone_invisible));
						params.put("isopenmobile", 0);
						ChangeVisibility(params);
					} else {
						params.put("isopenmobile", 1);
						ChangeVisibility(params);
					}
					// Only the nearby branch below also passes the user back through
					// FPatientApplication.setUserInfo.
					user.isopenmobile = isChecked ? 1 : 0;
	
					break;
				// 是否在附近可见
				case R.id.nearby_visible_switch:
					if (!isChecked) {
						DialogUtils.showMsg(
								getActivity(), false,
								getString(R.string.invisible_content));
						params.put("visible", 0);
						ChangeVisibility(params);
						user.setVisible(0);
						FPatientApplication.setUserInfo(user);
					} else {
						params.put("visible", 1);
						ChangeVisibility(params);
						user.setVisible(1);
						FPatientApplication.setUserInfo(user);
					}
	
					break;
	
				default:
					break;
				}
			}else{
				ToastUtils.showToast(R.string.not_login);
			}
		}
	}

	// 将是否可见传到服务器
	private void ChangeVisibility(Map<String, Object> params) {
		// Adds memberid to the map the caller passed in. Success is silent, while failure shows
		// save_failed; the switch and the local user keep the new value either way.
		if(loginOrNot){
			params.put("memberid", user.getUserId());
			String method = "update.member.information";
			HttpManager httpManager = HttpManager.getInstance(getActivity());
			httpManager.request(method, params, new Response.Listener<String>() {
	
				@Override
				public void onResponse(String response) {
					MyResponse<RespRet> resp = GsonUtils.toResponse(response,
							RespRet.class);
					RespRet ret = resp.getTopData();
					if (ret == null || ret.getState() != 1) {
						ToastUtils.showToast(R.string.save_failed);
					} else {
						Log.d(TAG, "=====> Edit Gender OK");
					}
				}
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "=====> error: " + error.getMessage());
					ToastUtils.showToast(R.string.save_failed);
				}
			});
		}else{
			ToastUtils.showToast(R.string.not_login);
		}
	}

	// 获取可见性
	private void getSwitchVisible() {
		String method = "get.member.information";
		int uid = user.getUserId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", uid);
		HttpManager httpManager = HttpManager.getInstance(getActivity());
		httpManager.request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				MyResponse<UserInfo> resp = GsonUtils.toResponse(response,
						UserInfo.class);
				UserInfo userInfo = resp.getTopData();
				// A missing top-level result is treated as failure, as in the other handlers.
				if (userInfo != null && userInfo.getState() != -1) {
					// Without its listener, showing the server's value sends no update and no dialog.
					nearby_visible_switch.setOnCheckedChangeListener(null);
					// A value of 1 checks the switch; any other value unchecks it.
					nearby_visible_switch.setChecked(userInfo.getVisible() == 1);
					nearby_visible_switch.setOnCheckedChangeListener(new myChecklistener());
					Log.d(TAG, "===> reg is not null");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "=====> error: " + error.getMessage());
			}
		});
	}
}
