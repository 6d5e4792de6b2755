/*
 * Lists care organisations from the server for a chosen city and, optionally, one of its areas,
 * opening a detail screen when a row is tapped. The city and area selectors both start
 * SelectAreaActivity for a result; onActivityResult adjusts the shared paramsMap and the labels,
 * and LoadOrgInfo then requests the list again. On success the static OrgInfo_data is replaced and
 * setListView installs an adapter that reads that field, so the field must be assigned first. An
 * empty answer clears the list and shows a toast, while a network error only shows a toast and
 * keeps what is on screen.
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
import android.widget.LinearLayout;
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
import com.evnovio.fpatient.model.OrgInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowOrgActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "ShowOrgActivity";
	/**
	 * Static and public, so the loaded list is tied to the class, not to one instance; the adapter
	 * reads it directly for counts and rows.
	 */
	public static List<OrgInfo> OrgInfo_data;
	private LayoutInflater inflater;
	private ListView org_list_view;
	private TextView city_name,area_name;
	private LinearLayout select_city,select_area;
	/**
	 * cid goes out with the first request; areaid is only used once an area result arrives.
	 */
	private int cid = 182,areaid = 1247;
	private List<AreaInfo> areas;
	/**
	 * Index of the selected city in the application's area data, handed to the picker and replaced
	 * by a city result.
	 */
	public int list_index = 0;
	/**
	 * Reused for every request; a city change drops "rid", so the new city's list is not filtered
	 * by the old city's area.
	 */
	private Map<String, Object> paramsMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_org);
		inflater = LayoutInflater.from(this);
		initViews();
	}

	private void initViews() {
		city_name = (TextView) findViewById(R.id.org_city_name);
		area_name = (TextView) findViewById(R.id.org_area_name);
		select_city = (LinearLayout) findViewById(R.id.org_select_city);
		select_area = (LinearLayout) findViewById(R.id.org_select_area);
		select_city.setOnClickListener(this);
		select_area.setOnClickListener(this);
		org_list_view = (ListView) findViewById(R.id.org_list);
		paramsMap = new HashMap<String, Object>();
		// The opening request has no "rid", so it covers the whole default city.
		paramsMap.put("cid", cid);//城市
		LoadOrgInfo(paramsMap);
	}
	
	@Override
	public void onClick(View v) {
		String cityName = city_name.getText().toString();
		String areaName = area_name.getText().toString();
		Bundle bundle = null;
		switch(v.getId()){
			case R.id.org_select_city:
				bundle = new Bundle();
				bundle.putString("title", "机构展示");
				bundle.putInt("index", 1);
				bundle.putString("city_name",cityName);
				bundle.putString("area_name", areaName);
				// The two picker bundles differ only in index, 1 for city and 2 for area; both
				// carry the current labels and list_index.
				bundle.putInt("list_index", list_index);
				openActivity(bundle);
				break;
			case R.id.org_select_area:
				bundle = new Bundle();
				bundle.putInt("index", 2);
				bundle.putString("city_name",cityName);
				bundle.putString("area_name", areaName);
				bundle.putInt("list_index", list_index);
				openActivity(bundle);
				break;
		}
	}
	
	private void openActivity(Bundle bundle) {
		Intent intent = new Intent(this,SelectAreaActivity.class);
		// Sets the title on every launch, including the area case whose bundle has none of its
		// own.
		bundle.putString("title", "机构展示");
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.CODE_GET_DATA);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a returned Intent this empty bundle has no keys, so no branch acts; a null from
		// getExtras is caught by the checks below.
		Bundle bundle = new Bundle();
		if(data != null){
			bundle = data.getExtras();
		}
		if(requestCode == Constants.CODE_GET_DATA && resultCode == Constants.CODE_SEND_CITYDATA){ //城市
			if(bundle != null){
				if(bundle.containsKey("cityid")){
					cid = bundle.getInt("cityid", 182);
					paramsMap.put("cid", cid);//城市
					// Dropping "rid" here stops the old city's area from filtering the new city's
					// results; for example {cid, rid} becomes {cid} holding the new city id.
					paramsMap.remove("rid");
					LoadOrgInfo(paramsMap);
				}
				if(bundle.containsKey("cityName")){
					city_name.setText(bundle.getString("cityName"));
				}
				if(bundle.containsKey("list_index")){
					list_index = bundle.getInt("list_index", 0);
					Log.d(TAG, "list_index==>" + list_index);
					// list_index selects this city's area list from the application's area data.
					// Only the label switches to the first area; the list shows the whole city.
					areas = FPatientApplication.getArea_data().get(list_index);
					// If the chosen city has no areas, the area label keeps its old text.
					if(areas.size() > 0){
						String areaName = areas.get(0).getName();
						area_name.setText(areaName);
					}
				}
			}
		}else if (requestCode == Constants.CODE_GET_DATA && resultCode == Constants.CODE_SEND_AREADATA){//区域
			if(bundle != null){
				if(bundle.containsKey("areaid")){
					areaid = bundle.getInt("areaid", 1247);
					// cid stays in the map, so the reload is narrowed to this area within the
					// current city.
					paramsMap.put("rid",areaid);// 区域
					LoadOrgInfo(paramsMap);
				}
				if(bundle.containsKey("areaName")){
					area_name.setText(bundle.getString("areaName"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void LoadOrgInfo(Map<String, Object> paramsMap){
		String method = "get.org.info";
		// Only cid and, once an area has been picked, rid are sent with this request.
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<OrgInfo> my_org = GsonUtils.toResponse(response, OrgInfo.class);
						List<OrgInfo> data = my_org.getData();
						// An empty result empties the list and shows a toast.
						if(data != null && data.size() > 0){
							if(OrgInfo_data != null && OrgInfo_data.size() > 0){
								// Empties the previous list before the field is pointed at the new
								// one.
								OrgInfo_data.clear();
							}
							OrgInfo_data = data;
							Log.d(TAG, "Org" + OrgInfo_data.toString());
							setListView(OrgInfo_data);
						}else{
							// Detaches the adapter so rows from the previous city or area
							// disappear.
							org_list_view.setAdapter(null);
							ToastUtils.showToast(R.string.area_data_null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.area_loadfailed);
					}
				});
	}
	
	private void setListView(final List<OrgInfo> data ) {
		if(data != null && data.size() > 0){
			org_list_view.setAdapter(new MyBaseAdapter());
			org_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent intent = new Intent(ShowOrgActivity.this,ShowInfoActivity.class);
					Bundle bundle = new Bundle();
					// data is the list given to setListView, the one the adapter rows came from,
					// so the position maps to the tapped row.
					OrgInfo orgInfo = data.get(position);
					bundle.putSerializable("OrgInfo", orgInfo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}else{
			ToastUtils.showToast(R.string.area_data_null);
		}
	}

	/**
	 * Holds no list of its own; every call goes to OrgInfo_data, so rows follow whatever that
	 * field currently holds.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return OrgInfo_data.size();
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
			// Inflates only when no recycled view is offered; otherwise the holder kept in the tag
			// is reused.
			if (convertView == null) {
				view = inflater.inflate(R.layout.show_org_item, null);
				viewHolder = new ViewHolder();
				viewHolder.org_picture = (NetworkImageView) view.findViewById(R.id.org_pic);
				viewHolder.org_name = (TextView) view.findViewById(R.id.org_name);
				viewHolder.org_level = (TextView) view.findViewById(R.id.org_level);
				viewHolder.org_department = (TextView) view.findViewById(R.id.org_department);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			OrgInfo orgInfo = OrgInfo_data.get(position);
			Log.d(TAG, "OrgInfo====>" + orgInfo.toString());
			Log.d(TAG, "info.getPicture()====>" + orgInfo.getPicture());
			// Only an error image is set, so the hospital picture appears when the load fails and
			// no placeholder is set for the loading period.
			viewHolder.org_picture.setErrorImageResId(R.drawable.hospital_pic);
			viewHolder.org_picture.setImageUrl(orgInfo.getPicture(),HttpManager.imageLoader);
			viewHolder.org_name.setText(orgInfo.getName());
			viewHolder.org_level.setText(orgInfo.getLevel());
			viewHolder.org_department.setText(orgInfo.getOfficeorg());
			return view;
		}
	}

	/**
	 * Caches a row's child views so rebinding a recycled row skips view lookups.
	 */
	class ViewHolder {
		NetworkImageView org_picture;
		TextView org_name, org_level, org_department;
	}

	/**
	 * Public with one View parameter, the form Android needs for a click handler named in a
	 * layout.
	 */
	public void goBack(View view) {
		finish();
	}
}
