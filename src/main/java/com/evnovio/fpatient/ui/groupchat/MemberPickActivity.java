/*
 * Lets the user pick contacts for a new chat group, or for an existing one, from three lists that
 * are fetched from the server as usertype 2, 0 and 1 and shown one at a time through three tab
 * buttons. Contacts already in the group are marked with picked -1 when a list is shown. A side
 * letter bar jumps the list to the first row of each letter section and flashes a floating
 * overlay. A search screen can return replacement lists, and the add button posts every entry with
 * picked 1 as a JSON array. A location client runs from creation until its first fix or onStop.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.GroupMemberRet;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ListUtils;
import com.evnovio.fpatient.utils.ToastUtils;
import com.evnovio.fpatient.zxing.view.LetterView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the click handler, the location callback, the letter bar listener and the
 * Runnable that the handler posts to hide the overlay.
 */
public class MemberPickActivity extends Activity implements View.OnClickListener,
		FPatientApplication.LocationListener, LetterView.OnLetterChangeListener, Runnable {

	private static final String TAG = "MemberPickActivity";
	private ImageView pickBack;
	private TextView memberPickTitle;
	private TextView add_member;
	private Button choose_left;
	private Button choose_center;
	private Button choose_right;
	private View search_container;
	private ListView myMemberList;

	/**
	 * Chooses which request add_member sends: set.chat.group when true, set.chat.groupuser for the
	 * existing groupid otherwise.
	 */
	private boolean createGroup;
	private int groupid;

	private int userid;
	/**
	 * Overwritten by each LoadFriendInfos call just before its parameters are built; response
	 * handlers use their own captured type instead.
	 */
	private int usertype;
	/**
	 * These three lists come from the type 2, 0 and 1 responses or from the search screen, and
	 * CreateGroup reads all three.
	 */
	private List<FriendInfo> doctorInfos = new ArrayList<FriendInfo>();
	private List<FriendInfo> patientInfos = new ArrayList<FriendInfo>();
	private List<FriendInfo> relaveInfos = new ArrayList<FriendInfo>();
	/**
	 * Both lists are cleared and rebuilt on every CreateGroup call, so only the current selection
	 * is sent.
	 */
	private List<FriendInfo> members = new ArrayList<FriendInfo>();
	private List<String> membersJson = new ArrayList<String>();
	private LetterView letter;
	private MemberListAdapter adapter;
	/**
	 * Floating letter label added straight to the window manager, outside the layout; run() hides
	 * it.
	 */
	private TextView overlay;
	private WindowManager manager;
	/**
	 * Maps a section letter to the first row of that section in the list on screen, and is rebuilt
	 * whenever a list is shown.
	 */
	private HashMap<String, Integer> section;
	// 已在群内的成员
	private List<GroupMemberRet> origin = null;
	/**
	 * Filled by onReceiveLocation.
	 */
	String city;
	String address;
	double lat;
	double lng;
	private LocationClient mLocationClient;

	// 设置定位模式
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	// 定位结果的坐标系类型
	private String tempcoor = "gcj02";
	
	private static final long DELAY = 1500L;
	private Handler handler = new Handler();
	/**
	 * Type of the signed-in user, sent as usertype in both group requests, unlike the usertype
	 * field, which names the friend category being fetched.
	 */
	private int myType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.activity_member_pick);
		userid = FPatientApplication.getUserInfo().getUserId();
		myType = FPatientApplication.getUserInfo().getUsertype();

		letter = (LetterView) findViewById(R.id.letter);
		letter.setOnLetterChangeListener(this);
		// Inflated with no parent because it is added to the window manager below as its own
		// window.
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.GONE);
		// Not focusable and not touchable, so touches pass through the overlay to the list beneath
		// it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		manager.addView(overlay, params);
		section = new HashMap<String, Integer>();
		// Reads createGroup (false if absent), groupid, and memberList, which is the list of
		// members already in the group and leaves origin null when missing.
		Bundle data = getIntent().getExtras();
		createGroup = data.getBoolean("createGroup", false);
		groupid = data.getInt("groupid");
		origin = (List<GroupMemberRet>) data.getSerializable("memberList");
		((FPatientApplication) getApplication()).addLocationListener(this);
		mLocationClient = ((FPatientApplication) getApplication()).mLocationClient;
		// Options must be set before start() for this session to use them.
		InitLocation();
		mLocationClient.start();
		// Three independent requests; each response writes only to the list chosen by its captured
		// type, so they may arrive in any order.
		LoadFriendInfos(userid, 2);
		LoadFriendInfos(userid, 0);
		LoadFriendInfos(userid, 1);
		initViews();
	}

	private void initViews() {
		pickBack = (ImageView) findViewById(R.id.pickBack);
		memberPickTitle = (TextView) findViewById(R.id.memberPickTitle);
		if (createGroup) {
			memberPickTitle.setText(R.string.add_new_group);
		}
		add_member = (TextView) findViewById(R.id.add_member);
		choose_left = (Button) findViewById(R.id.choose_left);
		choose_center = (Button) findViewById(R.id.choose_center);
		choose_right = (Button) findViewById(R.id.choose_right);
		search_container = (View) findViewById(R.id.search_container);
		myMemberList = (ListView) findViewById(R.id.myMemberList);
		pickBack.setOnClickListener(this);
		add_member.setOnClickListener(this);
		choose_left.setOnClickListener(this);
		choose_center.setOnClickListener(this);
		choose_right.setOnClickListener(this);
		search_container.setOnClickListener(this);
	}

	// 从搜索页面取回选择结果
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 1 is the one that the search_container click uses.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					// All three lists are replaced by the search screen's copies, and the
					// simulated left-tab click redraws the type 2 list and rebuilds its sections.
					doctorInfos = (List<FriendInfo>) bundle.getSerializable("left");
					patientInfos = (List<FriendInfo>) bundle.getSerializable("mid");
					relaveInfos = (List<FriendInfo>) bundle.getSerializable("right");
					findViewById(R.id.choose_left).performClick();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void LoadFriendInfos(final int userid, final int type) {
		usertype = type;

		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userid);
		paramsMap.put("sortype", 0);
		paramsMap.put("usertype", usertype);
		String method = "get.member.friend";

		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The same body is parsed twice; a first FriendInfo with a non-null user
						// name counts as a friend list, otherwise it is read as a status result.
						MyResponse<FriendInfo> resp = GsonUtils.toResponse(
								response, FriendInfo.class);
						FriendInfo friend = resp.getTopData();
						MyResponse<RespRet> resp2 = GsonUtils.toResponse(
								response, RespRet.class);
						RespRet result = resp2.getTopData();
						if (null != friend && friend.getUserName() != null) {
							List<FriendInfo> friends = resp.getData();
							// Only the type 2 list is displayed on arrival; types 0 and 1 are
							// stored until their tab is clicked.
							if (type == 2) {
								doctorInfos = friends;
								setFriendList(doctorInfos);
								if (doctorInfos.size() != 0
										&& doctorInfos != null) {
									letter.setVisibility(View.VISIBLE);
									section.clear();
									// Records the first row of each letter section for the letter
									// bar. Row 0 always opens a section because the previous
									// section reads "-1". For example, sections [letters[0], A, A, B]
									// give letters[0]→0, A→1, B→3. containsKey keeps only the first row
									// when a letter recurs further down.
									for (int i = 0; i < doctorInfos.size(); i++) {
										String pre_section = getSection(i - 1,
												doctorInfos);
										String cur_section = getSection(i,
												doctorInfos);
										if (!pre_section.equals(cur_section)
												&& !section
														.containsKey(cur_section)) {
											section.put(cur_section, i);
										}
									}
								} else {
									letter.setVisibility(View.GONE);
								}
							} else if (type == 0) {
								patientInfos = friends;
							} else {
								relaveInfos = friends;
							}
						} else {
							if (null != result) {
								result.getState();
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the list keeps its previous content, which is empty at first.
						ToastUtils.showToast(R.string.load_contact_failed);
					}
				});
	}

	/**
	 * Linear match on userid against origin; false when origin is null or empty.
	 */
	private boolean isIn(FriendInfo info) {
		if (origin != null && origin.size() > 0) {
			for (int i = 0; i < origin.size(); i++) {
				if (origin.get(i).getUserid() == info.getUserid()) {
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * A new adapter is built on every call, so the list scrolls back to the top.
	 */
	private void setFriendList(List<FriendInfo> infos) {
		Log.d(TAG, infos.toString());
		if (infos != null) {
			// 已在群内的成员标记为不可选
			for (int i = 0; i < infos.size(); i++) {
				if (isIn(infos.get(i))) {
					infos.get(i).setPicked(-1);
				}
			}
		}
		adapter = new MemberListAdapter(this);
		adapter.setData(infos);
		myMemberList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_container:
			// All three lists go to the search screen, which returns them under the same keys to
			// onActivityResult.
			Bundle data = new Bundle();
			data.putSerializable("left", (Serializable) doctorInfos);
			data.putSerializable("mid", (Serializable) patientInfos);
			data.putSerializable("right", (Serializable) relaveInfos);
			Intent intent = new Intent(this, MemberSearchActivity.class).putExtras(data);
			startActivityForResult(intent, 1);
			break;
		case R.id.pickBack:
			finish();
			break;
		case R.id.add_member:
			CreateGroup();
			break;
		case R.id.choose_left:
			// Resets all three tabs to the unselected style before the clicked tab is highlighted.
			changeChoose();
			choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
			choose_left.setTextColor(getResources().getColor(
					android.R.color.white));
			setFriendList(doctorInfos);
			if (doctorInfos.size() != 0 && doctorInfos != null) {
				letter.setVisibility(View.VISIBLE);
				section.clear();
				// Same first-row-per-letter indexing as in LoadFriendInfos, applied to the list
				// just shown.
				for (int i = 0; i < doctorInfos.size(); i++) {
					String pre_section = getSection(i - 1, doctorInfos);
					String cur_section = getSection(i, doctorInfos);
					if (!pre_section.equals(cur_section)
							&& !section.containsKey(cur_section)) {
						section.put(cur_section, i);
					}
				}
			} else {
				letter.setVisibility(View.GONE);
			}
			break;
		case R.id.choose_center:
			changeChoose();
			choose_center.setBackgroundResource(R.drawable.choose_center_bg);
			choose_center
					.setTextColor(getResources().getColor(android.R.color.white));
			setFriendList(patientInfos);
			if (patientInfos.size() != 0 && patientInfos != null) {
				letter.setVisibility(View.VISIBLE);
				section.clear();
				for (int i = 0; i < patientInfos.size(); i++) {
					String pre_section = getSection(i - 1, patientInfos);
					String cur_section = getSection(i, patientInfos);
					if (!pre_section.equals(cur_section)
							&& !section.containsKey(cur_section)) {
						section.put(cur_section, i);
					}
				}
			} else {
				letter.setVisibility(View.GONE);
			}
			break;
		case R.id.choose_right:
			changeChoose();
			choose_right.setBackgroundResource(R.drawable.top_choose_right_b);
			choose_right.setTextColor(getResources().getColor(
					android.R.color.white));
			setFriendList(relaveInfos);
			if (relaveInfos.size() != 0 && relaveInfos != null) {
				letter.setVisibility(View.VISIBLE);
				section.clear();
				for (int i = 0; i < relaveInfos.size(); i++) {
					String pre_section = getSection(i - 1, relaveInfos);
					String cur_section = getSection(i, relaveInfos);
					if (!pre_section.equals(cur_section)
							&& !section.containsKey(cur_section)) {
						section.put(cur_section, i);
					}
				}
			} else {
				letter.setVisibility(View.GONE);
			}
			break;
		}

	}

	/**
	 * Entries with picked 1 are gathered from all three lists, and every entry, picked or not, is
	 * tagged with its list's type: 2, 0 or 1.
	 */
	private void CreateGroup() {
		// 只发送本次选中的成员
		members.clear();
		membersJson.clear();
		for (FriendInfo info : doctorInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			info.setType(2);
		}

		for (FriendInfo info : patientInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			info.setType(0);
		}

		for (FriendInfo info : relaveInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			info.setType(1);
		}

		for (FriendInfo info : members) {
			// For example, a picked entry with userid 15 from patientInfos becomes
			// {"id":"15","type":"0"}.
			String json = "{\"id\":\"" + info.getUserid() + "\",\"type\":\""
					+ info.getType() + "\"}";
			membersJson.add(json);
		}

		if (createGroup) {
			String method = "set.chat.group";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("userid", userid);
			paramsMap.put("usertype", myType);
			paramsMap.put("flag", 0);
			paramsMap.put("name", "未命名");
			// The joined member strings are wrapped in square brackets; with nothing picked the
			// value is "[]" and the request is still sent.
			paramsMap.put("joinuserids", "[" + ListUtils.listToString(membersJson)
					+ "]");
			Log.d("joinuserids", "===>" + ListUtils.listToString(membersJson));
			HttpManager.getInstance(this).request(method, paramsMap,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							MyResponse<RespRet> resp = GsonUtils.toResponse(
									response, RespRet.class);
							RespRet result = resp.getTopData();
							if (result != null)
								ToastUtils.showToast(result.getMsg());
							// The screen closes on any successful HTTP response, even when no
							// result parsed; on a network error it stays open.
							finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(error.getMessage());
						}
					});
		} else {
			String method = "set.chat.groupuser";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// Only this branch sends groupid; the create branch sends flag and a fixed name
			// instead.
			paramsMap.put("groupid", groupid);
			paramsMap.put("userid", userid);
			paramsMap.put("usertype", myType);
			paramsMap.put("joinuserids", "[" + ListUtils.listToString(membersJson)
					+ "]");
			Log.d("joinuserids", "===>" + ListUtils.listToString(membersJson));
			HttpManager.getInstance(this).request(method, paramsMap,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							MyResponse<RespRet> resp = GsonUtils.toResponse(
									response, RespRet.class);
							RespRet result = resp.getTopData();
							if (result != null)
								ToastUtils.showToast(result.getMsg());
							finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(error.getMessage());
						}
					});
		}
	}

	/**
	 * Puts all three tab buttons in the unselected style so only the caller's tab shows as chosen.
	 */
	private void changeChoose() {
		choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
		choose_left.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
		choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
		choose_center.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
		choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
		choose_right.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
	}

	@Override
	protected void onStop() {
		// 退出时停止定位
		mLocationClient.stop();
		super.onStop();
	}

	// 定位函数
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 设置定位结果的坐标系类型
		// Asks for a fix every 1000 ms, but onReceiveLocation stops the client after the first
		// callback.
		int span = 1000;
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(false);// 不需要地址信息
		mLocationClient.setLocOption(option);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Stops even when location is null, so a failed fix ends tracking too.
		mLocationClient.stop();// 定位成功停止定位服务
		if (null != location) {
			lng = location.getLongitude();
			lat = location.getLatitude();
			city = location.getCity();
			address = location.getAddrStr();
			Log.d("location", "==>" + lng + "==" + lat + "==" + city + "=="
					+ address);
		}
	}

	/**
	 * A negative position returns "-1", which never equals a real section. Row 0 always maps to
	 * LetterView.letters[0], whatever its name is.
	 */
	private String getSection(int position, List<FriendInfo> friendInfos) {
		// Rows after the first take their section from LetterView.getSection applied to the
		// entry's real name.
		String section;

		if (position < 0) {
			section = "-1";
		} else {
			if (position == 0) {
				section = LetterView.letters[0];
			} else {
				section = LetterView.getSection(friendInfos.get(position)
						.getRealName());
			}
		}
		return section;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The overlay was added by hand to the window manager, so it has to be removed here along
		// with the listener.
		manager.removeView(overlay);
		((FPatientApplication) getApplication()).removeLocationListener(this);
	}

	@Override
	public void run() {
		// Posted by onLetterChange and fires DELAY ms after the last letter change.
		overlay.setVisibility(View.GONE);
	}

	@Override
	public void onLetterChange(String s) {
		// A letter with no rows in the current list still shows in the overlay but does not
		// scroll.
		if (section.containsKey(s)) {
			myMemberList.setSelection(section.get(s));
		}
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Cancelling the pending hide first restarts the timer, so during fast scrubbing the
		// overlay stays up until 1500 ms after the last letter.
		handler.removeCallbacks(this);
		handler.postDelayed(this, DELAY);
	}
}
