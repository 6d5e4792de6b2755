/*
 * Fetches the user's message list ("get.message.list", usertype 0) once, in onCreate, and shows it
 * in a ListView. The response list replaces rets, which is the field the adapter reads. setInfo
 * attaches the adapter only when the first entry's getMsg() is null. Each row shows the message,
 * the sender's real name and the add time formatted by dayConvertUtil. Rows tagged "sys" are drawn
 * in gray.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.NotificationRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotificationActivity extends Activity {

	private static final String TAG = "MyNotificationActivity";
	private UserInfo user;
	private ListView notification_list;
	/**
	 * Starts empty; the response's list replaces it and may be null.
	 */
	private List<NotificationRet> rets = new ArrayList<NotificationRet>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_notification);
		notification_list = (ListView) findViewById(R.id.notification_list);
		// Called only here, so the list is loaded once per creation of this screen.
		initData();
	}

	private void initData() {
		String method = "get.message.list";
		user = FPatientApplication.getUserInfo();
		int userid = user.getUserId();
		Log.i("userid", "===>" + userid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userid);
		// The user type is always sent as 0.
		params.put("usertype", 0);
		HttpManager.getInstance(this).request(method, params, new Listener<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(String response) {
						MyResponse<NotificationRet> resp = GsonUtils.toResponse(
								response, NotificationRet.class);
						rets = resp.getData();
						// A null or empty list attaches no adapter and shows the user nothing.
						if (rets != null && rets.size() > 0) {
							Log.d(TAG, "====>notification is not null");
							Log.d(TAG, "===>" + rets.toString());
							setInfo(rets);
						} else {
							Log.e(TAG, "===> history is null");
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "=====> error: " + error.getMessage());
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	private void setInfo(List<NotificationRet> rets) {
		// Only the first entry is checked; if its getMsg() is non-null, no adapter is set and the
		// list stays empty.
		if (rets.get(0).getMsg() == null) {
			notification_list.setAdapter(new Notification());
		}
	}

	// Formats a time given in seconds as "yyyy-MM-dd HH:mm"
	@SuppressLint("SimpleDateFormat") 
	public String dayConvertUtil(long day) {
		Log.d("CH", "====>" + day);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Appending "000" turns seconds into milliseconds, e.g. 1500 becomes 1500000; the format
		// uses the device's default time zone.
		Date date1 = new Date(Long.parseLong(day + "000"));
		return sdf.format(date1);
	}

	class Notification extends BaseAdapter {
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			LayoutInflater lif = getLayoutInflater();
			View view = convertView;
			if (convertView == null) {
				view = lif.inflate(R.layout.notification_list_item, null);
				vh = new ViewHolder();
				vh.content = (TextView) view
						.findViewById(R.id.notification_content);
				vh.sender = (TextView) view
						.findViewById(R.id.notification_sender);
				vh.time = (TextView) view.findViewById(R.id.notification_time);
				// Saved once per new row, before any gray is applied, so recycled rows can get the
				// layout's colors back.
				vh.color = vh.content.getTextColors();
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			vh.content.setText(rets.get(position).getMessage());
			vh.sender.setText(rets.get(position).getFromrealname());
			vh.time.setText(dayConvertUtil(rets.get(position).getAddtime()));
			// Rows tagged "sys" get gray text in all three fields; other rows, recycled ones too,
			// get the layout's own color back.
			if(rets.get(position).getTagtype().equals("sys")){
				vh.content.setTextColor(getResources().getColor(R.color.gray));
				vh.sender.setTextColor(getResources().getColor(R.color.gray));
				vh.time.setTextColor(getResources().getColor(R.color.gray));
			}else{
				vh.content.setTextColor(vh.color);
				vh.sender.setTextColor(vh.color);
				vh.time.setTextColor(vh.color);
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the record, unlike the position used as id.
			return rets.get(position);
		}

		@Override
		public int getCount() {
			// Row count follows rets, so the list may only be attached after rets is non-null.
			return rets.size();
		}

	}

	class ViewHolder {
		TextView content;
		TextView sender;
		TextView time;
		ColorStateList color;
	}

	public void goBack(View v) {
		this.finish();
	}
}
