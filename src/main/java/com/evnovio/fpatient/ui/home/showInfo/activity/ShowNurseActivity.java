/*
 * Shows a list of nurse profiles fetched from the server for a chosen city and, optionally, one of
 * its areas, and opens a detail screen for the tapped entry. Both the city and area views launch
 * SelectAreaActivity for a result; onActivityResult updates the shared request map and the labels,
 * then LoadNurseInfo fetches again. A successful response replaces the static nurseInfo_data list,
 * which the adapter reads for row count and row contents, so that list must be set before
 * setListView installs the adapter. An empty response clears the adapter and shows a toast, while
 * a failed request shows a toast and leaves the current list in place.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.AreaInfo;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.NurseInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowNurseActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "ShowNurseActivity";
	private ListView nurse_list;
	/**
	 * Public and static, so the last loaded list belongs to the class rather than to one screen
	 * instance and stays after the activity finishes; MyBaseAdapter reads it directly.
	 */
	public static List<NurseInfo> nurseInfo_data;
	private LayoutInflater inflater;
	private ImageView nurse_goback;
	private View nurse_select_city,nurse_select_area;
	private TextView city_name,area_name;
	/**
	 * cid is sent with the first load; areaid is only sent, as "rid", once an area has been
	 * picked.
	 */
	private int cid = 182,areaid = 1247;
	private List<AreaInfo> areas;
	/**
	 * Position of the current city in the application's area data; it is passed to the picker and
	 * replaced from the city result.
	 */
	public int list_index = 0;
	/**
	 * One map is reused for every request; a city change drops "rid", so the new city's list is
	 * not filtered by the old city's area.
	 */
	private Map<String, Object> paramsMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_nurse);
		inflater = LayoutInflater.from(this);
		initViews();
	}

	private void initViews() {
		nurse_goback = (ImageView) findViewById(R.id.nurse_goback);
		nurse_select_city = findViewById(R.id.nurse_select_city);
		nurse_select_area = findViewById(R.id.nurse_select_area);
		city_name = (TextView) findViewById(R.id.nurse_city_name);
		area_name = (TextView) findViewById(R.id.nurse_area_name);
		nurse_list = (ListView) findViewById(R.id.nurse_list);
		nurse_goback.setOnClickListener(this);
		nurse_select_city.setOnClickListener(this);
		nurse_select_area.setOnClickListener(this);
		paramsMap = new HashMap<String, Object>();
		// The first load filters by city only, since "rid" is not added until an area is chosen.
		paramsMap.put("cid", cid);// 城市
		LoadNurseInfo(paramsMap);
	}
	
	@Override
	public void onClick(View v) {
		String cityName = city_name.getText().toString();
		String areaName = area_name.getText().toString();
		// Both picker bundles carry the same current labels and list_index and differ only in
		// index: 1 from the city view, 2 from the area view.
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.nurse_select_city:
			bundle = new Bundle();
			bundle.putInt("index", 1);
			bundle.putString("city_name",cityName);
			bundle.putString("area_name", areaName);
			bundle.putInt("list_index", list_index);
			openActivity(bundle);
			break;
		case R.id.nurse_select_area:
			bundle = new Bundle();
			bundle.putInt("index", 2);
			bundle.putString("city_name",cityName);
			bundle.putString("area_name", areaName);
			bundle.putInt("list_index", list_index);
			openActivity(bundle);
			break;
		case R.id.nurse_goback:
			finish();
			break;
		}
	}
	
	private void openActivity(Bundle bundle) {
		Intent intent = new Intent(this,SelectAreaActivity.class);
		// Added here so every picker launch from this screen carries the same title.
		bundle.putString("title", "护工展示");
		intent.putExtras(bundle);
		// The picker's answer comes back in onActivityResult, which tells a city pick from an area
		// pick by the result code under this request code.
		startActivityForResult(intent, Constants.CODE_GET_DATA);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no returned Intent the bundle stays empty, so neither branch finds a key and
		// nothing changes; getExtras can still return null, which the checks below cover.
		Bundle bundle = new Bundle();
		if(data != null){
			bundle = data.getExtras();
		}
		if(requestCode == Constants.CODE_GET_DATA && resultCode == Constants.CODE_SEND_CITYDATA){
			if(bundle != null){
				if(bundle.containsKey("cityid")){
					cid = bundle.getInt("cityid", 182);
					paramsMap.put("cid", cid);// 城市
					// Example: after an area pick the map holds cid, rid and id; a new city leaves
					// only the new cid and id, so the reload covers the whole city.
					paramsMap.remove("rid");
					LoadNurseInfo(paramsMap);
				}
				if(bundle.containsKey("cityName")){
					city_name.setText(bundle.getString("cityName"));
				}
				if(bundle.containsKey("list_index")){
					list_index = bundle.getInt("list_index", 0);
					Log.d(TAG, "list_index==>" + list_index);
					// list_index selects this city's area list in the application-wide area data.
					// Only the label switches to its first area; the reload shows the whole city.
					areas = FPatientApplication.getArea_data().get(list_index);
					// A city with no areas keeps the previous area label.
					if(areas.size() > 0){
						String areaName = areas.get(0).getName();
						area_name.setText(areaName);
					}
				}
			}
		}else if (requestCode == Constants.CODE_GET_DATA && resultCode == Constants.CODE_SEND_AREADATA){
			if(bundle != null){
				if(bundle.containsKey("areaid")){
					// The map keeps its cid, so the reload is filtered by both the current city
					// and this area.
					areaid = bundle.getInt("areaid", 1247);
					paramsMap.put("rid",areaid);// 区域
					LoadNurseInfo(paramsMap);
				}
				if(bundle.containsKey("areaName")){
					area_name.setText(bundle.getString("areaName"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void LoadNurseInfo(Map<String, Object> paramsMap) {
		String method = "get.hg.infomation";// 护工展示
		// Written into the caller's map, so the shared paramsMap keeps "id" = 1 for later requests
		// as well.
		paramsMap.put("id", 1);
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<NurseInfo> resp = GsonUtils.toResponse(response, NurseInfo.class);
						List<NurseInfo> data = resp.getData();
						// An empty or missing result empties the list and shows a toast.
						if(data != null && data.size() > 0){
							if(nurseInfo_data != null && nurseInfo_data.size() > 0){
								// The old list is emptied before the field points at the new one.
								nurseInfo_data.clear();
							}
							nurseInfo_data = data;
							Log.d(TAG, "data===>" + nurseInfo_data.toString());
							setListView(nurseInfo_data);
						}else{
							// Removing the adapter drops the old rows, so entries from an earlier
							// city or area are not left on screen.
							nurse_list.setAdapter(null);
							ToastUtils.showToast(R.string.nurse_data_null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.nurse_data_failed);
					}
				});
	}
	
	private void setListView(final List<NurseInfo> data) {
		if(data != null && data.size() > 0){
			nurse_list.setAdapter(new MyBaseAdapter());
			nurse_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// data is the list passed in when this listener was set, so the tapped
					// position indexes the same list the adapter showed.
					NurseInfo nurseInfo = data.get(position);
					Log.d(TAG, "NurseInfo===>" + nurseInfo.toString());
					Intent intent = new Intent(ShowNurseActivity.this,ShowInfoActivity.class);
					Bundle bundle = new Bundle();
					// Passed as Serializable under "NurseInfo" for ShowInfoActivity to read.
					bundle.putSerializable("NurseInfo", nurseInfo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}else{
			ToastUtils.showToast(R.string.nurse_data_null);
		}
	}

	/**
	 * Reads nurseInfo_data on every call instead of holding its own list, so it always shows
	 * whatever the static field currently points to.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return nurseInfo_data.size();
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
			// A new row is inflated only when the list offers no recycled view; the holder stored
			// as the tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				view = inflater.inflate(R.layout.show_nurse_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nurse_picture = (NetworkImageView) view.findViewById(R.id.nurse_pic);
				viewHolder.nurse_name = (TextView) view.findViewById(R.id.nurse_name);
				viewHolder.nurse_sex = (TextView) view.findViewById(R.id.nurse_sex);
				viewHolder.nurse_old = (TextView) view.findViewById(R.id.nurse_old);
				viewHolder.nurse_tel = (TextView) view.findViewById(R.id.nurse_tel);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			NurseInfo nurseInfo = nurseInfo_data.get(position);
			// The placeholder shows while the icon loads and also stands in for it when the load
			// fails.
			viewHolder.nurse_picture.setDefaultImageResId(R.drawable.user_pic);
			viewHolder.nurse_picture.setErrorImageResId(R.drawable.user_pic);
			viewHolder.nurse_picture.setImageUrl(nurseInfo.getIcon(),HttpManager.imageLoader);
			viewHolder.nurse_name.setText(nurseInfo.getName());
			viewHolder.nurse_sex.setText(nurseInfo.getSex());
			viewHolder.nurse_old.setText(nurseInfo.getOld());
			viewHolder.nurse_tel.setText(nurseInfo.getTel());
			return view;
		}
	}

	/**
	 * Holds one row's child views so a recycled row can be rebound without looking them up again.
	 */
	class ViewHolder {
		NetworkImageView nurse_picture;
		TextView nurse_name,nurse_sex,nurse_old,nurse_tel;
	}
}
