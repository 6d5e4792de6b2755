/*
 * Lists the member's medical history, showing each record's date, note text and a horizontal strip
 * of network images. onStart calls initData every time the screen becomes visible, so the list is
 * fetched again after returning from AddMedicalRecordActivity. initData requests
 * "get.member.history" for the user id and passes a non-empty result to setInfo. setInfo splits it
 * through DataTools into three parallel lists, read by row position. The adapter takes its row
 * count from rets, so dates, contents and pics must each hold at least rets.size() entries in the
 * same order.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.HistoryRet;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.NetworkImageRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMedicalRecordActivity extends Activity{

	private static final String TAG = "MyMedicalRecordActivity";
	private UserInfo user;
	/**
	 * Parallel to dates and pics; entry i is the note for row i.
	 */
	private List<String> contents;
	private List<String> dates;
	/**
	 * One image list per record, possibly empty.
	 */
	private List<List<NetworkImageRet>> pics;
	private ListView medical_record_list;
	private LayoutInflater inflater;
	/**
	 * Replaced by each response; getCount reads it.
	 */
	private List<HistoryRet> rets;
	private TextView noHistory;

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate, so the views and user are ready before the request goes
		// out.
		initData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_medicalrecord);
		inflater = LayoutInflater.from(this);
		user = FPatientApplication.getUserInfo();
		noHistory = (TextView) findViewById(R.id.noHistory);
		// Hidden until a response comes back empty.
		noHistory.setVisibility(View.GONE);
		medical_record_list = (ListView) findViewById(R.id.medical_record_list);
	}

	private void initData() {
		String method = "get.member.history";
		int uid = user.getUserId();
		Log.i("uid", "===>" + uid);
		Map<String, Object> params = new HashMap<String, Object>();
		// The history is looked up by the user id sent as "uid".
		params.put("uid", uid);

		HttpManager.getInstance(this).request(method, params, new Listener<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(String response) {
						MyResponse<HistoryRet> resp = GsonUtils.toResponse(response, HistoryRet.class);
						rets = resp.getData();
						// An empty or missing list drops any earlier adapter, which reads rets,
						// and shows noHistory.
						if (rets != null && rets.size() > 0) {
							Log.d(TAG, "====>history is not null");
							Log.d(TAG, "===>" + rets.toString());
							setInfo(rets);
						} else {
							Log.e(TAG, "===> history is null");
							medical_record_list.setAdapter(null);
							noHistory.setVisibility(View.VISIBLE);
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

	private void setInfo(List<HistoryRet> rets) {
		// Same non-empty check as the caller; noHistory is hidden again in case an earlier load
		// had shown it.
		if (rets != null && rets.size() > 0) {
			noHistory.setVisibility(View.GONE);
			dates = DataTools.getHistoryTimes(rets);
			contents = DataTools.getHistoryNotes(rets);
			pics = DataTools.getHistoryPics(rets);

			// A new adapter is set on every successful load rather than refreshing the old one.
			medical_record_list.setAdapter(new MyBaseAdapter());
		} else {
			Log.e(TAG, "rets is null");
		}
	}

	class MyBaseAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = convertView;
			// A new row is inflated only when there is no recycled view; its holder is stored in
			// the tag for reuse.
			if (convertView == null) {
				view = inflater.inflate(
						R.layout.medicalrecord_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.content = (TextView) view.findViewById(R.id.medical_content);
				viewHolder.date = (TextView) view.findViewById(R.id.medical_time);
				viewHolder.scrollView = (HorizontalScrollView) view.findViewById(R.id.scrollView);
				viewHolder.picture = (LinearLayout) view.findViewById(R.id.medical_picture);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// Show only the date part of the record time
			String time = dates.get(position).trim();
			// Keeps the text before the first space, e.g. "<day> <clock>" shows "<day>"; a time
			// with no space gives index -1 and substring throws.
			viewHolder.date.setText(time.substring(0, time.indexOf(" ")));
			
			// An empty note hides the text view; the VISIBLE branch restores it for recycled rows.
			if(contents.get(position).equals("")){
				viewHolder.content.setVisibility(View.GONE);
			}else{
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.content.setText(contents.get(position));
			}
			
			// Reset state left over from a recycled row
			viewHolder.picture.removeAllViews();
			viewHolder.scrollView.setVisibility(View.VISIBLE);
			if (pics.get(position).size() > 0) {
				for (int i = 0; i < pics.get(position).size(); i++) {
					// Inflated against the strip for its layout params but not attached; it is
					// added only if its URL is usable.
					View itemView = inflater.inflate(R.layout.gallery_item, viewHolder.picture, false);
					NetworkImageView picture = (NetworkImageView) itemView.findViewById(R.id.myPicture);

					NetworkImageRet netImage = pics.get(position).get(i);
					// Entries that are null or have an empty URL are skipped.
					if (netImage != null && !netImage.getImg().equals("")) {
						picture.setImageUrl(pics.get(position).get(i).getImg(),	HttpManager.imageLoader);
						viewHolder.picture.addView(itemView);
					}
				}
				// If every entry was skipped, e.g. two entries both with empty URLs, the strip has
				// no children and is hidden.
				if(viewHolder.picture.getChildCount() == 0){
					viewHolder.scrollView.setVisibility(View.GONE);
				}
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the record.
			return position;
		}

		@Override
		public int getCount() {
			return rets.size();
		}
	}
	
	/**
	 * The new record shows up when this screen's onStart reloads the list after the user comes
	 * back.
	 */
	public void addMedicalCase(View v){
		Intent intent = new Intent(this, AddMedicalRecordActivity.class);
		startActivity(intent);
	}

	public void goBack(View v) {
		this.finish();
	}
	
	class ViewHolder {
		TextView date;
		TextView content;
		LinearLayout picture;
		HorizontalScrollView scrollView;
	}
}
