/*
 * Shows the signed-in user's friends, fetched from the server for three user types and merged into
 * one list, and lets the user open a chat, open a menu that may delete a friend, or invite phone
 * contacts by SMS. Each onStart requests all three types; each reply replaces its own entry in the
 * friends map, and the merge of every stored entry is pushed to the adapter, so replies may arrive
 * in any order. The add_contact button swaps the same ListView between the friend adapter and a
 * phone-contact adapter built on first use. Without a signed-in user only an experience-mode
 * banner leading to login is set up.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.InviteContact;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.contacts.ContactsMenuActivity;
import com.evnovio.fpatient.ui.contacts.FriendNearByActivity;
import com.evnovio.fpatient.ui.contacts.NewFriendApplyActivity;
import com.evnovio.fpatient.ui.groupchat.GroupListActivity;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.search.SearchExcuteActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;
import com.evnovio.fpatient.zxing.view.LetterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录：好友（按拼音分组）、新的朋友、群聊、附近的人、搜索，以及短信邀请手机联系人。
 * add_contact 在好友列表和手机联系人列表之间切换；已邀请的联系人列在好友列表末尾的“邀请”下。
 */
public class ContactsFragment extends Fragment implements View.OnClickListener,
		ContactAdapter.OnListItemListener, PhoneContactAdapter.InviteListener {
	/**
	 * Read once in onCreateView; null means experience mode, and then the list, adapter and
	 * listeners stay unset.
	 */
	private UserInfo user;
	private ListView myContactsList;
	private ContactAdapter adapter;
	/**
	 * Created only after the phone contacts are read successfully and kept for later switches;
	 * null until then.
	 */
	private PhoneContactAdapter phoneAdapter;
	// 按好友类型（0、1、2）保存的好友
	private Map<Integer, List<FriendInfo>> friends = new HashMap<Integer, List<FriendInfo>>();
	/**
	 * Grows by one entry per invite for this fragment's life, repeats included, and the whole list
	 * is handed to the friend adapter after each invite.
	 */
	private List<ContactAdapter.NameValuePair> invited = new ArrayList<ContactAdapter.NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		user = FPatientApplication.getUserInfo();
		// The early return leaves myContactsList and adapter null, which is why onStart checks
		// user before loading.
		if (user == null) { // 体验模式
			View exp_mode = view.findViewById(R.id.exp_mode);
			exp_mode.setVisibility(View.VISIBLE);
			exp_mode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the login flag and stopping the socket before starting
					// LoginActivity in a new, cleared task leaves no earlier screen to return to.
					ConfigUtils.put("login", false);
					SocketClient.destroy(true);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					getActivity().finish();
				}
			});
			return view;
		}
		myContactsList = (ListView) view.findViewById(R.id.myContactsList);
		adapter = new ContactAdapter(this);
		myContactsList.setAdapter(adapter);
		// 字母索引：跳到该字母的标题行
		((LetterView) view.findViewById(R.id.letter)).setOnLetterChangeListener(new LetterView.OnLetterChangeListener() {
			@Override
			public void onLetterChange(String s) {
				// A negative position means no matching letter, and the list keeps its place.
				int position = adapter.getPositionByStartChar(s);
				if (position >= 0) {
					myContactsList.setSelection(position);
				}
			}
		});
		view.findViewById(R.id.search_container).setOnClickListener(this);
		view.findViewById(R.id.add_contact).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (user != null) {
			loadFriends();
		}
	}

	private void loadFriends() {
		// Three independent requests, for types 0, 1 and 2; the list refreshes after each reply,
		// not once at the end.
		for (int type = 0; type < 3; type++) {
			loadFriends(type);
		}
	}

	private void loadFriends(final int userType) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", user.getUserId());
		paramsMap.put("sortype", 0);
		paramsMap.put("usertype", userType);
		HttpManager.getInstance(getActivity()).request("get.member.friend", paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<FriendInfo> resp = GsonUtils.toResponse(response, FriendInfo.class);
						FriendInfo top = resp.getTopData();
						// 失败或没有好友时只有 state、msg，没有姓名
						List<FriendInfo> list = new ArrayList<FriendInfo>();
						// Even an empty list replaces the earlier entry for this type, so a type
						// whose last friend was deleted drops out of the list.
						if (top != null && top.getRealName() != null) {
							list = resp.getData();
						}
						for (FriendInfo friend : list) {
							// Stamps each friend with the requested type so a chat opened later
							// can pass it along.
							friend.usertype = userType;
						}
						friends.put(userType, list);
						List<FriendInfo> all = new ArrayList<FriendInfo>();
						// Every type whose reply has arrived is included; the concatenation order
						// follows the map's iteration, not the order replies came in.
						for (List<FriendInfo> part : friends.values()) {
							all.addAll(part);
						}
						adapter.setList(all);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request leaves the earlier list for this type in place.
						ToastUtils.showToast(R.string.load_contact_failed);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_container:
			Intent intent = new Intent(getActivity(), SearchExcuteActivity.class);
			intent.putExtra("myId", user.getUserId());
			intent.putExtra("myIcon", user.getIcon());
			startActivity(intent);
			break;
		case R.id.add_contact:
			// A second press returns to friends; otherwise contacts are read only on the first
			// switch, and a failed or empty read keeps the friend list showing.
			if (myContactsList.getAdapter() == phoneAdapter) {
				myContactsList.setAdapter(adapter);
			} else if (phoneAdapter != null || readPhoneContacts()) {
				myContactsList.setAdapter(phoneAdapter);
			}
			break;
		}
	}

	/**
	 * 读取手机联系人到 phoneAdapter；读取失败或没有联系人时提示并返回 false。
	 */
	private boolean readPhoneContacts() {
		List<InviteContact> contacts = new ArrayList<InviteContact>();
		try {
			// Sorted by display name; the column indexes 0 and 1 used below follow this
			// projection's order, name then number.
			Cursor c = getActivity().getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
			while (c != null && c.moveToNext()) {
				contacts.add(new InviteContact(R.drawable.list_user_pic, c.getString(0), c.getString(1)));
			}
			if (c != null) {
				c.close();
			}
		} catch (SecurityException e) {
			ToastUtils.showToast(R.string.load_contact_failed);
			return false;
		}
		// An empty phone book also leaves phoneAdapter null, so later presses read again.
		if (contacts.isEmpty()) {
			ToastUtils.showToast(R.string.load_contact_null);
			return false;
		}
		phoneAdapter = new PhoneContactAdapter(getActivity());
		phoneAdapter.setData(contacts);
		phoneAdapter.setClickListener(this);
		return true;
	}

	/** 用系统短信发送邀请 */
	private void sendInvitation(String mobile) {
		// The smsto URI and sms_body extra open the messaging app with a draft to this number
		// holding the invite text; nothing is sent from here.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
		intent.putExtra("sms_body", getString(R.string.invite_contact));
		startActivity(intent);
	}

	@Override
	public void inviteContact(InviteContact contact) {
		// The contact is recorded as invited as soon as the SMS screen is launched, whether or not
		// a message is then sent; the friend list gets the new invited list and the phone list is
		// redrawn.
		sendInvitation(contact.getMobile());
		ContactAdapter.NameValuePair pair = new ContactAdapter.NameValuePair();
		pair.NAME = contact.getName();
		pair.VALUE = contact.getMobile();
		invited.add(pair);
		adapter.setInvited(invited);
		phoneAdapter.notifyDataSetChanged();
	}

	@Override
	public void onInvited(String contact) {
		// Only opens the SMS draft; the invited list is not changed.
		sendInvitation(contact);
	}

	@Override
	public void onFunction(int position) {
		Intent intent;
		// Any position other than the two named types opens the nearby list, which also needs the
		// user id.
		if (position == TYPE_NEW_FRIEND) {
			intent = new Intent(getActivity(), NewFriendApplyActivity.class);
		} else if (position == TYPE_GROUP) {
			intent = new Intent(getActivity(), GroupListActivity.class);
		} else {
			intent = new Intent(getActivity(), FriendNearByActivity.class);
			intent.putExtra("userId", user.getUserId());
		}
		startActivity(intent);
	}

	@Override
	public void onContactClick(FriendInfo friend) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		Bundle bundle = new Bundle();
		// The whole friend goes as a serialized extra, with the type stamped in loadFriends
		// repeated as its own extra.
		bundle.putSerializable("friend", friend);
		bundle.putInt("usertype", friend.usertype);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onContactLongClick(FriendInfo friend) {
		Intent intent = new Intent(getActivity(), ContactsMenuActivity.class);
		intent.putExtra("myId", user.getUserId());
		intent.putExtra("friendId", friend.getUserid());
		// The menu's answer comes back in onActivityResult under CODE_DELETE_FRIEND.
		startActivityForResult(intent, Constants.CODE_DELETE_FRIEND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three types are reloaded only when the menu reports a deletion; any other result
		// leaves the list as it is.
		if (requestCode == Constants.CODE_DELETE_FRIEND && resultCode == Activity.RESULT_OK
				&& data != null && data.getBooleanExtra("deleted", false)) {
			loadFriends();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
