/*
 * Shows a doctor's profile header and a paged list of the doctor's posts. onCreate reads the
 * doctor id, initViews wires the views and starts the profile request, and loadShuoShuo then
 * requests the first page of posts. The profile response is stored in doctor, and a message to
 * handler makes setDoctorInfo fill the header. Post pages are appended to twitterList, which the
 * adapter displays, and pageIndex names the next page to fetch.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.TwitterInfo;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoctorHomeActivity extends Activity implements View.OnClickListener {

	// 头部后退按钮
	private ImageView homeBack;

	private NetworkImageView doctor_portrait;

	/**
	 * Sent as userid for the profile and as doctorid for the posts; it is -1 when the intent has
	 * no doctorid extra.
	 */
	private int doctorid;

	private TextView doctor_name;

	private TextView doctor_hospital;

	private TextView doctor_department;

	private TextView doctor_level;

	private Button choose_left;

	private Button choose_right;

	private ListView home_listview;

	private TwitterAdapter mAdapter;

	/**
	 * The list handed to the adapter in initViews; after posts are added to it,
	 * notifyDataSetChanged refreshes the ListView.
	 */
	private List<TwitterInfo> twitterList;

	/**
	 * One-based number of the next page to request; it goes up by one only after a page arrives
	 * with at least one item.
	 */
	private int pageIndex;

	private TextView nodata_textview;

	private static final int MSG_CODE = 291;
	private UserInfo doctor;

	/**
	 * Created while the activity is built, so it runs on that thread's looper. handleMessage
	 * ignores the message code and refreshes the header from the doctor field for any message.
	 */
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
		setContentView(R.layout.activity_doctor_home);
		// Must come before initViews, because loadDoctorInfo inside initViews reads doctorid.
		doctorid = getIntent().getExtras().getInt("doctorid", -1);
		initViews();
		loadShuoShuo();
	}

	private void initViews() {
		homeBack = (ImageView) findViewById(R.id.homeBack);
		doctor_portrait = (NetworkImageView) findViewById(R.id.doctor_portrait);
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		doctor_hospital = (TextView) findViewById(R.id.doctor_hospital);
		doctor_department = (TextView) findViewById(R.id.doctor_department);
		doctor_level = (TextView) findViewById(R.id.doctor_level);

		choose_left = (Button) findViewById(R.id.schedule_choose_left);
		choose_right = (Button) findViewById(R.id.schedule_choose_right);

		home_listview = (ListView) findViewById(R.id.home_listview);

		nodata_textview = (TextView) findViewById(R.id.nodata_textview);
		loadDoctorInfo();

		homeBack.setOnClickListener(this);

		choose_left.setOnClickListener(this);
		choose_right.setOnClickListener(this);

		mAdapter = new TwitterAdapter(this);
		twitterList = new ArrayList<TwitterInfo>();

		mAdapter.setData(twitterList);

		home_listview.setAdapter(mAdapter);

		// Set before the first loadShuoShuo, which then sees a value under 2 and starts from a
		// cleared list.
		pageIndex = 1;
	}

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
						// A response with no top item, or one with no user name, counts as no
						// data: doctor keeps its previous value and a toast is shown instead of a
						// header refresh.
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
	 * Reached only through handler, after loadDoctorInfo has stored a non-null profile in doctor.
	 */
	private void setDoctorInfo() {
		doctor_portrait.setDefaultImageResId(R.drawable.my_user_pic);
		if (doctor.getIcon() != null) {
			doctor_portrait.setErrorImageResId(R.drawable.list_user_pic);
			doctor_portrait.setImageUrl(doctor.getIcon(),
					HttpManager.imageLoader);
		}
		doctor_name.setText(doctor.getRealName());
		doctor_hospital.setText(doctor.getHospital());
		doctor_department.setText(doctor.getDepartment());
		doctor_level.setText(doctor.getJobtitle());
	}

	private void loadShuoShuo() {

		// A pageIndex of 1 or lower restarts paging: the index is forced to 1 and earlier posts
		// are dropped, so page one is not listed twice. From page 2 on, results are appended.
		if (pageIndex < 2) {
			pageIndex = 1;// 初始化pageIndex
			twitterList.clear();

		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();

		paramsMap.put("doctorid", doctorid);
		// Example: with pageSize 5, the first successful call adds up to five posts and sets
		// pageIndex to 2, so the next call sends pageIndex 2.
		paramsMap.put("pageSize", 5);
		paramsMap.put("pageIndex", pageIndex);

		String method = "get.doctor.shuoshuo";
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MyResponse<TwitterInfo> resp = GsonUtils.toResponse(
								response, TwitterInfo.class);
						List<TwitterInfo> twitterInfos = resp.getData();

						// A null or empty page changes nothing: no posts are added, the index
						// stays, no toast is shown, and the no-data text keeps its visibility.
						if (twitterInfos != null && twitterInfos.size() > 0) {

							twitterList.addAll(twitterInfos);
							mAdapter.notifyDataSetChanged();
							pageIndex++;
							if (home_listview.getVisibility() != View.VISIBLE) {
								nodata_textview.setVisibility(View.GONE);
								home_listview.setVisibility(View.VISIBLE);
							}

						}

					}
				}, new Response.ErrorListener() {

					// On failure, the list and pageIndex stay as they were and the failure is shown.
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.homeBack:
			finish();
			break;
		case R.id.schedule_choose_left:
			// Both tabs send the same request with the current pageIndex. After a successful first
			// page, a tab click fetches and appends page 2 rather than reloading page 1.
			loadShuoShuo();
			choose_right.setBackground(null);
			choose_right
					.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
			choose_right.setTextColor(getResources().getColor(
					android.R.color.holo_green_dark));
			choose_left.setBackground(getResources().getDrawable(
					R.drawable.top_choose_left_b));
			choose_left
					.setTextColor(getResources().getColor(android.R.color.white));

			home_listview.setVisibility(View.VISIBLE);

			nodata_textview.setVisibility(View.GONE);
			break;
		case R.id.schedule_choose_right:
			loadShuoShuo();
			choose_left.setBackground(null);
			choose_left.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			choose_left.setTextColor(getResources().getColor(
					android.R.color.holo_green_dark));
			choose_right.setBackground(getResources().getDrawable(
					R.drawable.top_choose_right_b));
			choose_right.setTextColor(getResources().getColor(
					android.R.color.white));

			home_listview.setVisibility(View.VISIBLE);
			nodata_textview.setVisibility(View.GONE);
			break;
		}
	}

}
