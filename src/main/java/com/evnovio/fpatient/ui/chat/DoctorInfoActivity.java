/*
 * Fetches one doctor's profile and, once it arrives, fills a detail screen and lets the user open
 * an introduction dialog. onCreate picks the id, and loadDoctorInfo requests the profile and
 * stores it in doctor. A message to handler then runs setDoctorInfo, which looks up the views,
 * fills them and attaches the click listeners.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class DoctorInfoActivity extends Activity implements View.OnClickListener {
	private ImageView mHeaderLeft;

	private TextView doc_realname, doc_hospital, doc_depart, doc_job, doc_email;

	private NetworkImageView doc_portrait;

	private ImageView doc_introduce_open;

	private UserInfo doctor;

	private static final int MSG_CODE = 291;

	/**
	 * Taken from the doctorid extra when present, otherwise from memberid; with no extras at all
	 * it keeps the int default 0.
	 */
	private int doctorid;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setDoctorInfo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_info);

		Bundle data = getIntent().getExtras();
		if (data!=null&&data.containsKey("doctorid")) {
			doctorid = data.getInt("doctorid", -1);
		}else if (data != null) {
			doctorid=data.getInt("memberid");
		}
		loadDoctorInfo();
	}

	// 获取医生信息
	private void loadDoctorInfo() {
		String method = "get.doctor.information";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", doctorid);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<UserInfo> resp = GsonUtils
								.toResponse(response, UserInfo.class);
						UserInfo info = resp.getTopData();
						// A response with no top item, or one with no user name, leaves doctor
						// unset and only shows a toast, so setDoctorInfo is not reached.
						if (info != null && info.getUserName() != null) {
							doctor = info;
							handler.sendEmptyMessage(MSG_CODE);
						} else {
							ToastUtils.showToast(R.string.get_info_null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	/**
	 * Views are found and listeners attached here rather than in onCreate. The back arrow and the
	 * introduction icon respond only after a successful profile load, so onClick always finds
	 * doctor set.
	 */
	private void setDoctorInfo() {
		mHeaderLeft = (ImageView) findViewById(R.id.doctor_back);
		mHeaderLeft.setOnClickListener(this);

		doc_portrait = (NetworkImageView) findViewById(R.id.doc_portrait);
		doc_realname = (TextView) findViewById(R.id.doc_realname);

		doc_hospital = (TextView) findViewById(R.id.doc_hospital);
		doc_depart = (TextView) findViewById(R.id.doc_depart);
		doc_job = (TextView) findViewById(R.id.doc_job);
		doc_email = (TextView) findViewById(R.id.doc_email);

		doc_introduce_open = (ImageView) findViewById(R.id.doc_introduce_open);
		// The default image shows while loading. The error image and the URL load are set only
		// when the doctor has an icon.
		doc_portrait.setDefaultImageResId(R.drawable.my_user_pic);
		if (doctor.getIcon() != null) {
			doc_portrait.setErrorImageResId(R.drawable.list_user_pic);
			doc_portrait.setImageUrl(doctor.getIcon(),
					HttpManager.imageLoader);
		}
		doc_realname.setText(doctor.getRealName());
		doc_hospital.setText(doctor.getHospital());
		doc_depart.setText(doctor.getDepartment());
		doc_job.setText(doctor.getJobtitle());
		doc_email.setText(doctor.getEmail());
		doc_introduce_open.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doctor_back:
			finish();
			break;
		case R.id.doc_introduce_open:
			// The introduction text comes from otherContact, with a fixed placeholder when it is
			// null. The dialog's confirm button has no listener and simply closes the dialog.
			String introduce;
			if (doctor.getOtherContact() == null)
				introduce = "暂无介绍";
			else
				introduce = doctor.getOtherContact();
			new AlertDialog.Builder(this).setIcon(R.drawable.my_user_pic)
					.setTitle(R.string.introduce).setMessage(introduce)
					.setPositiveButton(R.string.confirm, null).show();
			break;
		}
	}

}
