/*
 * Fetches a list of projects once when the screen opens and shows it in a list whose rows open a
 * detail screen. The response callback stores the result in proInfos and, when it is not empty,
 * posts MSG_CODE to the handler, which calls setListData to show the list and hide the no-data
 * hint. An empty result or a failed request only shows a toast, so the hint and list keep the
 * visibility set by the layout. The adapter reads proInfos directly, so that field must hold the
 * data before the adapter is installed.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.ProjectInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowProjectActivity extends Activity{
	private static final String TAG = "ShowProjectActivity";
	/**
	 * The message code the handler checks before binding the list; any other code is ignored.
	 */
	private static final int MSG_CODE = 291;
	private ListView project_list;
	private TextView noDataHint;
	private LayoutInflater inflater;
	private List<ProjectInfo> proInfos;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity and runs setListData there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CODE) {
				setListData(proInfos);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_project);
		inflater = LayoutInflater.from(this);
		project_list = (ListView) findViewById(R.id.project_list);
		noDataHint = (TextView) findViewById(R.id.noDataHint);
		initListData();
	}

	private void initListData() {
		String method = "get.project.infomation";
		final Map<String, Object> paramsMap = new HashMap<>();
		// The only parameter sent; this request has no city or area filter.
		paramsMap.put("id", 1);
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<ProjectInfo> resp = GsonUtils
								.toResponse(response, ProjectInfo.class);
						// Stored before the message is sent, because the handler reads this field
						// rather than anything in the message.
						proInfos = resp.getData();
						if (proInfos != null && proInfos.size() > 0) {
							handler.sendEmptyMessage(MSG_CODE);
						} else {
							ToastUtils.showToast(R.string.pro_data_null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.pro_data_failed);
					}
				});
	}

	private void setListData(final List<ProjectInfo> proInfos) {
		// Only reached with a non-empty list, so hiding the hint and showing the list always
		// happen together.
		noDataHint.setVisibility(View.GONE);
		project_list.setVisibility(View.VISIBLE);
		project_list.setAdapter(new MyBaseAdapter());
		project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShowProjectActivity.this,ShowInfoActivity.class);
				Bundle bundle = new Bundle();
				// proInfos here is the parameter, the same list the handler passed from the field.
				ProjectInfo proInfo = proInfos.get(position);
				// Sent as Serializable under "ProInfo" for ShowInfoActivity to read.
				bundle.putSerializable("ProInfo", proInfo);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	public void goBack(View v){
		finish();
	}

	/**
	 * Row count and row data come from the proInfos field, which is set before the handler runs.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return proInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			// A row is inflated only when the list offers no recycled view; otherwise its tagged
			// holder is reused.
			if (convertView == null) {
				view = inflater.inflate(R.layout.show_project_item, null);
				viewHolder = new ViewHolder();
				viewHolder.project_pic = (NetworkImageView) view.findViewById(R.id.project_pic);
				viewHolder.project_name = (TextView) view.findViewById(R.id.project_name);
				viewHolder.project_info = (TextView) view.findViewById(R.id.project_info);
				viewHolder.project_des = (TextView) view.findViewById(R.id.project_des);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			ProjectInfo proInfo = proInfos.get(position);
			Log.d(TAG, "proInfo====>" + proInfo.toString());
			// Only the error image is set, so the hospital picture appears just when loading the
			// project picture fails.
			viewHolder.project_pic.setErrorImageResId(R.drawable.hospital_pic);
			viewHolder.project_pic.setImageUrl(proInfo.getPicture(),HttpManager.imageLoader);
			viewHolder.project_name.setText(proInfo.getName());
			viewHolder.project_info.setText(proInfo.getInfo());
			viewHolder.project_des.setText(proInfo.getDes());
			return view;
		}
	}

	/**
	 * Keeps a row's child views for rebinding a recycled row without lookups.
	 */
	class ViewHolder {
		NetworkImageView project_pic;
		TextView project_name, project_info, project_des ;
	}
}
