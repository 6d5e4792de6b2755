/*
 * Shows pending friend invitations for the logged-in user and lets them accept one. onCreate reads
 * the user's id and type from the application. initViews then wires the header, and initData
 * creates the empty list and adapter. getData asks the server for invitations and refills that
 * same list. Accepting an entry calls agreeApply, which sends the acceptance and updates the list
 * from the reply.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.model.vo.FriendApply;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友邀请
 */
public class NewFriendApplyActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "NewFriendApplyActivity";
	View header_left_icon;
	View header_right;
	ListView listView;
	List<FriendApply> list;
	FriendApplyAdapter mAdapter;
	private int userId;
	private int usertype;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend_apply);
		// The user info must already be loaded here; its id and type are read once and reused for
		// each request this screen sends.
		userInfo = FPatientApplication.getUserInfo();
		userId = userInfo.getUserId();
		usertype = userInfo.getUsertype();
		initViews();
	}

	private void initViews() {
		header_left_icon = findViewById(R.id.header_left_icon);
		header_right = findViewById(R.id.header_right);
		header_left_icon.setOnClickListener(this);
		header_right.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		// initData has to run before getData, so that list and mAdapter exist when the response
		// callback uses them.
		initData();
		getData();
	}

	private void getData() {
		// A request is named by this method string plus a parameter map passed to HttpManager, and
		// the reply arrives as a raw string parsed with GsonUtils.
		String method = "get.friend.invitation";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		paramsMap.put("usertype", usertype);
		HttpManager.getInstance(NewFriendApplyActivity.this).request(method,
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<FriendApply> result = GsonUtils.toResponse(
								response, FriendApply.class);
						FriendApply topData = result.getTopData();
						// A missing top entry, or one with no user name, is treated as no
						// invitations. The callback returns early and the list keeps what it
						// already shows.
						if (topData == null || topData.getUserName() == null) {
							Log.e(TAG, "no invitation data");
							// FIXME 可以加一个提示“没有新的邀请”
							return;
						}
						List<FriendApply> applies = result.getData();
						// Clearing and refilling the same list object keeps the adapter pointed at
						// the instance it was given in initData.
						list.clear();
						list.addAll(applies);
						Log.d("applies", "===>" + applies.toString());
						mAdapter.setList(list);
					}
				}, new Response.ErrorListener() {

					// Network errors show a toast, and the list stays as it was.
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.load_contact_failed);
					}
				});
	}

	/**
	 * The adapter and this activity share one list object, which getData refills and agreeApply
	 * shrinks, so each change needs a notify to appear.
	 */
	private void initData() {
		list = new ArrayList<FriendApply>();
		mAdapter = new FriendApplyAdapter(this);
		mAdapter.setClickListener(new FriendApplyAdapter.OnItemClickListener() {
			@Override
			public void onAgree(FriendApply apply) {
				agreeApply(apply);
			}
		});
		listView.setAdapter(mAdapter);
		mAdapter.setList(list);
	}

	private void agreeApply(final FriendApply apply) {
		String method = "set.friend.invitation";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		// userid is this user's own id, while usertype is the applicant's, taken from the
		// invitation being accepted.
		paramsMap.put("usertype", apply.getUsertype());
		paramsMap.put("id", apply.getId());
		paramsMap.put("type", 1);
		HttpManager.getInstance(getApplicationContext()).request(method,
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<RespRet> myResp = GsonUtils.toResponse(
								response, RespRet.class);
						RespRet resp = myResp.getTopData();
						// Only state 1 counts as success, and then the agreed entry leaves the
						// list. The toast shows whenever a reply parses, whether it succeeded or not.
						if (resp != null && resp.getState() == 1) {
							list.remove(apply);
							// The adapter holds this same list and only redraws after being told
							// the data changed.
							mAdapter.notifyDataSetChanged();
						}
						if (resp != null) {
							ToastUtils.showToast(resp.getMsg());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Only the two header views are registered with this listener; any other id falls through
		// the switch with no action.
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			intent = new Intent(this, NewFriendActivity.class);
			startActivity(intent);
			break;
		}

	}
}
