/*
 * Group settings screen: it shows the group's name, a do-not-disturb switch, a grid of members
 * with an add tile at the end, and one button that dissolves the group for the owner (role 2) or
 * leaves it for anyone else. The group, its member list and its name arrive as intent extras. Each
 * onResume posts DATA_CHANGED to the handler, which reloads the members and then has updateMyRole
 * recompute role and the user's own entry. Renaming goes through EditActivity and its result.
 * Leaving or dissolving removes the group from the cached recent-conversation list and returns
 * finish=true with the groupid to the caller.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.GroupInfoRet;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.model.GroupMemberRet;
import com.evnovio.fpatient.model.MainBean;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.tools.CacheData;
import com.evnovio.fpatient.ui.chat.DoctorInfoActivity;
import com.evnovio.fpatient.ui.chat.EditActivity;
import com.evnovio.fpatient.ui.chat.FriendInfoActitity;
import com.evnovio.fpatient.ui.home.showInfo.activity.MyInfoActivity;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群设置页面
 */
public class GroupInfoActivity extends Activity implements View.OnClickListener {
	private static final int MEMBER_LIST = 0;// 加载群成员列表
	private static final int MEMBER_ADD = 1;// 增加人
	/**
	 * The only message code the handler acts on; each one triggers a member reload.
	 */
	private static final int DATA_CHANGED = 1;
	private ImageView groupInfoBack;// 返回
	private View group_name_open;
	private TextView group_name;
	private CheckBox group_notdisturb;// 群消息设置
	private GridView memberlist;
	private Button group_del;// 解散或退出群
	/**
	 * Starts as the list handed in through the "memberList" extra and is replaced by each
	 * non-empty reload. The adapter reads this field directly on every call.
	 */
	private List<GroupMemberRet> memberList;
	private BaseAdapter adapter;
	/**
	 * Holder of the cell whose delete badge opened the latest kick dialog; both dialog buttons
	 * read it when they are clicked.
	 */
	private ViewHolder deleteHolder;
	/**
	 * Copied from the user's own entry by updateMyRole, from onCreate on. onClick treats 2 (owner) as
	 * dissolving the group and any other value as leaving it.
	 */
	private int role;

	/**
	 * Name currently shown; it is updated as soon as an edit comes back, before the server
	 * answers.
	 */
	private String groupName;
	private String groupNewName;
	/**
	 * Taken from the groupInfo extra; sent with every request and used to match cached home
	 * entries.
	 */
	private int groupid;
	private Intent intent; // 跳转

	private GroupListRet info;

	/**
	 * Source of groupid, the starting name and the starting allowdisturb state.
	 */
	private GroupInfoRet groupInfo; // 获取groupInfo单个数据

	/**
	 * Compared with each member's userid to find the user's own entry and to pick the profile
	 * page.
	 */
	private int myId;
	private int myType;

	/**
	 * Cache key for the home screen's recent-conversation list, built per user in onCreate.
	 */
	String NEAR="";

	/**
	 * Order matters: the user ids must be read before the extras, and the views must be built
	 * before updateMyRole, which writes to group_del.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_info);
		// 获取userid和usertype
		myId = FPatientApplication.getUserInfo().getUserId();
		myType = FPatientApplication.getUserInfo().getUsertype();
		// For example, user 15 gives the key "near15".
		NEAR = "near" + myId;

		// 获取groupid
		Bundle data = getIntent().getExtras();
		// Only this extra fills groupid and groupName, so later requests depend on it being
		// present.
		if (data != null && data.containsKey("groupInfo")) {
			groupInfo = (GroupInfoRet) data.getSerializable("groupInfo");

			groupid = groupInfo.getGroupid();
			groupName = groupInfo.getName();
		}

		if (data.containsKey("info")) {
			info = (GroupListRet) data.getSerializable("info");
		}

		if (data != null && data.containsKey("memberList")) {
			// Unchecked cast; the adapter and updateMyRole use this list until the first reload
			// replaces it.
			memberList = (List<GroupMemberRet>) data
					.getSerializable("memberList");

		}

		// 控件
		initViews();
		updateMyRole();
	}

	private void initViews() {
		groupInfoBack = (ImageView) findViewById(R.id.groupInfoBack);
		groupInfoBack.setOnClickListener(this);
		group_name_open = findViewById(R.id.group_name_open);
		group_name_open.setOnClickListener(this);
		// 群名称
		group_name = (TextView) findViewById(R.id.group_name);
		group_name.setText(groupName);
		// 通知
		group_notdisturb = (CheckBox) findViewById(R.id.group_notdisturb);
		// 1--开--不接收群消息，0--关
		if (groupInfo.getAllowdisturb() == 1)
			group_notdisturb.setChecked(true);
		else
			group_notdisturb.setChecked(false);
		// The listener is attached after the initial setChecked, so restoring the stored state
		// does not send an update to the server.
		group_notdisturb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A checked box sends 1 and an unchecked box sends 0, matching the server
						// flag noted below.
						if (isChecked) {
							changeDisturb(1);
						} else {
							changeDisturb(0);
						}

					}
				});
		group_del = (Button) findViewById(R.id.group_del);
		group_del.setOnClickListener(this);

		// 显示群成员
		memberlist = (GridView) findViewById(R.id.memberlist);
		adapter = new MyBaseAdapter();
		memberlist.setAdapter(adapter);

	}

	// 修改通知状态
	private void changeDisturb(int allowdisturb) {
		// Only groupid and the flag are sent. The server's message is shown as a toast, and the
		// box keeps its new state whatever the answer.
		String method = "update.chat.group";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);
		params.put("allowdisturb", allowdisturb);// 1--开--不接收群消息，0--关

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MyResponse<RespRet> resp = GsonUtils.toResponse(
								response, RespRet.class);
						RespRet result = resp.getTopData();
						ToastUtils.showToast(result.getMsg());
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.change_fail);
					}

				});
	}

	// 删除群
	private void deleteGroup() {
		// Only sent for the owner's role 2; see the group_del branch in onClick.
		String method = "set.chat.groupdel";
		// Identifies the group and the requesting user by id and type.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);// 群id
		params.put("userid", myId);
		params.put("usertype", myType);

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MyResponse<RespRet> resp = GsonUtils.toResponse(
								response, RespRet.class);
						RespRet result = resp.getTopData();
						ToastUtils.showToast(result.getMsg());
						// State 1 means the group is gone. It is dropped from the home cache, and
						// the launching intent is returned with finish=true and the groupid.
						if (result.getState() == 1) {
							removeFromHome();
							// 返回结果并关闭页面
							Intent intent = getIntent();
							intent.putExtra("finish", true);
							intent.putExtra("groupid", groupid);
							setResult(RESULT_OK, intent);
							finish();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.change_fail);
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupInfoBack:
			// Back also returns RESULT_OK, but with finish=false, unlike the true sent after
			// leaving or dissolving.
			intent = getIntent();
			intent.putExtra("finish", false);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// 改群名称
		case R.id.group_name_open:
			// Request code 1 is the only code onActivityResult handles.
			intent = new Intent(this, EditActivity.class);
			Bundle bundle = new Bundle();
			// Editor setup: a single line, pre-filled with the current name, with a title and type
			// 1.
			bundle.putInt("editlines", 1);
			bundle.putString("value", groupName);
			bundle.putString("title", "编辑群名称");
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		// 退群或解散群
		case R.id.group_del:
			// role is known from the member list handed in, so the owner's dissolve dialog shows
			// before any reload ends.
			if (role != 2) {
				new AlertDialog.Builder(this).setMessage("确定要退群吗？")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both fields are set together by updateMyRole and stay null until a
								// handed-in or loaded list contains myId.
								if (groupRet != null && groupMyRet != null) {
									// Leaving sends the user's own member-entry id and userid,
									// with etype 0.
									delGroupMember(groupMyRet.getId(),
											groupMyRet.getUserid(),
											groupRet.getUsertype(), 0);
								} else {
									ToastUtils.showToast("你还不是群成员。");
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			} else {
				new AlertDialog.Builder(this).setMessage("确定要解散该群吗？")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteGroup();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data or extras changes nothing. A missing "newValue" falls back to
		// the current name, which is then sent to the server.
		groupNewName = null;
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null)
				groupNewName = extras.getString("newValue", groupName);
		}
		// Results for other request codes, or results that are not RESULT_OK, only pass through to
		// super.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Backing out of the editor answers "", which keeps the name.
			if (groupNewName != null && groupNewName.length() > 0) {
				// The name and label change at once; a later server error only shows a toast and
				// does not restore the old name.
				groupName = groupNewName;
				group_name.setText(groupNewName);
				String method = "update.chat.group";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("groupid", groupid);
				params.put("name", groupNewName);// 新群名称
				HttpManager.getInstance(this).request(method, params,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								MyResponse<RespRet> resp = GsonUtils
										.toResponse(response, RespRet.class);
								RespRet result = resp.getTopData();
								ToastUtils.showToast(result.getMsg());
							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								ToastUtils.showToast(R.string.change_fail);
							}

						});
			} else {
				// A null or empty result puts the old name back on the label and reports a
				// failure.
				group_name.setText(groupName);
				ToastUtils.showToast(R.string.change_fail);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cells 0 to size-1 show members and the last cell is the add tile. For example, 3 members
	 * give a count of 4, and position 3 is type 1.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// 成员数加上末尾的添加按钮
			return memberList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Both methods return the position itself; cells read their member straight from
			// memberList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position >= 0 && position < memberList.size()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Both view types inflate the same layout, so a recycled holder fits either type.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(GroupInfoActivity.this,
						R.layout.gridview_member_item, null);
				holder.memberPic = (NetworkImageView) convertView
						.findViewById(R.id.memberPic);
				holder.memberDel = (ImageView) convertView
						.findViewById(R.id.memberDel);
				holder.memberName = (TextView) convertView
						.findViewById(R.id.memberName);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			final int type = getItemViewType(position);
			if (type == 0) {
				final GroupMemberRet member = memberList.get(position);
				// A null icon still clears the URL, so a recycled cell falls back to the default
				// picture instead of keeping the previous member's image.
				if (member.getIcon() != null)
					holder.memberPic.setImageUrl(member.getIcon(),
							HttpManager.imageLoader);
				else
					holder.memberPic.setImageUrl(null, HttpManager.imageLoader);
				holder.memberPic.setDefaultImageResId(R.drawable.list_user_pic);
				holder.memberPic.setErrorImageResId(R.drawable.list_user_pic);
				holder.memberName.setText(member.getName());
				// The picture's tag carries its holder, so the long-press listener can find the
				// badge and the member.
				holder.memberPic.setTag(holder);
				holder.data = member;
				// A long press reveals the delete badge, and tapping the badge opens the kick
				// dialog for that holder's member.
				holder.memberPic
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ViewHolder holder = (ViewHolder) v.getTag();
								holder.memberDel.setVisibility(View.VISIBLE);
								holder.memberDel.setTag(holder);
								holder.memberDel
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												showDelete((ViewHolder) v.getTag());
											}
										});
								return true;
							}
						});
				holder.memberPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int memberid = member.getUserid();
						int usertype = member.getUsertype();
						Bundle bundle = new Bundle();
						Intent intent;
						// 我的 、朋友、医生
						if (memberid == myId) {
							intent = new Intent(GroupInfoActivity.this,
									MyInfoActivity.class);
							
						} else {
							if (usertype == 2) {
								intent = new Intent(GroupInfoActivity.this,
										DoctorInfoActivity.class);
							} else {
								intent = new Intent(GroupInfoActivity.this,
										FriendInfoActitity.class);
							}
							bundle.putInt("memberid", memberid);
							intent.putExtras(bundle);
						}
						startActivity(intent);
					}
				});
			} else {
				// Add tile: it opens the member picker in add mode for this group, passing the
				// current member list.
				holder.memberPic
						.setDefaultImageResId(R.drawable.add_picture_btn_selector);
				holder.memberPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						intent = new Intent(GroupInfoActivity.this,
								MemberPickActivity.class);
						Bundle data = new Bundle();
						data.putBoolean("createGroup", false);
						data.putInt("groupid", groupid);
						data.putSerializable("memberList",
								(Serializable) memberList);
						intent.putExtras(data);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Holds one grid cell's views; data is the member the cell shows, which the kick dialog reads.
	 */
	public class ViewHolder {
		private NetworkImageView memberPic;
		private ImageView memberDel;
		private TextView memberName;
		// 记录member
		private GroupMemberRet data;
	}

	/**
	 * Both are set to the same own entry by updateMyRole and stay null until a list contains myId.
	 */
	private GroupMemberRet groupRet;
	private GroupMemberRet groupMyRet;

	/**
	 * Confirming does nothing if the user has no member entry, and refuses when the target is the
	 * user. Otherwise it kicks the target with etype 1; the badge is hidden at once in both
	 * outcomes and on cancel.
	 */
	protected void showDelete(ViewHolder holder) {
		deleteHolder = holder;
		new AlertDialog.Builder(this).setMessage("确定踢出该成员吗？")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 判断对方及自己，自己能否进行操作
						if (groupMyRet == null)// 我不是群成员，不能操作
							return;
						// 不能对自己进行移除
						if (deleteHolder.data.getUserid() == groupMyRet
								.getUserid()) {
							ToastUtils.showToast("您不能对自己进行此操作。");
						} else {
							delGroupMember(groupMyRet.getId(),
									deleteHolder.data.getUserid(),
									deleteHolder.data.getUsertype(), 1);
							// Hidden right away, without waiting for the server's answer.
							deleteHolder.memberDel.setVisibility(View.GONE);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteHolder.memberDel.setVisibility(View.GONE);
					}
				}).show();
	}

	/**
	 * Runs after onCreate too, so the member list reloads on first show and every time the screen
	 * comes back, for example after the add picker.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(DATA_CHANGED);
	}

	/**
	 * Created on the main thread with its looper, so loadGroupMember is called there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DATA_CHANGED)
				loadGroupMember();
		}
	};

	// 开除用户或退群
	private void delGroupMember(final int id,final int memberid, int type,final int etype) {
		// id is the user's own member-entry id; memberid and type identify the target; etype 0
		// leaves and 1 kicks.
		Log.d("Moon", " myID : ----- " + myId);
		Log.d("Moon", " groupid : ----- " + groupid);
		Log.d("Moon", " userid : ----- " + memberid);
		Log.d("Moon", " usertype : ----- " + type);
		String method = "set.chat.userdel";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);// 自己群用户id
		params.put("groupid", groupid);// 群id
		params.put("userid", memberid);// 要删除的成员id
		params.put("usertype", type);// 要删除的成员type
		params.put("etype", etype);// 0--退群 ;1--开除

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("Moon", "resp ----- -: " + response);
						MyResponse<RespRet> resp = GsonUtils.toResponse(
								response, RespRet.class);
						RespRet result = resp.getTopData();
						ToastUtils.showToast(result.getMsg());
						// On success the member list is reloaded; leaving also drops the group
						// from the home list's cache.
						if (result.getState() == 1) {// 重新加载群成员列表
							handler.sendEmptyMessage(DATA_CHANGED);
							if (etype == 0) {
								removeFromHome();
							}
						}

						// 退出
						if (etype == 0 && result.getState() == 1) {
							Intent intent = getIntent();
							intent.putExtra("finish", true);
							intent.putExtra("groupid", groupid);
							setResult(RESULT_OK, intent);
							finish();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}

				});
	}

	// 从首页最近会话缓存中删除本群
	private void removeFromHome() {
		// This is the per-user list stored under NEAR; if nothing is cached, nothing changes.
		List<MainBean> list=(List<MainBean>)CacheData.readObject(NEAR);
		if (list!=null) {
			for (int i = 0; i < list.size(); i++) {
				// Type 2 entries with this groupid are removed. The i-- keeps the index in place
				// after a removal: if entries 2 and 3 both match, removing 2 shifts 3 down to 2,
				// and that slot is checked again.
				if (list.get(i).type == 2 && list.get(i).groupid == groupid) {
					list.remove(i--);
				}
			}
			// The list is written back even when no entry matched.
			CacheData.saveObject(list, NEAR);
		}
	}

	// 获取群成员列表
	private void loadGroupMember() {
		String method = "get.chat.user";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);// 群id
		// sortype is always 0 here.
		params.put("sortype", 0);

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MyResponse<GroupMemberRet> resp = GsonUtils
								.toResponse(response, GroupMemberRet.class);
						List<GroupMemberRet> result = resp.getData();
						// A null or empty answer keeps the current list and role unchanged.
						if (result != null && result.size() > 0) {

							// The old list object is emptied before the field moves to the new
							// one, then the grid redraws.
							memberList.clear();
							memberList = result;
							adapter.notifyDataSetChanged();
							// Called after the swap so role, groupMyRet and the button text follow
							// the reloaded list.
							updateMyRole();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}

				});
	}

	/**
	 * If several entries match myId, the last one wins. If none match, role keeps its previous
	 * value, which is 0 before any match. Only non-owner roles change the button text; role 2
	 * leaves it as it is.
	 */
	public void updateMyRole() {
		if (memberList != null && memberList.size() > 0) {
			for (GroupMemberRet ret : memberList) {
				// 自己的数据
				if (myId == ret.getUserid()) {
					// 自己类型为2，那么为群主，否则为普通成员
					role = ret.getRole();
					groupMyRet = ret;
					groupRet = ret;
				}
			}
		}
		
		// 不是群主时只能退出群
		if(role != 2){
			group_del.setText("退出群");
		}
		
	}
}
