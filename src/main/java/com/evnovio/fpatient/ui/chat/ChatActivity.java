/*
 * Runs one chat conversation between the signed-in user and one other party, showing text,
 * expression codes, recorded audio and images in a list that renders mDataArrays. Stored history
 * is read from the ChatLogProvider table once the other party's profile request returns. Newer
 * logs are fetched from the server whenever SocketClient holds a pending notice for this party, on
 * resume and on each new-message broadcast, then appended and stored in one batch. Outgoing
 * messages are appended at once, then posted; on success they are stored locally and written into
 * the cached conversation summary list keyed by NEAR. Audio and images are uploaded first, and the
 * returned URL is sent as the message body.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.evnovio.foatient.sound.AudioManager;
import com.evnovio.foatient.sound.AudioManager.onPlayEndListener;
import com.evnovio.foatient.sound.RecorderManager;
import com.evnovio.foatient.sound.RecorderManager.onOverTimeListener;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.data.provider.ChatLogProvider;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.MainBean;
import com.evnovio.fpatient.model.Resp;
import com.evnovio.fpatient.model.SendResult;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.model.vo.ChatLog;
import com.evnovio.fpatient.model.vo.ChatMessage;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.tools.CacheData;
import com.evnovio.fpatient.utils.DateUtil;
import com.evnovio.fpatient.utils.image.ImageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * mDataArrays is the one list the adapter renders; refreshUserInfo, refreshUI and send each change
 * it and then either build a new adapter or notify the existing one.
 */
public class ChatActivity extends Activity implements OnClickListener {
	private static final String TAG = "ChatActivity";
	private int myId;
	private String myIcon;
	private UserInfo user;
	private FriendInfo friend;
	private String name;
	/**
	 * Comes from the FriendInfo extra or from the "userid" int extra, which gives -1 when absent;
	 * removeMessage does nothing when it is 0.
	 */
	private int friendId;// 对方ID
	private String friendIcon;// 对方头像
	private View return_btn;
	private TextView chat_title;
	private View extend_btn;
	private PopupWindow myPopWindow;
	private ListView lvPopupList;
	private List<Map<String, String>> moreList;
	/**
	 * Read from the "usertype" extra with 2 as the default and sent with every request; only 2
	 * keeps the extend menu and opens DoctorInfoActivity from the title.
	 */
	private int usertype;

	// 键盘窗口管理类
	InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user = FPatientApplication.getUserInfo();
		myId = user.getUserId();
		myIcon = user.getIcon();
		// Cache key for the conversation summary list that send updates, one per user, e.g. user
		// 42 gives "near42".
		NEAR = "near" + myId;
		Log.d("Moon", "  ----- id : " + myId);
		Bundle data = getIntent().getExtras();
		// A serialized FriendInfo takes precedence; otherwise one is built from the separate
		// extras, so later code can rely on friend either way.
		if (data != null && data.containsKey("friend")) {
			friend = (FriendInfo) data.getSerializable("friend");
			Log.d("ChatActivity<==friend==>", friend.toString());
			name = friend.getRealName();
			friendId = friend.getUserid();
			friendIcon = friend.getIcon();
		} else {
			friendId = getIntent().getIntExtra("userid", -1);
			name = getIntent().getStringExtra("name");
			friendIcon = getIntent().getStringExtra("friendIcon");
			friend = new FriendInfo();
			friend.setUserid(friendId);
			friend.setRealName(name);
			friend.setIcon(friendIcon);
		}
		usertype = getIntent().getIntExtra("usertype", 2);
		// Created before refreshUserInfo, because building the adapter and preloading stored audio
		// both use the player.
		m_Player = new AudioManager(this, m_PlayEndListener);
		initViews();
		initPopupWindow();
		// The stored history appears only once this profile request succeeds with at least one
		// profile.
		refreshUserInfo();
	}

	/**
	 * Handles at most one pending socket notice for this friend: the first whose user id parses to
	 * friendId starts a server fetch from its minmsgid and is removed from the shared list.
	 * Returning right after the remove keeps the iterator from advancing over the changed list.
	 * Notices for other users stay queued.
	 */
	protected void removeMessage(boolean isFirst) {
		if (friendId != 0 && SocketClient.socketMessages != null
				&& SocketClient.socketMessages.size() > 0) {
			Iterator iterator = SocketClient.socketMessages.iterator();
			while (iterator.hasNext()) {
				SocketMessage socketMessage = (SocketMessage) iterator.next();
				if (!TextUtils.isEmpty(socketMessage.getUserId())
						&& friendId == Integer.parseInt(socketMessage
								.getUserId())) {
					refreshUI(Integer.parseInt(socketMessage.getMinmsgid()),
							isFirst);
					SocketClient.socketMessages.remove(socketMessage);
					return;
				}
			}
		}
	}

	/**
	 * 获得消息页面是否需要显示时间
	 */
	private void initNeedShowTimeField() {
		if (mDataArrays == null || mDataArrays.size() <= 0) {
			return;
		}
		String mm;
		String HH;
		// Both start at 0. The first row always shows its time, and its hour and minute are what
		// the next dated row is compared against.
		int minuteNew = 0;
		int minuteOld;
		int hourNew = 0;
		int hourOld = 0;
		int len = mDataArrays.size();
		// Flags are only set to true, never cleared, so a row that once showed its time keeps it
		// on later passes. E.g. dates ending 09:58, 09:59, 10:01: the first row is shown, 09:59 is
		// hidden (same hour, one minute later), and 10:01 is shown because the hour changed.
		for (int i = 0; i < len; i++) {
			ChatMessage msgVO = mDataArrays.get(i);
			String timeStr = msgVO.getDate();
			// Rows without a date are skipped and do not move the hour and minute the next row is
			// compared against.
			if (null == msgVO || null == timeStr || timeStr.length() <= 0) {
				continue;
			}
			if (i == 0) {
				msgVO.setNeedShowTime(true);
			}
			// Uses only the last five characters as HH:mm, so any date part before them is ignored
			// in the comparison.
			mm = timeStr.substring(timeStr.length() - 2, timeStr.length());
			HH = timeStr.substring(timeStr.length() - 5, timeStr.length() - 3);
			hourOld = hourNew;
			hourNew = Integer.parseInt(HH);
			minuteOld = minuteNew;
			minuteNew = Integer.parseInt(mm);
			// A minute gap of exactly one, or a negative gap within the same hour, leaves the time
			// hidden.
			if (HH != null && hourNew != hourOld) {
				msgVO.setNeedShowTime(true);
			} else if (mm != null && (minuteNew - minuteOld) > 1) {
				msgVO.setNeedShowTime(true);
			}
		}
	}

	/**
	 * 初始化发消息框
	 */
	private void initViews() {
		return_btn = findViewById(R.id.return_btn);
		chat_title = (TextView) findViewById(R.id.chat_title);
		chat_title.setText(name);
		extend_btn = findViewById(R.id.extend_btn);
		if (usertype != 2) {
			extend_btn.setVisibility(View.GONE);
		}
		mListView = (ListView) findViewById(R.id.listview);
		// When recording reaches its limit, this listener uploads the file on its own, without
		// waiting for the finger to lift.
		m_Record = new RecorderManager(//
				findViewById(R.id.layout_record),//
				findViewById(R.id.img_Audio),//
				new onOverTimeListener() {//
					@Override
					public void onOverTime() {
						audioUpload(m_Record.getCurrentPath());
					}
				});
		// Each grid child is an expression cell; a click inserts its tag into the text box through
		// m_ExpressionClickListener.
		m_ExpressionInput = Expression.getExpressionInput(this);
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
						findViewById(R.id.layout_Audio).setVisibility(
								View.VISIBLE);
						findViewById(R.id.layout_Text).setVisibility(View.GONE);
						findViewById(R.id.vp_Expression).setVisibility(
								View.GONE);
						findViewById(R.id.btn_ExpressionSend).setVisibility(
								View.GONE);
						// Switching to voice also hides the keyboard, using this button's window
						// token.
						imm.hideSoftInputFromWindow(findViewById(
								R.id.img_ToAudio).getWindowToken(), 0);
					}
				});
		findViewById(R.id.btn_ExpressionSend).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						String text = ((EditText) findViewById(R.id.et_Content))
								.getText().toString();
						if (!TextUtils.isEmpty(text)) {
							send("text", text);
						}
					}
				});
		findViewById(R.id.img_ToText).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						findViewById(R.id.layout_Audio).setVisibility(
								View.GONE);
						findViewById(R.id.layout_Text).setVisibility(
								View.VISIBLE);
					}
				});
		findViewById(R.id.img_SendExpress).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both branches hide the keyboard first and show the expression pager 500
						// ms later via MSG_SHOW_EXPRESSION; the else branch also switches from
						// voice back to text mode.
						if (findViewById(R.id.layout_Text).getVisibility() == View.VISIBLE) {
							imm.hideSoftInputFromWindow(
									findViewById(R.id.et_Content)
											.getWindowToken(), 0);
							m_Handler
									.sendEmptyMessageDelayed(
											ChatActivity.MSG_SHOW_EXPRESSION,
											500);
						} else {
							findViewById(R.id.layout_Text).setVisibility(
									View.VISIBLE);
							findViewById(R.id.layout_Audio).setVisibility(
									View.GONE);
							imm.hideSoftInputFromWindow(
									findViewById(R.id.et_Content)
											.getWindowToken(), 0);
							m_Handler
									.sendEmptyMessageDelayed(
											ChatActivity.MSG_SHOW_EXPRESSION,
											500);
						}
					}
				});
		findViewById(R.id.et_Content).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Touching the text box hides the expression panel and scrolls to the last
						// row 300 ms later; returning false leaves the touch to the EditText so it
						// still takes focus.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							m_Handler
									.sendEmptyMessageDelayed(
											ChatActivity.MSG_SCROLL_TO_END, 300);
							findViewById(R.id.vp_Expression).setVisibility(
									View.GONE);
							findViewById(R.id.btn_ExpressionSend)
									.setVisibility(View.GONE);
						}
						return false;
					}
				});
		findViewById(R.id.img_SendPhoto).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(ChatActivity.this,
								ChatPortraitMenuActivity.class);
						// The menu returns a selection code that onActivityResult turns into a
						// camera capture or a gallery pick.
						startActivityForResult(new Intent(ChatActivity.this,
								ChatPortraitMenuActivity.class), Constants.CODE_IMAGE_MENU);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		findViewById(R.id.img_Audio).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Returning true consumes ACTION_DOWN, which is what lets this view
						// receive the matching ACTION_UP.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Recording goes to the path given by ImageUtil.getAudioPath;
							// getCurrentPath later returns it for upload.
							m_Record.show(ImageUtil
									.getAudioPath(getApplicationContext()));
							break;
						case MotionEvent.ACTION_UP:
							// The recording is stopped before checking the release point, so a
							// release outside only discards the upload; one the 60-second cap
							// already sent is not sent again.
							if (m_Record.cancel() && isIn(event.getY())) {
								audioUpload(m_Record.getCurrentPath());
							}
							break;
						}
						return true;
					}

				});
		ViewPager vp = ((ViewPager) findViewById(R.id.vp_Expression));
		// The page count is fixed at 3, so m_ExpressionInput must hold at least three grids; each
		// page object is the grid itself, which is why isViewFromObject compares by identity.
		vp.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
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
						// Only the send action sends, but true is returned for every action, so
						// the keyboard's other actions are consumed too.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							String text = ((EditText) findViewById(R.id.et_Content))
									.getText().toString();
							if (!TextUtils.isEmpty(text)) {
								send("text", text);
							}
						}
						return true;
					}
				});

		chat_title.setOnClickListener(this);
		return_btn.setOnClickListener(this);
		extend_btn.setOnClickListener(this);
	}

	/**
	 * y is relative to the top of the record button, so values above it are negative; a release
	 * counts as inside unless it is more than 50 dp above. With density 2 the limit is (int)(100 +
	 * 0.5) = 100 px: y = -80 is inside, y = -120 is outside. Releases below or beside the button
	 * count as inside.
	 */
	private boolean isIn(float y) {
		float density = getResources().getDisplayMetrics().density;
		int ratio = (int) (50 * density + 0.5f);
		return !(y < ratio * -1);
	}

	protected void refreshUserInfo() {
		Log.e("Moon", "------ refresh user info : " + friendId);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", myId);
		paramsMap.put("userid", friendId);
		paramsMap.put("usertype", usertype);
		HttpManager.getInstance(this).request(//
				"get.user.infomation",//
				paramsMap,//
				new Response.Listener<String>() {//
					@Override
					public void onResponse(String json) {
						Log.e("Moon", "=====> json: " + json);
						// The first returned profile replaces friend but keeps this screen's
						// friendId and usertype.
						Resp resp = Resp.fromJson(json);
						Log.e("Moon", "=====> Resp: " + resp);
						Type type = new TypeToken<List<FriendInfo>>() {
						}.getType();
						List<FriendInfo> list = Resp.gson.fromJson(resp.data,
								type);
						if (list != null && list.size() > 0) {
							Log.d("Moon", "get  user info ---------");
							friend = list.get(0);
							friend.setUserid(friendId);
							friend.usertype = usertype;
							// getMessageListFromLocal returns dates as raw millisecond strings, so
							// they are turned into display dates here. The list contents are then
							// replaced, not merged, and a new adapter is built so rows use the
							// refreshed friend.
							List<ChatMessage> localList = getMessageListFromLocal();
							// With no stored rows, the list and any existing adapter are left as
							// they are.
							if (localList != null && localList.size() > 0) {
								for (ChatMessage temp : localList) {
									if (temp != null && temp.getDate() != null) {
										temp.setDate(DateUtil.getDate(Long
												.parseLong(temp.getDate())));
									}
								}
								mDataArrays.clear();
								mDataArrays.addAll(localList);
								initNeedShowTimeField();
								mAdapter = new ChatMsgViewAdapter(
										ChatActivity.this, mDataArrays, friend,
										myIcon, m_Player);
								mListView.setAdapter(mAdapter);
								mListView
										.setSelection(mListView.getCount() - 1);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						String msg = error.getMessage();
						Log.e(TAG, "=====> error: " + msg, error);
					}
				});
	}

	/**
	 * Reads every stored row for friendId in ascending msgid order; iscommsg 1 marks an incoming
	 * message. Audio rows are handed to the player as they are read. The date stays the stored
	 * millisecond string.
	 */
	private List<ChatMessage> getMessageListFromLocal() {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		Uri uri = ChatLogProvider.CONTENT_URI;
		ContentResolver cr = getContentResolver();
		String selection = "userid = ?";
		Cursor c = cr.query(uri, null, selection, new String[] { String
				.valueOf(friendId) }, "msgid asc");
		while (c.moveToNext()) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setDate(c.getString(c.getColumnIndex("date")));
			chatMessage.setIcon(c.getString(c.getColumnIndex("icon")));
			int iscommsg = c.getInt(c.getColumnIndex("iscommsg"));
			chatMessage.setMsgType(iscommsg == 1);
			chatMessage.setName(c.getString(c.getColumnIndex("name")));
			chatMessage.setText(c.getString(c.getColumnIndex("text")));
			chatMessage.setType(c.getString(c.getColumnIndex("msgtype")));
			list.add(chatMessage);
			if ("audio".equals(chatMessage.getType())) {
				m_Player.load(chatMessage.getText());
			}
		}
		return list;
	}

	String NEAR = "";

	/**
	 * With firstLoad true, every returned log not yet stored is kept; with false, only incoming
	 * ones are. The adapter is created first so the list shows mDataArrays even if the request
	 * fails.
	 */
	private void refreshUI(int lastmsgid, final boolean firstLoad) {
		if (mAdapter == null) {
			mAdapter = new ChatMsgViewAdapter(this, mDataArrays, friend,
					myIcon, m_Player);
			mListView.setAdapter(mAdapter);
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("memberid", myId);
		paramsMap.put("userid", friendId);
		// Sends one less than the notice's minmsgid, e.g. minmsgid 120 gives lastmsgid 119.
		paramsMap.put("lastmsgid", lastmsgid - 1);
		paramsMap.put("usertype", usertype);
		// Size before the load, compared afterwards to decide whether to scroll to the end.
		final int oldSize = mDataArrays.size();
		HttpManager.getInstance(this).request(//
				"get.member.chatlog",//
				paramsMap,//
				new Response.Listener<String>() {//
					@Override
					public void onResponse(String json) {
						Resp resp = Resp.fromJson(json);
						Log.e("Moon", "=====> Resp: " + resp);
						Type type = new TypeToken<List<ChatLog>>() {
						}.getType();
						List<ChatLog> list = new Gson().fromJson(resp.data,
								type);
						Log.e("Moon", "=====> size: " + (list == null ? 0 : list.size()));
						if (list != null && list.size() > 0) {
							// The logs are reversed before processing, so rows are appended and
							// stored in the opposite of the server's order.
							Collections.reverse(list);
							ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
							for (ChatLog chatLog : list) {
								// Audio logs are preloaded into the player whether or not they
								// turn out to be new.
								if (chatLog.getMsgtype().equals("audio")) {
									getAudio(chatLog.getContent());
								}
								ChatMessage chatMessage = new ChatMessage();
								Log.d("Moon", "    from id : "
										+ chatLog.getFromid());
								// Logs sent by this user become outgoing rows (false); all others
								// are incoming (true).
								if (chatLog.getFromId() == myId) {
									chatMessage.setMsgType(false);
								} else {
									chatMessage.setMsgType(true);
								}
								// createtime is in seconds: it is multiplied by 1000 for display
								// and stored below by appending "000" to its text, e.g. 1500000000
								// becomes "1500000000000", the same millisecond value
								// refreshUserInfo parses back.
								chatMessage.setDate(DateUtil.getDate(chatLog
										.getCreatetime() * 1000));
								chatMessage.setName(name);
								chatMessage.setText(chatLog.getContent());
								chatMessage.setType(chatLog.getMsgtype());

								// Only a returned log not stored yet is shown and stored (stored
								// ones came with the local history or an earlier load). On later
								// loads only messages from the other side are kept, because send()
								// already shows and stores this user's own messages.
								Cursor stored = getContentResolver().query(Uri.withAppendedPath(
										ChatLogProvider.CONTENT_URI, String.valueOf(chatLog.getId())), null, null, null, null);
								boolean isNew = stored.getCount() == 0;
								stored.close();
								if (isNew && (firstLoad || chatMessage.getMsgType())) {
									mDataArrays.add(chatMessage);
									// The row keeps the server id as msgid, which is what the
									// lookup above checks and what getMessageListFromLocal sorts
									// by.
									ContentProviderOperation operation = ContentProviderOperation
											.newInsert(
													ChatLogProvider.CONTENT_URI)
											.withValue("msgid",
													chatLog.getId())
											.withValue("name",
													chatMessage.getName())
											.withValue("icon", friendIcon)
											.withValue(
													"date",
													chatLog.getCreatetime()
															+ "000")
											.withValue(
													"iscommsg",
													chatMessage.getMsgType() ? 1
															: 0)
											.withValue("isdelete", 0)
											.withValue("msgtype",
													chatMessage.getType())
											.withValue("text",
													chatMessage.getText())
											.withValue("userid", friendId)
											.build();
									operations.add(operation);
								}
							}
							// Flags, redraw and scroll happen before the batch write, so the
							// screen updates even if storing fails; a failed batch is only
							// printed.
							initNeedShowTimeField();
							mAdapter.notifyDataSetChanged();
							// Scrolls only when rows were appended, so a fetch that returned only
							// stored logs keeps the current position.
							if (mDataArrays.size() > oldSize) {
								Log.d("Moon", "set selection  ----- ");
								mListView
										.setSelection(mListView.getCount() - 1);
							}
							try {
								// All inserts go through one applyBatch call on the provider's
								// authority; an empty list is passed when every log was already
								// stored.
								getContentResolver()
										.applyBatch(
												"com.evnovio.fpatient.data.provider.ChatLogProvider",
												operations);
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							}
						}
					}
				},//
				new ErrorListener() {//
					@Override
					public void onErrorResponse(VolleyError error) {
						String msg = error.getMessage();
						Log.e(TAG, "=====> error: " + msg, error);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			this.finish();
			break;

		// Usertype 2 opens DoctorInfoActivity with only the id; any other type opens
		// FriendInfoActitity with the whole friend object.
		case R.id.chat_title:
			Intent intent;
			Bundle bundle = new Bundle();
			if (usertype == 2) {
				intent = new Intent(this, DoctorInfoActivity.class);
				bundle.putInt("doctorid", friendId);
			} else {
				intent = new Intent(this, FriendInfoActitity.class);
				bundle.putSerializable("friend", friend);
				bundle.putInt("userid", friendId);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// extend_btn is hidden unless usertype is 2, so the menu is only reached in that case.
		case R.id.extend_btn:
			showWindow();
			break;
		}
	}

	/**
	 * 发送消息
	 */
	private void send(final String type, final String content) {
		// The message is shown right away below, independent of the request; the response only
		// decides whether it is stored and added to the conversation summary, and a failure is
		// only logged, leaving the row on screen but unstored.
		Log.d("Moon", "-------------------send msg:");
		// Captured before the request so the displayed row and the stored row carry the same time.
		final long dateTime = System.currentTimeMillis();
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("memberid", myId);
		paramsMap.put("userid", friendId);
		paramsMap.put("msgtype", type);
		paramsMap.put("usertype", usertype);
		paramsMap.put("content", content);
		HttpManager.getInstance(this).request(//
				"set.member.send",//
				paramsMap,//
				new Response.Listener<String>() {//
					@Override
					public void onResponse(String json) {
						Resp resp = Resp.fromJson(json);
						Log.e(TAG, "=====> Resp: " + resp);
						List<SendResult> list = new Gson().fromJson(resp.data,
								new TypeToken<List<SendResult>>() {
								}.getType());
						if (list != null && list.size() > 0) {
							ContentValues values = new ContentValues();
							values.put("date", Long.valueOf(dateTime));
							values.put("icon", friendIcon);
							values.put("iscommsg", Integer.valueOf(0));
							values.put("isdelete", Integer.valueOf(0));
							// The first SendResult's state is stored as msgid; refreshUI later
							// looks a log up by that id to decide whether it is new.
							values.put("msgid", Integer.valueOf(list.get(0)
									.getState()));
							values.put("name", name);
							values.put("text", content);
							values.put("userid", Integer.valueOf(friendId));
							values.put("msgtype", type);
							getContentResolver().insert(
									ChatLogProvider.CONTENT_URI, values);
							// 刷新消息界面数据
							List<MainBean> infoList = (List<MainBean>) CacheData
									.readObject(NEAR);
							// friend becomes the conversation summary: empty time, this content as
							// top message and the current time as originTime.
							friend.setTime("");
							friend.setTopMessage(content);
							friend.setOriginTime(System.currentTimeMillis());
							friend.setRealName(name);
							boolean isAdd = false;
							if (infoList != null) {
								// Every type-1 entry for this friend is replaced, not just the
								// first; if none matched, one is appended, and the whole list is
								// saved back under NEAR.
								for (int i = 0; i < infoList.size(); i++) {
									if (infoList.get(i).type == 1 && infoList.get(i).userId1 == friend
											.getUserid()) {
										isAdd = true;
										infoList.set(i, returnBean(friend));
									}
								}
								if (!isAdd) {
									infoList.add(returnBean(friend));
								}
								CacheData.saveObject(infoList, NEAR);
							} else {
								// With no cached list, a new one holding only this conversation is
								// saved.
								List<MainBean> list2 = new ArrayList<MainBean>();
								list2.add(returnBean(friend));
								CacheData.saveObject(list2, NEAR);
							}
						}
					}
				},//
				new ErrorListener() {//
					@Override
					public void onErrorResponse(VolleyError error) {
						String msg = error.getMessage();
						Log.e(TAG, "=====> error: " + msg, error);
					}
				});

		ChatMessage entity = new ChatMessage();
		entity.setDate(DateUtil.getDate(Long.valueOf(dateTime)));
		entity.setMsgType(false);
		entity.setText(content);
		entity.setType(type);

		// Added before any response arrives; the input box is cleared right after.
		mDataArrays.add(entity);
		initNeedShowTimeField();
		if (mAdapter == null) {
			mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays,
					friend, myIcon, m_Player);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		((EditText) findViewById(R.id.et_Content)).setText("");
		Log.d("Moon", "set selection  ----- ");
		mListView.setSelection(mListView.getCount() - 1);

	}

	/**
	 * Codes handled by m_Handler; MSG_SHOW_TOAST and MSG_SEND_AUDIO carry a String in obj, the
	 * toast text and the uploaded URL.
	 */
	protected static final int MSG_SHOW_TOAST = 1;
	protected static final int MSG_SHOW_EXPRESSION = 2;
	protected static final int MSG_SEND_AUDIO = 3;
	protected static final int MSG_SCROLL_TO_END = 4;
	/**
	 * Created without a Looper argument, so it is bound to the thread that creates the activity;
	 * the delayed panel and scroll steps and the audio upload result all go through it.
	 */
	protected Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_TOAST:
				Toast.makeText(ChatActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_SHOW_EXPRESSION:
				findViewById(R.id.vp_Expression).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_ExpressionSend).setVisibility(
						View.VISIBLE);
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

	/**
	 * Registered only while resumed; each broadcast handles at most one pending notice for this
	 * friend, with firstLoad false.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE"
					.equals(intent.getAction())) {
				Log.d("Moon", "--------- receive new msg ------");
				removeMessage(false);
			}
		}
	};

	protected GridLayout[] m_ExpressionInput = null;
	/**
	 * Each cell's tag must be a String; it is appended in brackets at the end of the text, e.g.
	 * tag "smile" appends "[smile]".
	 */
	protected OnClickListener m_ExpressionClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String tag = (String) view.getTag();
			((EditText) findViewById(R.id.et_Content)).append("[" + tag + "]");
		}
	};

	/**
	 * Camera output path, set when capture is chosen from the menu and read back when the capture
	 * result arrives, so it must survive between the two results.
	 */
	protected String m_UploadPath = null;

	/**
	 * The dismiss listener nulls m_UploadDialog, so the callback only dismisses a dialog still
	 * showing. On success the local path and the returned URL are both given to the player, then
	 * the URL is sent as an audio message through MSG_SEND_AUDIO; an empty URL posts a failure
	 * toast instead.
	 */
	protected void audioUpload(String path) {
		m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
		m_UploadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_UploadDialog = null;
			}
		});
		final String p = path;
		ImageUtil.uploadAudio(this, path,
				new ImageUtil.UploadImageListener() {
					@Override
					public void onImageUploaded(String imageUrl) {
						Log.d("Moon", "------------------- on upload audio :"
								+ imageUrl);
						if (m_UploadDialog != null) {
							m_UploadDialog.dismiss();
						}
						if (TextUtils.isEmpty(imageUrl)) {
							Message msg = new Message();
							msg.what = ChatActivity.MSG_SHOW_TOAST;
							msg.obj = "上传失败";
							m_Handler.sendMessage(msg);
						} else {
							m_Player.add(p, imageUrl);
							Message msg = new Message();
							msg.what = ChatActivity.MSG_SEND_AUDIO;
							msg.obj = imageUrl;
							m_Handler.sendMessage(msg);
						}
					}
				});
	}

	/**
	 * Preloads a received audio URL into the player while fetched logs are processed.
	 */
	protected void getAudio(String url) {
		m_Player.load(url);
	}

	/**
	 * Same dialog handling as audioUpload, but the toast and send run directly in the callback;
	 * the returned URL is sent as an image message.
	 */
	protected void imageUpload(String path) {
		m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
		m_UploadDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_UploadDialog = null;
			}
		});
		ImageUtil.upload(this, path, new ImageUtil.UploadImageListener() {
			@Override
			public void onImageUploaded(String imageUrl) {
				if (m_UploadDialog != null) {
					m_UploadDialog.dismiss();
				}
				if (TextUtils.isEmpty(imageUrl)) {
					Toast.makeText(ChatActivity.this, "上传失败",
							Toast.LENGTH_SHORT).show();
				} else {
					send("image", imageUrl);
				}
			}
		});
	}

	/**
	 * Shared by both uploads; starting a second upload replaces the reference to the first dialog.
	 */
	protected ProgressDialog m_UploadDialog = null;
	protected RecorderManager m_Record = null;

	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();
	/**
	 * Row multiplier for the popup height in initPopupWindow.
	 */
	private int NUM_OF_VISIBLE_LIST_ROWS = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Moon", "------- onActivity result ------" + resultCode + " , "
				+ requestCode + "  , " + (data == null));
		// Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_IMAGE_MENU:
				if (data != null && data.getExtras() != null) {
					int selection = data.getExtras().getInt("selection", -1);
					// Menu choice 201 starts the camera writing to a new file from
					// ImageUtil.getImagePath; 202 opens the gallery picker.
					if (selection == 201) {
						m_UploadPath = ImageUtil.getImagePath(this);
						if (!TextUtils.isEmpty(m_UploadPath)) {
							ImageUtil.startCaptureImage(this,
									Uri.fromFile(new File(m_UploadPath)));
						}
					} else if (selection == 202) {
						// imageSelect
						ImageUtil.startPickImage(this);
					}
				}
				break;
			// The camera wrote to m_UploadPath, so that file is uploaded; the returned intent is
			// not read.
			case Constants.CODE_CAPTURE_IMAGE:
				// upload photos
				imageUpload(m_UploadPath);
				break;
			// A picked image arrives as a content Uri; its MediaStore DATA column gives the file
			// path imageUpload needs.
			case Constants.CODE_PICK_IMAGE:
				if (data != null) {
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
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
		registerReceiver(m_Receiver, new IntentFilter(
				"com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE"));
		// Runs on every resume to pick up messages that arrived while the receiver was
		// unregistered. The receiver passes false, so later loads append only incoming messages not
		// stored yet.
		removeMessage(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registration in onResume; notices that arrive while paused stay in
		// SocketClient.socketMessages until the next resume.
		unregisterReceiver(m_Receiver);
	}

	/**
	 * Redraws the rows when playback ends so audio rows are rebound after play.
	 */
	protected onPlayEndListener m_PlayEndListener = new onPlayEndListener() {

		@Override
		public void onPlayEnd() {
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds the three-item menu once; SimpleAdapter maps each map's "share_key" text into
	 * tv_list_item. Positions 0 to 2 open DoctorHomeActivity, ConsultScheduleActivity and
	 * StartOrderActivity with friendId as doctorid, the last also with myId as userid.
	 */
	private void initPopupWindow() {
		moreList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("share_key", "他的主页");
		moreList.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("share_key", "门诊时间");
		moreList.add(map1);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("share_key", "发起预约");
		moreList.add(map2);
		View layout = View.inflate(this,
				R.layout.task_detail_popupwindow, null);
		lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
		myPopWindow = new PopupWindow(layout);
		myPopWindow.setFocusable(true);
		SimpleAdapter simpleAdapter = new SimpleAdapter(ChatActivity.this,
				moreList, R.layout.list_item_popupwindow,
				new String[] { "share_key" },
				new int[] { R.id.tv_list_item });
		lvPopupList.setAdapter(simpleAdapter);
		lvPopupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Bundle bunlde = new Bundle();
				switch (position) {
				case 0:// 他的主页
					Intent intent0 = new Intent(ChatActivity.this,
							DoctorHomeActivity.class);
					bunlde.putInt("doctorid", friendId);
					intent0.putExtras(bunlde);
					startActivity(intent0);
					myPopWindow.dismiss();
					break;
				case 1:// 门诊时间
					Intent intent1 = new Intent(ChatActivity.this,
							ConsultScheduleActivity.class);
					bunlde.putInt("doctorid", friendId);
					intent1.putExtras(bunlde);
					startActivity(intent1);
					myPopWindow.dismiss();
					break;
				case 2:// 发起预约
					Intent intent2 = new Intent(ChatActivity.this,
							StartOrderActivity.class);
					bunlde.putInt("userid", myId);
					bunlde.putInt("doctorid", friendId);
					intent2.putExtras(bunlde);
					startActivity(intent2);
					myPopWindow.dismiss();
					break;
				}
			}
		});
		// measure(0, 0) passes unspecified specs, giving the list's natural size; the height is
		// that plus 10 px, times NUM_OF_VISIBLE_LIST_ROWS, e.g. 40 px measured gives (40 + 10) * 3
		// = 150 px.
		lvPopupList.measure(0, 0);
		myPopWindow.setWidth(lvPopupList.getMeasuredWidth());
		myPopWindow.setHeight((lvPopupList.getMeasuredHeight() + 10)
				* NUM_OF_VISIBLE_LIST_ROWS);
		// The background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it.
		myPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_window_bg));
		myPopWindow.setOutsideTouchable(true);
	}

	/**
	 * A second tap on extend_btn closes the open menu.
	 */
	private void showWindow() {
		if (myPopWindow.isShowing()) {
			myPopWindow.dismiss();
		} else {
			myPopWindow.showAsDropDown(extend_btn);
		}
	}

	/**
	 * Copies friend into a type-1 MainBean conversation entry, the kind send matches by userId1 in
	 * the cached list; minmsgid is kept as its string form.
	 */
	MainBean returnBean(FriendInfo friendInfo) {
		MainBean bean = new MainBean();
		bean.type = 1;
		bean.name1 = friendInfo.getRealName();
		bean.topMessage = friendInfo.getTopMessage();
		bean.icon1 = friendInfo.getIcon();
		bean.msgCount = friendInfo.getMsgCount();
		bean.time = friendInfo.getTime();
		bean.userId1 = friendInfo.getUserid();
		bean.minmsgid = String.valueOf(friendInfo.getMinmsgid());
		bean.originTime = friendInfo.getOriginTime();
		bean.notename = friendInfo.getNotename();
		bean.describe = friendInfo.getDescribe();
		bean.usertype1 = friendInfo.usertype;
		return bean;
	}
}
