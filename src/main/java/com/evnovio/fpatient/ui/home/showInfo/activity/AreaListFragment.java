/*
 * Shows the areas of one city as a plain list and hands the tapped area back to the hosting
 * activity as its result. The "list_index" extra of the activity's launching intent picks the
 * city, which selects one list from the application-wide area data. A parallel list of names is
 * built for display. A tap returns the area id and name under CODE_SEND_AREADATA and closes the
 * activity.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.AreaInfo;
import com.evnovio.fpatient.ui.me.activity.DataTools;

import java.util.ArrayList;
import java.util.List;

public class AreaListFragment extends Fragment {
	
	private static final String TAG = AreaListFragment.class.getSimpleName();
	
	private ListView area_list;
	private List<String> name_list = new ArrayList<String>();
	private List<AreaInfo> areaList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_arealist, container, false);
		
		// 获取跳转意图传递过来的城市编号
		Intent intent = getActivity().getIntent();
		Bundle data = intent.getExtras();
		// list_index is the list position that CityListFragment returns for the chosen city, so it
		// must be a valid index into the area data.
		int index = data.getInt("list_index");
		Log.d(TAG, "index===>" + index);
		areaList = FPatientApplication.getArea_data().get(index);
		name_list = DataTools.getAreaNameList(areaList);

		area_list = (ListView) view.findViewById(R.id.area_list);
		area_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.area_list_item, name_list));
		area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same position indexes both areaList and name_list, so the two lists must
				// stay in the same order.
				int areaid = areaList.get(position).getAreaid();
				String areaName = name_list.get(position);
				// 将区域信息返回
				Intent intent = getActivity().getIntent();
				Bundle bundle = new Bundle();
				bundle.putInt("areaid", areaid);
				bundle.putString("areaName", areaName);
				intent.putExtras(bundle);
				getActivity().setResult(Constants.CODE_SEND_AREADATA, intent);
				getActivity().finish();    // 将当前Activity关闭
			}
		});

		return view;
	}
}
