/*
 * Lists every city from the application-wide city data and returns the tapped one to the hosting
 * activity. A tap sends back the city id, its name and its list position under CODE_SEND_CITYDATA,
 * then closes the activity. AreaListFragment later reads that position as "list_index" to find the
 * city's areas.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.CityInfo;
import com.evnovio.fpatient.ui.me.activity.DataTools;

import java.util.ArrayList;
import java.util.List;

public class CityListFragment extends Fragment {
	
	private ListView city_list;
	private List<String> name_list = new ArrayList<String>();
	private List<CityInfo> data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_citylist, container, false);
		
		this.data = FPatientApplication.getData();
		name_list = DataTools.getCityNameList(data);

		city_list = (ListView) view.findViewById(R.id.city_list);
		city_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.area_list_item, name_list));
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The city id is read with getAreaid(). The position indexes both data and
				// name_list, so the two must line up one-to-one.
				int cityid = data.get(position).getAreaid();
				String cityName = name_list.get(position);
				// 将城市信息返回
				Intent intent = getActivity().getIntent();
				Bundle bundle = new Bundle();
				bundle.putInt("cityid", cityid);
				bundle.putString("cityName", cityName);
				// AreaListFragment looks up its area list by this position, not by the id.
				bundle.putInt("list_index", position);
				intent.putExtras(bundle);
				getActivity().setResult(Constants.CODE_SEND_CITYDATA, intent);
				getActivity().finish();    // 将当前Activity关闭
			}
		});

		return view;
	}
}
