/*
 * Lists the user's chat groups from "get.chat.group", fetching them when the views are built and
 * again on every onResume. A response either replaces the shown list or empties it, and a new
 * adapter is set each time. Tapping a row opens GroupChatActivity with that row's data. The search
 * tile passes the loaded list to GroupSearchActivity, and the add tile opens MemberPickActivity to
 * create a group.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组列表
 */
public class GroupListActivity extends Activity implements View.OnClickListener {
	private ImageView groupBack; // 返回
	private View search_container; // 查询
	private View add_new_group; // 建群
	private ListView groupList; // 群组列表
	private Intent intent; // 跳转
	private int userid;// 用户id
	private int usertype;// 用户类型
	/**
	 * Rows and item clicks both read this list, so it must be the same list handed to
	 * setGroupList.
	 */
	private List<GroupListRet> groupListData = new ArrayList<GroupListRet>(); // 群组数据
	private GroupListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_list);
		//获取userid和usertype
		userid = FPatientApplication.getUserInfo().getUserId();	
		usertype = FPatientApplication.getUserInfo().getUsertype();
		//控件
		initViews();
	}

	private void initViews() {
		groupBack = (ImageView) findViewById(R.id.groupBack);
		search_container = findViewById(R.id.search_container);
		add_new_group = findViewById(R.id.add_new_group);
		groupList = (ListView) findViewById(R.id.groupList);
		
		groupBack.setOnClickListener(this);
		search_container.setOnClickListener(this);
		add_new_group.setOnClickListener(this);
		//获取数据
		loadGroupInfo();

	}

	// 获取群组信息
	private void loadGroupInfo() {
		String method = "get.chat.group";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userid);// 用户id
		params.put("usertype", usertype);// 用户type
		params.put("sortype", 0);// 排序字段

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The same body is parsed twice: once for the top-level state and message,
						// once for the group entries.
						MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
						RespRet result = resp.getTopData();
						MyResponse<GroupListRet> resp2 = GsonUtils.toResponse(response, GroupListRet.class);
						List<GroupListRet> groupList = resp2.getData();
						// The list is shown when its first item reports a total above 0. State 0
						// (no groups) shows its message and, like an empty list, empties the list.
						if(groupList != null && groupList.size() > 0 && groupList.get(0).getTotal() > 0){
							// 设置适配器数据
							groupListData = groupList;
							setGroupList(groupList);
						}else if(groupList != null && groupList.isEmpty() || result != null && result.getState() == 0){
							if(result != null)
								ToastUtils.showToast(result.getMsg());
							// When this field already points to an earlier server list, that list
							// object is emptied in place.
							groupListData.clear();
							setGroupList(groupListData);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}

				});

	}

	// 群组列表
	private void setGroupList(List<GroupListRet> data) {
		adapter = new GroupListAdapter(this);
		adapter.setData(data);
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 群信息传值到聊天页面
				GroupListRet groupInfo = groupListData.get(position);
				intent = new Intent(GroupListActivity.this, GroupChatActivity.class);
				Bundle data = new Bundle();
				data.putSerializable("groupInfo", groupInfo);
				intent.putExtras(data);
				startActivity(intent);
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupBack:
			finish();
			break;
		case R.id.search_container:
			intent = new Intent(this, GroupSearchActivity.class);
			Bundle bundle = new Bundle();
			// Empty until a list has loaded, and passed on as it is.
			bundle.putSerializable("groupsData", (Serializable) groupListData);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.add_new_group:
			// Create mode passes only createGroup=true, with no groupid or member list.
			intent = new Intent(this, MemberPickActivity.class);
			Bundle data = new Bundle();
			data.putBoolean("createGroup", true);
			intent.putExtras(data);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen returns; together with the call in initViews, the first
		// show sends the request twice.
		loadGroupInfo();
	}
}
