/*
 * Shows and sends one group's chat. onCreate needs the logged-in user and the groupInfo extra. It
 * creates the player before initViews, because the adapter takes it, and runs initViews before the
 * local load, which uses mAdapter and mListView. Stored rows come from GroupChatLogProvider; name
 * and members come from the server. While resumed, a new-message broadcast makes removeMessage
 * take this group's pushed summary, and refreshUI fetches, stores and shows the new rows.
 * mDataArrays and memberList are shared by reference with GroupMsgAdapter.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.foatient.sound.AudioManager;
import com.evnovio.foatient.sound.AudioManager.onPlayEndListener;
import com.evnovio.foatient.sound.RecorderManager;
import com.evnovio.foatient.sound.RecorderManager.onOverTimeListener;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.data.provider.GroupChatLogProvider;
import com.evnovio.fpatient.model.GroupInfoRet;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.model.GroupMemberRet;
import com.evnovio.fpatient.model.GroupMsg;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.SendResult;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.model.vo.ChatMessage;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.chat.ChatPortraitMenuActivity;
import com.evnovio.fpatient.ui.chat.Expression;
import com.evnovio.fpatient.utils.DateUtil;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;
import com.evnovio.fpatient.utils.image.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群聊页面，收到 "groupInfo"（GroupListRet）
 */
public class GroupChatActivity extends Activity implements OnClickListener {
	private static final String TAG = "GroupChatActivity";
	// 群设置页面
	private static final int GROUP_INFO = 100;
	private UserInfo user;
	/**
	 * Compared with each message's sender id to decide whether it came from someone else.
	 */
	private int myId;
	private String myIcon;
	/**
	 * The group passed in by the caller. Its icon is still used for stored rows after groupDetail
	 * arrives.
	 */
	private GroupListRet groupInfo;
	// get.chat.groupinfo 取回的群信息，群设置页面要用
	private GroupInfoRet groupDetail;
	private int groupId;
	/**
	 * Starts as the passed name and is replaced by the server's name; toValues stores whichever is
	 * current.
	 */
	private String groupName;
	/**
	 * An ArrayList rather than a List, because it is put into a Bundle as Serializable.
	 */
	private ArrayList<GroupMemberRet> memberList = new ArrayList<GroupMemberRet>();
	private TextView groupNameView;
	private TextView memberNum;

	// 键盘窗口管理类
	InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_chat);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user = FPatientApplication.getUserInfo();
		// Requires a user set through FPatientApplication.setUserInfo; with none, getUserId fails
		// here.
		myId = user.getUserId();
		myIcon = user.getIcon();
		groupInfo = (GroupListRet) getIntent().getSerializableExtra("groupInfo");
		groupId = groupInfo.getGroupid();
		groupName = groupInfo.getName();
		m_Player = new AudioManager(this, m_PlayEndListener);
		initViews();
		// Local history is shown before either network request returns.
		getMessageListFromLocal();
		loadGroupInfo();
		loadGroupMember();
	}

	/**
	 * 取出推送中本群的未读消息
	 */
	protected void removeMessage() {
		// Locks the list shared with SocketClient, and handles only the first entry for this
		// group. Removing and then returning at once means the for-each iterator never advances
		// past the removal, which avoids a ConcurrentModificationException.
		synchronized (SocketClient.socketMessages) {
			for (SocketMessage socketMessage : SocketClient.socketMessages) {
				// An empty userId marks a group summary rather than a one-to-one one.
				if (TextUtils.isEmpty(socketMessage.getUserId())
						&& socketMessage.getGroupid() == groupId) {
					// minmsgid must be a decimal string for parseInt.
					refreshUI(Integer.parseInt(socketMessage.getMinmsgid()));
					SocketClient.socketMessages.remove(socketMessage);
					return;
				}
			}
		}
	}

	/**
	 * 时间与上一条不同时显示
	 */
	private void initNeedShowTimeField() {
		// Dates 10:01, 10:01 and 10:02 give true, false and true. A null date never shows and
		// resets last, so the next dated message does show.
		String last = null;
		for (ChatMessage msg : mDataArrays) {
			msg.setNeedShowTime(msg.getDate() != null && !msg.getDate().equals(last));
			last = msg.getDate();
		}
	}

	/**
	 * 初始化发消息框
	 */
	private void initViews() {
		groupNameView = (TextView) findViewById(R.id.groupName);
		groupNameView.setText(groupName);
		memberNum = (TextView) findViewById(R.id.memberNum);
		findViewById(R.id.groupChatBack).setOnClickListener(this);
		findViewById(R.id.group_extend).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.groupchat_listview);
		// The adapter holds these same list objects, so adding to them and calling
		// notifyDataSetChanged is enough to update the screen.
		mAdapter = new GroupMsgAdapter(this, mDataArrays, memberList, myIcon, m_Player);
		mListView.setAdapter(mAdapter);
		m_Record = new RecorderManager(//
				findViewById(R.id.layout_record),//
				findViewById(R.id.img_Audio),//
				new onOverTimeListener() {//
					@Override
					public void onOverTime() {
						// Runs when the recorder stops itself at the limit. The release handler
						// then gets false from cancel and does not upload again.
						audioUpload(m_Record.getCurrentPath());
					}
				});
		m_ExpressionInput = Expression.getExpressionInput(this);
		// Every icon on every page shares one listener, which appends its tag to the input.
		for (int i = 0; i < m_ExpressionInput.length; i++) {
			for (int j = 0; j < m_ExpressionInput[i].getChildCount(); j++) {
				m_ExpressionInput[i].getChildAt(j).setOnClickListener(
						m_ExpressionClickListener);
			}
		}

		findViewById(R.id.img_ToAudio).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						findViewById(R.id.layout_Audio).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_Text).setVisibility(View.GONE);
						findViewById(R.id.vp_Expression).setVisibility(View.GONE);
						findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
						// Also hides the keyboard, since no text can be typed in audio mode.
						imm.hideSoftInputFromWindow(findViewById(
								R.id.img_ToAudio).getWindowToken(), 0);
					}
				});
		findViewById(R.id.btn_ExpressionSend).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						sendText();
					}
				});
		findViewById(R.id.img_ToText).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						findViewById(R.id.layout_Audio).setVisibility(View.GONE);
						findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
					}
				});
		findViewById(R.id.img_SendExpress).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_Audio).setVisibility(View.GONE);
						imm.hideSoftInputFromWindow(findViewById(R.id.et_Content)
								.getWindowToken(), 0);
						// 等键盘收起后再显示表情
						m_Handler.sendEmptyMessageDelayed(MSG_SHOW_EXPRESSION, 500);
					}
				});
		findViewById(R.id.et_Content).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Returning false leaves the touch to the EditText, so focus and the
						// keyboard still work.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							m_Handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_END, 300);
							findViewById(R.id.vp_Expression).setVisibility(View.GONE);
							findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
						}
						return false;
					}
				});
		findViewById(R.id.img_SendPhoto).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivityForResult(new Intent(GroupChatActivity.this,
								ChatPortraitMenuActivity.class), Constants.CODE_IMAGE_MENU);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		findViewById(R.id.img_Audio).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// ACTION_DOWN starts recording into a new file path. Returning true for
						// every event keeps the following ACTION_UP coming to this view.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							m_Record.show(ImageUtil.getAudioPath(getApplicationContext()));
							break;
						case MotionEvent.ACTION_UP:
							// 在按钮上方 50dp 以外松开则取消发送；60 秒上限已发出的不再发
							float density = getResources().getDisplayMetrics().density;
							// cancel runs first, so the recording always stops. Upload happens
							// only if it was still running and the finger ended no more than 50dp
							// above the button's top. At density 2.0 the limit is -(int)100.5 =
							// -100, so a release at y = -120 drops the recording.
							if (m_Record.cancel() && event.getY() >= -(int) (50 * density + 0.5f)) {
								audioUpload(m_Record.getCurrentPath());
							}
							break;
						}
						return true;
					}
				});
		((ViewPager) findViewById(R.id.vp_Expression)).setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return m_ExpressionInput.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is returned as its own key object, so identity is enough.
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// A view can have only one parent, so the page is detached here before it can be
				// added again.
				container.removeView(m_ExpressionInput[position]);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(m_ExpressionInput[position]);
				return m_ExpressionInput[position];
			}
		});

		((EditText) findViewById(R.id.et_Content))
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						// Every editor action is consumed, but only the send action sends.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							sendText();
						}
						return true;
					}
				});
	}

	private void sendText() {
		String text = ((EditText) findViewById(R.id.et_Content)).getText().toString();
		// Empty text sends nothing; whitespace-only text still goes out.
		if (!TextUtils.isEmpty(text)) {
			send("text", text);
		}
	}

	// 获取群信息
	private void loadGroupInfo() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupId);
		HttpManager.getInstance(this).request("get.chat.groupinfo", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						GroupInfoRet ret = GsonUtils.toResponse(response,
								GroupInfoRet.class).getTopData();
						// groupDetail is kept only when a name came back; the settings button
						// waits on it.
						if (ret != null && ret.getName() != null) {
							groupDetail = ret;
							groupName = ret.getName();
							groupNameView.setText(groupName);
						}
					}
				}, m_ErrorListener);
	}

	// 获取群成员列表
	private void loadGroupMember() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupId);
		params.put("sortype", 0);
		HttpManager.getInstance(this).request("get.chat.user", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<GroupMemberRet> result = GsonUtils.toResponse(
								response, GroupMemberRet.class).getData();
						// An empty or missing result leaves the current members and count
						// unchanged.
						if (result != null && result.size() > 0) {
							// 适配器持有同一个列表
							memberList.clear();
							memberList.addAll(result);
							// Five members show as (5).
							memberNum.setText("(" + memberList.size() + ")");
							mAdapter.notifyDataSetChanged();
						}
					}
				}, m_ErrorListener);
	}

	/**
	 * 本地保存的群消息，按 msgid 排序
	 */
	private void getMessageListFromLocal() {
		// Rows for this group only, in ascending msgid order.
		Cursor c = getContentResolver().query(GroupChatLogProvider.CONTENT_URI,
				null, "groupid = ?", new String[] { String.valueOf(groupId) },
				"msgid asc");
		while (c.moveToNext()) {
			ChatMessage chatMessage = new ChatMessage();
			// The date column holds milliseconds as text, so it is parsed as a long before
			// formatting.
			chatMessage.setDate(DateUtil.getDate(Long.parseLong(c.getString(c
					.getColumnIndex("date")))));
			// iscommsg 1 means the row was sent by someone else.
			chatMessage.setMsgType(c.getInt(c.getColumnIndex("iscommsg")) == 1);
			chatMessage.setText(c.getString(c.getColumnIndex("text")));
			chatMessage.setType(c.getString(c.getColumnIndex("msgtype")));
			chatMessage.setUserId(c.getInt(c.getColumnIndex("userid")));
			mDataArrays.add(chatMessage);
			if ("audio".equals(chatMessage.getType())) {
				// Starts a background download, so later playback can use a local file.
				m_Player.load(chatMessage.getText());
			}
		}
		c.close();
		initNeedShowTimeField();
		mAdapter.notifyDataSetChanged();
		// Jumps to the newest row.
		mListView.setSelection(mListView.getCount() - 1);
	}

	/**
	 * 一行群消息，date 为毫秒
	 */
	private ContentValues toValues(String msgid, String userid, boolean isCom,
			String date, String type, String text) {
		// Every row copies the current group name and the passed group's icon, and isdelete starts
		// at 0.
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("name", groupName);
		values.put("icon", groupInfo.getIcon());
		values.put("isdelete", 0);
		values.put("date", date);
		values.put("iscommsg", isCom ? 1 : 0);
		values.put("groupid", groupId);
		values.put("msgtype", type);
		values.put("text", text);
		values.put("userid", userid);
		return values;
	}

	/**
	 * 取 lastmsgid 起的群消息，存入本地；已存过的（自己发的、首页已取的）不再显示
	 */
	private void refreshUI(int lastmsgid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupId);
		params.put("userid", myId);
		params.put("usertype", user.getUsertype());
		// The request sends one less than the first unread id: 105 goes out as 104.
		params.put("lastmsgid", lastmsgid - 1);
		HttpManager.getInstance(this).request("get.chat.note", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<GroupMsg> msgList = GsonUtils.toResponse(response,
								GroupMsg.class).getData();
						if (msgList == null) {
							return;
						}
						int oldSize = mDataArrays.size();
						for (GroupMsg msg : msgList) {
							// userid must parse as an int; a value equal to myId marks the user's
							// own message.
							boolean isCom = Integer.parseInt(msg.getUserid()) != myId;
							// ctime + "000" appends three zeros as text, so 42 becomes "42000".
							// That is the same millisecond value the display below gets from 42 *
							// 1000.
							Uri result = getContentResolver().insert(
									GroupChatLogProvider.CONTENT_URI,
									toValues(msg.getId(), msg.getUserid(), isCom,
											msg.getCtime() + "000", msg.getMsgtype(),
											msg.getContent()));
							// A message reaches the screen only when insert returns a Uri; a null
							// result leaves it off.
							if (result != null) {
								if ("audio".equals(msg.getMsgtype())) {
									m_Player.load(msg.getContent());
								}
								ChatMessage chatMessage = new ChatMessage();
								chatMessage.setDate(DateUtil.getDate(msg.getCtime() * 1000));
								chatMessage.setMsgType(isCom);
								chatMessage.setText(msg.getContent());
								chatMessage.setType(msg.getMsgtype());
								chatMessage.setUserId(Integer.parseInt(msg.getUserid()));
								mDataArrays.add(chatMessage);
							}
						}
						// Redraws and scrolls only if at least one message was added.
						if (mDataArrays.size() > oldSize) {
							initNeedShowTimeField();
							mAdapter.notifyDataSetChanged();
							mListView.setSelection(mListView.getCount() - 1);
						}
					}
				}, m_ErrorListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupChatBack:
			finish();
			break;
		case R.id.group_extend:
			// Without server details the settings page is not opened, and the request is retried.
			if (groupDetail == null) {
				ToastUtils.showToast(R.string.get_info_failed);
				loadGroupInfo();
				break;
			}
			Intent intent = new Intent(this, GroupInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("groupInfo", groupDetail);
			// The server record, the passed group and memberList all travel together; GROUP_INFO
			// routes the result back to onActivityResult.
			bundle.putSerializable("info", groupInfo);
			bundle.putSerializable("memberList", memberList);
			intent.putExtras(bundle);
			startActivityForResult(intent, GROUP_INFO);
			break;
		}
	}

	/**
	 * 发送消息：先显示，服务器返回 msgid 后存入本地
	 */
	private void send(final String type, final String content) {
		// Read once, so the shown message and the stored row carry the same time.
		final long dateTime = System.currentTimeMillis();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupId);
		params.put("userid", myId);
		params.put("usertype", user.getUsertype());
		params.put("msgtype", type);
		params.put("content", content);
		HttpManager.getInstance(this).request("set.chat.note", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						// state 为新消息的 msgid
						SendResult result = GsonUtils.toResponse(json,
								SendResult.class).getTopData();
						// Only a positive state writes the row, stored as the user's own message,
						// so the provider holds only messages the server accepted.
						if (result != null && result.getState() > 0) {
							getContentResolver().insert(
									GroupChatLogProvider.CONTENT_URI,
									toValues(String.valueOf(result.getState()),
											String.valueOf(myId), false,
											String.valueOf(dateTime), type, content));
						} else if (result != null) {
							ToastUtils.showToast(result.getMsg());
						}
					}
				}, m_ErrorListener);

		// Display does not wait for the reply, so the message appears whatever the outcome.
		ChatMessage entity = new ChatMessage();
		entity.setDate(DateUtil.getDate(Long.valueOf(dateTime)));
		entity.setMsgType(false);
		entity.setText(content);
		entity.setType(type);
		entity.setUserId(myId);
		mDataArrays.add(entity);
		initNeedShowTimeField();
		mAdapter.notifyDataSetChanged();
		((EditText) findViewById(R.id.et_Content)).setText("");
		mListView.setSelection(mListView.getCount() - 1);
	}

	/**
	 * Shared by every request here; failures are only logged and never shown to the user.
	 */
	private Response.ErrorListener m_ErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG, "=====> error: " + error.getMessage(), error);
		}
	};

	protected static final int MSG_SHOW_TOAST = 1;
	protected static final int MSG_SHOW_EXPRESSION = 2;
	protected static final int MSG_SEND_AUDIO = 3;
	protected static final int MSG_SCROLL_TO_END = 4;
	/**
	 * Built while the activity is constructed, on the main thread. So handleMessage, and the audio
	 * send it triggers, run there whatever thread the upload callback uses.
	 */
	protected Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_TOAST:
				ToastUtils.showToast((String) msg.obj);
				break;
			case MSG_SHOW_EXPRESSION:
				findViewById(R.id.vp_Expression).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_ExpressionSend).setVisibility(View.VISIBLE);
				break;
			case MSG_SEND_AUDIO:
				send("audio", (String) msg.obj);
				break;
			case MSG_SCROLL_TO_END:
				mListView.smoothScrollToPosition(mListView.getCount() - 1);
				break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constants.ACTION_RECEIVE_NEW_MESSAGE.equals(intent.getAction())) {
				removeMessage();
			}
		}
	};

	protected GridLayout[] m_ExpressionInput = null;
	/**
	 * Tag 酷 appends [酷] at the end of the input, not at the cursor.
	 */
	protected OnClickListener m_ExpressionClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String tag = (String) view.getTag();
			((EditText) findViewById(R.id.et_Content)).append("[" + tag + "]");
		}
	};

	/**
	 * Target file for the camera. It is set before capture starts and read back in
	 * onActivityResult.
	 */
	protected String m_UploadPath = null;

	protected void audioUpload(String path) {
		m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
		// Clearing the field on dismiss lets the upload callback skip a dialog that is already
		// gone.
		m_UploadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_UploadDialog = null;
			}
		});
		// A final copy, so the anonymous listener can capture the path.
		final String p = path;
		ImageUtil.uploadAudio(this, path, new ImageUtil.UploadImageListener() {
			@Override
			public void onImageUploaded(String imageUrl) {
				if (m_UploadDialog != null) {
					m_UploadDialog.dismiss();
				}
				Message msg = new Message();
				if (TextUtils.isEmpty(imageUrl)) {
					msg.what = MSG_SHOW_TOAST;
					msg.obj = "上传失败";
				} else {
					// Recording the local file against the new address lets play use it without a
					// download.
					m_Player.add(p, imageUrl);
					msg.what = MSG_SEND_AUDIO;
					msg.obj = imageUrl;
				}
				m_Handler.sendMessage(msg);
			}
		});
	}

	protected void imageUpload(String path) {
		m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
		m_UploadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_UploadDialog = null;
			}
		});
		// Unlike audio, the image result calls send directly from the callback.
		ImageUtil.upload(this, path, new ImageUtil.UploadImageListener() {
			@Override
			public void onImageUploaded(String imageUrl) {
				if (m_UploadDialog != null) {
					m_UploadDialog.dismiss();
				}
				if (TextUtils.isEmpty(imageUrl)) {
					ToastUtils.showToast("上传失败");
				} else {
					send("image", imageUrl);
				}
			}
		});
	}

	protected ProgressDialog m_UploadDialog = null;
	protected RecorderManager m_Record = null;

	private ListView mListView;
	private GroupMsgAdapter mAdapter;
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 群设置页面：解散或退出群后关闭，否则刷新群名称和成员
		if (requestCode == GROUP_INFO) {
			// A finish extra of true closes this screen. Any other return, including a cancel,
			// reloads the name and members.
			if (data != null && data.getBooleanExtra("finish", false)) {
				finish();
			} else {
				loadGroupInfo();
				loadGroupMember();
			}
		}
		// 200 为图片菜单，"selection" 201 拍照、202 图库
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_IMAGE_MENU:
				if (data != null && data.getExtras() != null) {
					// -1 when absent, which matches neither choice, so nothing starts.
					int selection = data.getExtras().getInt("selection", -1);
					if (selection == 201) {
						// The path is saved before the camera starts, because the capture result
						// only comes back as a request code.
						m_UploadPath = ImageUtil.getImagePath(this);
						if (!TextUtils.isEmpty(m_UploadPath)) {
							ImageUtil.startCaptureImage(this,
									Uri.fromFile(new File(m_UploadPath)));
						}
					} else if (selection == 202) {
						ImageUtil.startPickImage(this);
					}
				}
				break;
			case Constants.CODE_CAPTURE_IMAGE:
				imageUpload(m_UploadPath);
				break;
			case Constants.CODE_PICK_IMAGE:
				if (data != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// Resolves the picked Uri to a file path through the MediaStore DATA column.
					Cursor cursor = getContentResolver().query(data.getData(),
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					String picturePath = cursor.getString(cursor
							.getColumnIndex(filePathColumn[0]));
					cursor.close();
					imageUpload(picturePath);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 播放类
	 */
	private AudioManager m_Player = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed. onPause must unregister exactly once, because
		// unregistering a receiver that is not registered throws.
		registerReceiver(m_Receiver, new IntentFilter(
				Constants.ACTION_RECEIVE_NEW_MESSAGE));
		// 取回不在前台时推送的消息
		removeMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(m_Receiver);
	}

	protected onPlayEndListener m_PlayEndListener = new onPlayEndListener() {

		@Override
		public void onPlayEnd() {
			// Redraws the list when playback ends.
			mAdapter.notifyDataSetChanged();
		}
	};
}
