/*
 * Runs the home screen: a profile header, shortcut buttons and a list of recent chats with people
 * and groups. refreshUI clears list and sends four requests. Each reply passes through
 * refreshList, which takes the last message text and time from the local chat log providers,
 * replaces the entries of its kind, sorts, rebuilds the search cache and matches pending socket
 * messages to entries. Each match calls refreshMsg, which stores the fetched messages and has
 * getListMsg merge one MainBean into the per-user cache under NEAR. The ListView shows that cache
 * through nearlyAdapter, refilled by getListMsg and showNearList, and list, listMainBean, NEAR and
 * paused are shared by these steps.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.cathe.StaticCache;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.data.provider.ChatLogContentObserver;
import com.evnovio.fpatient.data.provider.ChatLogProvider;
import com.evnovio.fpatient.data.provider.GroupChatLogProvider;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.model.GroupMsg;
import com.evnovio.fpatient.model.MainBean;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.Resp;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.model.vo.ChatLog;
import com.evnovio.fpatient.model.vo.ChatMessage;
import com.evnovio.fpatient.model.vo.SearchListItem;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.tools.CacheData;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.groupchat.GroupChatActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.MyInfoActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowNurseActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowOrgActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowProjectActivity;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.me.activity.MyNotificationActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.DateUtil;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    /**
     * In-memory entries for people and groups, emptied by refreshUI and filled one kind at a time
     * by refreshList; groups carry usertype -3 and their group id in userid.
     */
    private List<FriendInfo> list;

    private UserInfo userInfo;

    /**
     * Own user id, sent in every request; it stays 0 in experience mode, where no user info
     * exists.
     */
    private int myId;

    private LayoutInflater mInflater;

    private NetworkImageView headImage;
    private TextView realname;
    private TextView usersex;
    private TextView online;
    private MyBaseAdapter adapter;
    private ListView messageList;

    private ImageView mHeaderLeft;
    private View mHeaderLeftProgress;
    private ImageView home_warn;
    private View exp_mode;

    private View homeHospital;
    private View homePlan;
    private View homeNurse;

    private Intent intent;

    /**
     * False only in experience mode: then onStart skips refreshUI and tapping the head image shows
     * a toast instead of opening MyInfoActivity.
     */
    private boolean loginOrNot = true;
    private ContentResolver resolver;
    private MainSocketReceiver receiver;
    private ChatLogContentObserver observer;
    private Timer timer;

    /**
     * Indexed by UserInfo.getGender(), so that value must be 0 (女) or 1 (男); any other value
     * throws an index error in setUserInfo.
     */
    private String[] gender = {"女", "男"};
    /**
     * Backs the ListView; it receives lists of MainBean built from the NEAR cache, not the
     * FriendInfo list.
     */
    private NearlyAdapter nearlyAdapter;

    @Override
    public void onStart() {
        super.onStart();
    	// Runs on every start, so each return to the screen clears list and asks for all four
    	// kinds again; in experience mode there is no user id to ask with.
    	if (loginOrNot) {
    		refreshUI(false,false);
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mInflater = LayoutInflater.from(getActivity());
        userInfo = FPatientApplication.getUserInfo();
        if (null != userInfo) {
            // The recent-chat cache key is per user, e.g. user 42 reads and writes "near42";
            // without user info the key keeps its initial value.
            NEAR = "near" + userInfo.getUserId();
        }
        exp_mode = view.findViewById(R.id.exp_mode);
        if (null != userInfo) { // login normally
            myId = userInfo.getUserId();
        } else { // experience mode
            // Experience mode: the overlay view is shown, and tapping it leads back to the login
            // screen.
            loginOrNot = false;
            exp_mode.setVisibility(View.VISIBLE);
            exp_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login flag is cleared and the socket torn down before LoginActivity
                    // starts in a cleared task, so Back cannot return to this screen.
                    ConfigUtils.put("login", false);
                    SocketClient.destroy(true);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        resolver = getActivity().getContentResolver();
        // The observer is given this fragment's handler, which acts only on messages with what ==
        // 100. It is unregistered in onDestroyView.
        observer = new ChatLogContentObserver(handler);
        // With notifyForDescendants true, changes to URIs below CONTENT_URI reach the observer
        // too.
        resolver.registerContentObserver(ChatLogProvider.CONTENT_URI, true, observer);

        // Created before initViews, because MyBaseAdapter keeps this same list object by
        // reference; replacing list later would detach it from the adapter.
        list = new ArrayList<>();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mHeaderLeft = (ImageView) view.findViewById(R.id.refresh_selector);
        mHeaderLeftProgress = view.findViewById(R.id.refresh_progress);
        headImage = (NetworkImageView) view.findViewById(R.id.head_image);
        headImage.setDefaultImageResId(R.drawable.user_pic);
        realname = (TextView) view.findViewById(R.id.realname);
        home_warn = (ImageView) view.findViewById(R.id.home_warn);

        usersex = (TextView) view.findViewById(R.id.usersex);

        online = (TextView) view.findViewById(R.id.online);

        homeHospital = view.findViewById(R.id.home_hospital);
        homePlan = view.findViewById(R.id.home_plan);
        homeNurse = view.findViewById(R.id.home_nurse);
        messageList = (ListView) view.findViewById(R.id.messageList);
        
        // adapter sees refreshList's changes through the shared list once notifyDataSetChanged
        // runs, while the ListView itself is bound to nearlyAdapter.
        adapter = new MyBaseAdapter(list);
        nearlyAdapter = new NearlyAdapter(getActivity());
        messageList.setAdapter(nearlyAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the cached bean list, which getListMsg and showNearList hand to
                // nearlyAdapter in cache order, so a tapped row needs the cache to be present.
                List<MainBean> list = (List<MainBean>) CacheData.readObject(NEAR);
            	MainBean mainBean = list.get(position);
            	// Type 1 is a person bean, built by returnBean(info, 1); any other type opens the
            	// group chat.
            	if (mainBean.type == 1){
            		Intent intent = new Intent(getActivity(), ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("friend", friendInfo(mainBean));
                    bundle.putInt("usertype", mainBean.usertype1);
                    bundle.putLong("times", System.currentTimeMillis());
                    // With no unread messages ChatActivity gets lastmsgid 0; otherwise the bean's
                    // minmsgid string is parsed, e.g. "57" gives 57.
                    if (mainBean.msgCount == 0) {
                        bundle.putInt("lastmsgid", 0);
                    } else {
                        bundle.putInt("lastmsgid", Integer.valueOf(mainBean.minmsgid));
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
            	}else {
            		Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                    Bundle data = new Bundle();
                    // groupListRet copies the group fields; for beans from returnBean, groupid
                    // holds the group's id.
                    GroupListRet groupInfo = groupListRet(list.get(position));
                    data.putSerializable("groupInfo", groupInfo);
                    intent.putExtras(data);
                    startActivity(intent);
				}
            	// Opening a chat zeroes that entry's unread count in the cache; the shown row
            	// changes on the next rebuild from the cache, such as in showNearList on resume.
            	if (list != null && list.size() > 0) {
            		list.get(position).msgCount = 0;
            		CacheData.saveObject(list, NEAR);
                    
                }
            }
        });

        mHeaderLeft.setOnClickListener(this);
        homeHospital.setOnClickListener(this);
        homePlan.setOnClickListener(this);
        homeNurse.setOnClickListener(this);
        headImage.setOnClickListener(this);
        home_warn.setOnClickListener(this);
        online.setOnClickListener(this);
    }

    /** 设置用户信息 */
    private void setUserInfo() {
        // Needs a non-null userInfo, which refreshUI checks before calling. A null icon URL leaves
        // the default picture in place.
        headImage.setDefaultImageResId(R.drawable.user_pic);
        if (null != userInfo.getIcon()) {
            headImage.setErrorImageResId(R.drawable.list_user_pic);
            headImage.setImageUrl(userInfo.getIcon(), HttpManager.imageLoader);
        } else {
            Log.d(TAG, "headImage is null");
        }

        realname.setText(userInfo.getRealName());

        // getGender() 1 shows 男, 0 shows 女.
        usersex.setText(gender[userInfo.getGender()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.refresh_selector: // 刷新
            // Shows the progress view; refreshUI hides it again before it returns.
            refreshUI(true,false);

            break;
        case R.id.home_warn:
            intent = new Intent(getActivity(), MyNotificationActivity.class);
            startActivity(intent);

            break;
        case R.id.head_image: // go to userinfo
            if (loginOrNot) {
                intent = new Intent(getActivity(), MyInfoActivity.class);
                startActivity(intent);
            }else{
                ToastUtils.showToast(R.string.not_login);
            }
            break;
        case R.id.home_hospital: // go to showOrgActivity
            intent = new Intent(getActivity(), ShowOrgActivity.class);
            startActivity(intent);
            break;
        case R.id.home_plan: // go to showProjectActivity
            intent = new Intent(getActivity(), ShowProjectActivity.class);
            startActivity(intent);
            break;
        case R.id.home_nurse: // go to showNurseActivity
            intent = new Intent(getActivity(), ShowNurseActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Reads every stored message of one group, oldest first by msgid, so callers take the last
     * element as the newest. A null cursor yields an empty list, and the cursor is closed once the
     * rows are read.
     */
    private List<ChatMessage> getGroupMessageListFromLocal(int groupId) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor c = getActivity().getContentResolver()
                .query(GroupChatLogProvider.CONTENT_URI, null, "groupid = ?", new String[]{String.valueOf(groupId)}, "msgid asc");
        while (c != null && c.moveToNext()) {
            ChatMessage msg = new ChatMessage();

            msg.setDate(c.getString(c.getColumnIndex("date")));
            msg.setIcon(c.getString(c.getColumnIndex("icon")));
            // iscommsg 1 means another user sent the message, as refreshMsg stores it.
            msg.setMsgType(c.getInt(c.getColumnIndex("iscommsg")) == 1);
            msg.setName(c.getString(c.getColumnIndex("name")));
            msg.setText(c.getString(c.getColumnIndex("text")));
            msg.setType(c.getString(c.getColumnIndex("msgtype")));
            msg.setUserId(c.getInt(c.getColumnIndex("userid")));

            list.add(msg);
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Same as the group reader but for one person's chat, leaving out rows flagged deleted and not
     * filling the user id.
     */
    private List<ChatMessage> getMessageListFromLocal(int friendId) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor c = getActivity().getContentResolver()
                .query(ChatLogProvider.CONTENT_URI, null, "userid = ? and isdelete = ?",
                        new String[]{String.valueOf(friendId), String.valueOf(0)}, "msgid asc");
        while (c != null && c.moveToNext()) {
            ChatMessage msg = new ChatMessage();

            msg.setDate(c.getString(c.getColumnIndex("date")));
            msg.setIcon(c.getString(c.getColumnIndex("icon")));
            msg.setMsgType(c.getInt(c.getColumnIndex("iscommsg")) == 1);
            msg.setName(c.getString(c.getColumnIndex("name")));
            msg.setText(c.getString(c.getColumnIndex("text")));
            msg.setType(c.getString(c.getColumnIndex("msgtype")));

            list.add(msg);
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Called once per network response (three friend types and the groups). Each call replaces in
     * list the entries of its own kind, so replies of refreshes that overlap never list one twice.
     */
    private void refreshList(List<FriendInfo> friendList) {
        if (null == getActivity()) { // the screen was left before the reply came
            return;
        }
        Log.d("Moon", "add size:"+friendList.size());
        for (FriendInfo friend : friendList) {
            // usertype -3 : 群
            if (-3 == friend.usertype) {
                // get chat message list from local database
                List<ChatMessage> msgList = getGroupMessageListFromLocal(friend.getUserid());
                // update local data, show top message & time interval
                if (msgList != null && msgList.size() > 0) {
                    // Newest stored message. Its date is a millisecond string, since refreshMsg
                    // appends "000" to seconds, e.g. "1234000" gives originTime 1234 and a label
                    // for the time since 1234000 ms.
                    ChatMessage msg = msgList.get(msgList.size()-1);
                    friend.setOriginTime(Long.parseLong(msg.getDate()) / 1000);
                    friend.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - Long.parseLong(msg.getDate())));
                    friend.setTopMessage(msg.getText());
                    friend.setTopMessageType(msg.getType());
                } else {
                    // set text to null
                    friend.setTime("");
                    friend.setTopMessage("");
                }
            } else {
                // get chat message list from local database
                List<ChatMessage> msgList = getMessageListFromLocal(friend.getUserid());
                // update local data, show top message & time interval
                if (msgList != null && msgList.size() > 0) {
                    // Same steps as for groups, reading this person's chat log.
                    ChatMessage msg = msgList.get(msgList.size()-1);
                    friend.setOriginTime(Long.parseLong(msg.getDate()) / 1000);
                    friend.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - Long.parseLong(msg.getDate())));
                    friend.setTopMessage(msg.getText());
                    friend.setTopMessageType(msg.getType());
                } else {
                    // set text to null
                    friend.setTime("");
                    friend.setTopMessage("");
                }
            }
        }

        // Sorted by minmsgid ascending after each reply, so entries from earlier responses move
        // to their places too.
        list.removeIf(friend -> friend.usertype == friendList.get(0).usertype);
        list.addAll(friendList);

        if (list.size() > 0) {
            Collections.sort(list, new Comparator<FriendInfo>() {
                @Override
                public int compare(FriendInfo lhs, FriendInfo rhs) {
                    // Ids are subtracted, e.g. 12 and 30 give -18, so the smaller minmsgid sorts
                    // first.
                    return lhs.getMinmsgid() - rhs.getMinmsgid();
                }
            });

            adapter.notifyDataSetChanged();

            // The search cache is rebuilt only when list has entries; otherwise it keeps its
            // previous content.
            saveSearchList();
        }
        // Next each pending socket message is matched against list. listMainBean is cleared first,
        // so only the beans from this pass are merged.
        boolean isreturn = false;
        listMainBean.clear();
        for (int i = 0; i < SocketClient.socketMessages.size(); i++) {
            SocketMessage msg = SocketClient.socketMessages.get(i);

            // A null message ends the whole method: later messages are not matched and getListMsg
            // is not called, even for earlier matches.
            if (null == msg) {
                return;
            }

            for (int j = 0; j < list.size(); j++) {
                FriendInfo info = list.get(j);
                // Person entries match on the message's user id. A message without one, or a group
                // entry, falls to the other branch, which matches only usertype -3 entries on
                // groupid.
                if (-3 != info.usertype && null != msg.getUserId()) {
                    if (info.getUserid() == Integer.valueOf(msg.getUserId())) { // 匹配
                        // Starts an asynchronous fetch from the message's minmsgid; its reply
                        // stores the messages and merges its own bean later.
                        refreshMsg(info.getUserid(), info.usertype, Integer.parseInt(msg.getMinmsgid()), info);
                        info.setTopMessage(msg.getData().getContent()); // top message
                        info.setMsgCount(0); // refreshMsg counts the messages it stores

                        info.setMinmsgid(Integer.valueOf(msg.getMinmsgid()));
                        // createtime is in seconds and becomes milliseconds here, e.g. 1234 gives
                        // 1234000.
                        info.setOriginTime(Long.parseLong(msg.getData().getCreatetime()) * 1000);
                        info.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                        // The bean is built now with msgCount 0, so getListMsg keeps an existing
                        // cached entry and adds only a missing one.
                        MainBean bean = returnBean(info, 1);
                        listMainBean.add(bean);
                        isreturn = true;
                        // Only the first matching entry is used for each message.
                        break;
                    }
                } else {
                    if (-3 == info.usertype && msg.getGroupid() == info.getUserid()) {
                        refreshMsg(msg.getGroupid(), Integer.parseInt(msg.getMinmsgid()), info);
                        info.setTopMessage(msg.getData().getContent()); // top message
                        info.setMsgCount(0); // refreshMsg counts the messages it stores

                        info.setMinmsgid(Integer.valueOf(msg.getMinmsgid()));
                        info.setOriginTime(Long.parseLong(msg.getData().getCreatetime()) * 1000);
                        info.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                        MainBean bean = returnBean(info, 2);
                        listMainBean.add(bean);
                        isreturn = true;
                        break;
                    }
                }
            }
        }
        // getListMsg runs only when at least one message matched.
        if (isreturn) {
        	getListMsg();
		}
    }

    private void saveSearchList() {
        // Cleared and refilled from list in list order on each call, so it follows the last sorted
        // list.
        StaticCache.searchList.clear();
        for (FriendInfo info : list) {
            SearchListItem item = new SearchListItem();
            item.setIcon(info.getIcon());
            item.setUserId(info.getUserid());
            item.setUsertype(info.usertype);
            // Display name: the note with the real name in brackets, e.g. note "Mum" and name "Li"
            // give "Mum(Li)". A blank note gives just "Li", and a null real name leaves the string
            // empty.
            String nameString = "";
            if (null != info.getRealName()) {
                if (null != info.getNotename() && info.getNotename().trim().length() > 0) {
                    nameString = info.getNotename() + "(" + info.getRealName() + ")";
                } else {
                    nameString = info.getRealName();
                }
            }
            if (null != info.getNotename() && info.getNotename().trim().length() > 0) {
                item.setNotename(info.getNotename());
            }
            item.setName(nameString);
            StaticCache.searchList.add(item);
        }
    }

    private void loadGroupInfo() {
        // Asks for the user's chat groups, with the same userid and sortype 0 as the friend
        // requests plus the user's own usertype.
        String method = "get.chat.group";
        Map<String, Object> params = new HashMap<>();
        params.put("userid", myId);
        params.put("usertype", userInfo.getUsertype());
        params.put("sortype", 0);

        HttpManager.getInstance(getActivity()).request(method, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyResponse<GroupListRet> resp2 = GsonUtils.toResponse(response, GroupListRet.class);
                        List<GroupListRet> groupList = resp2.getData();
                        // A reply is used only if it has entries and its first element reports a
                        // total above 0; otherwise this refresh adds no groups to list.
                        if (null != groupList && groupList.size() > 0 && groupList.get(0).getTotal() > 0) {
                            List<FriendInfo> info = new ArrayList<>();
                            for (int i = 0; i < groupList.size(); i++) {
                                FriendInfo group = new FriendInfo();
                                // Each group becomes a FriendInfo with usertype -3 and its group
                                // id as userid, so refreshList and the socket matching treat it as
                                // a group.
                                group.setUserid(groupList.get(i).getGroupid());
                                group.usertype = -3;
                                group.setRealName(groupList.get(i).getName());
                                group.setIcon(groupList.get(i).getIcon());
                                info.add(group);
                            }
                            refreshList(info);
                        }
                    }
                }, new Response.ErrorListener() {
					
					// Failures are ignored, so groups stay out of list until a later refresh
					// succeeds.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
    }

    /**
     * Fetches the friends of one usertype; refreshUI calls it for 0, 1 and 2.
     */
    private void refreshUserInfo(final int userType) {
        String method = "get.member.friend";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("userid", myId);
        paramsMap.put("sortype", 0);
        paramsMap.put("usertype", userType);
        HttpManager.getInstance(getActivity()).request(method, paramsMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyResponse<FriendInfo> resp = GsonUtils.toResponse(response, FriendInfo.class);

                        FriendInfo ret = resp.getTopData();
                        // A reply is used only when its top record has a real name. Every friend
                        // is then tagged with the requested type, which the removeIf in
                        // refreshList and the person branch depend on.
                        if (null != ret && null != ret.getRealName()) {
                            List<FriendInfo> friendList = resp.getData();
                            for (int i = 0; i < friendList.size(); i++) {
                                friendList.get(i).usertype = userType;
                            }
                            refreshList(friendList);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.showToast(error.getMessage());
                        Log.e(TAG, String.valueOf(error.getMessage()));
                    }
                });
    }

    /**
     * Clears list and sends four asynchronous requests, whose responses each replace their kind via
     * refreshList in any order. The progress view is hidden at the end of this method, as soon as
     * the requests are sent, not when they finish. isDelete only suppresses showing it.
     */
    private void refreshUI(boolean isRedraw,boolean isDelete) {
        // Emptying list first lets each reply simply add its own kind. Until the replies come,
        // list stays empty.
        list.clear();
        if (isRedraw && !isDelete) {
            mHeaderLeftProgress.setVisibility(View.VISIBLE);
            mHeaderLeft.setVisibility(View.GONE);
        }
        // userInfo is read again from the application on each refresh, so profile changes appear;
        // the header is set only when a user exists.
        if (null != userInfo) {
            userInfo = null;
        }
        userInfo = FPatientApplication.getUserInfo();
        if (null != userInfo) {
            setUserInfo();
        }

        // The four requests finish in any order; refreshList sorts after each reply.
        refreshUserInfo(0);
        refreshUserInfo(1);
        refreshUserInfo(2);
        loadGroupInfo();

        mHeaderLeftProgress.setVisibility(View.GONE);
        mHeaderLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the new-message broadcast while registered and refreshes through reciveMessage. It
     * is registered in onAttach and onResume and unregistered in onPause.
     */
    private class MainSocketReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE".equals(intent.getAction())) {
                Log.d(TAG, "RECIVED!!!");
                reciveMessage();
            } else {
                Log.e("MainSocketReceiver", "socketMessages is null");
            }
        }
    }


    /**
     * Fetches a group's notes for a socket message and stores each one in the group chat log. When
     * at least one insert returns a URI, it merges one group bean into the cache.
     */
    private void refreshMsg(final int groupId, int lastmsgid, final FriendInfo info) {
        String method = "get.chat.note";
        Map<String, Object> params = new HashMap<>();
        params.put("groupid", groupId);
        params.put("userid", myId);
        params.put("usertype", 0);
        // One below the message's minmsgid, e.g. 57 is sent as 56.
        params.put("lastmsgid", lastmsgid - 1);

        HttpManager.getInstance(getActivity()).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (null == getActivity()) { // the screen was left before the reply came
                    return;
                }
                MyResponse<GroupMsg> resp = GsonUtils.toResponse(response, GroupMsg.class);

                List<GroupMsg> msgList = resp.getData();
                boolean needRefresh = false;
                if (null != msgList && msgList.size() > 0) {
                    info.setMsgCount(0); // counts what this reply stores; getListMsg adds the row's count
                    for (GroupMsg msg : msgList) {
                        boolean isCom;
                        // isCom marks messages from other users; the sender id arrives as a string
                        // and is parsed.
                        if (Integer.parseInt(msg.getUserid()) == myId) {
                            isCom = false;
                        } else {
                            isCom = true;
                        }
                        ContentValues values = new ContentValues();
                        values.put("msgid", Integer.valueOf(msg.getId()));
                        values.put("name", info.getRealName());
                        values.put("icon", info.getIcon());
                        values.put("isdelete", 0);
                        // Seconds with "000" appended give a millisecond string, e.g. ctime 1234
                        // gives "1234000", which refreshList later parses.
                        values.put("date", msg.getCtime() + "000");
                        values.put("iscommsg", isCom ? 1 : 0);
                        // groupid holds the group's id, which loadGroupInfo put in userid, while
                        // the userid column holds the sender.
                        values.put("groupid", info.getUserid());
                        values.put("msgtype", msg.getMsgtype());
                        values.put("text", msg.getContent());
                        values.put("userid", msg.getUserid());

                        Uri result = getActivity().getContentResolver().insert(GroupChatLogProvider.CONTENT_URI, values);
                        // Only inserts that return a URI count as unread and move the top message,
                        // so the last such insert sets it.
                        if (null != result) {
                            info.setMsgCount(info.getMsgCount() + 1);
                            info.setTopMessage(msg.getContent());
                            // originTime in milliseconds, as returnBean's MainBean takes it.
                            info.setOriginTime(msg.getCtime() * 1000);
                            info.setTopMessageType(msg.getMsgtype());
                            info.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - 1000L * msg.getCtime()));
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        // listMainBean is left holding just this bean, so getListMsg merges only
                        // it.
                        listMainBean.clear();
                        listMainBean.add(returnBean(info, 2));
                        getListMsg();
                    }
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
     * Same flow for a person's chat log, stored in ChatLogProvider under the friend's user id.
     */
    private void refreshMsg(int userId, final int userType, int lastmsgid, final FriendInfo info) {
        String method = "get.member.chatlog";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("memberid", myId);
        paramsMap.put("userid", userId);
        // As for groups, one below the message's minmsgid.
        paramsMap.put("lastmsgid", lastmsgid - 1);
        paramsMap.put("usertype", userType);
        HttpManager.getInstance(getActivity()).request(method, paramsMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (null == getActivity()) { // the screen was left before the reply came
                    return;
                }
                Resp resp = Resp.fromJson(response);
                // resp.data is parsed as a list of ChatLog; a null or empty list stores nothing
                // and merges nothing.
                List<ChatLog> chatRecords = new Gson().fromJson(resp.data, new TypeToken<List<ChatLog>>() {
                }.getType());
                if (null != chatRecords && chatRecords.size() > 0) {
                    boolean needRefresh = false;
                    info.setMsgCount(0); // counts what this reply stores; getListMsg adds the row's count
                    // Sorted by id ascending, so the last successful insert, which sets the top
                    // message, is the newest one.
                    Collections.sort(chatRecords, new Comparator<ChatLog>() {
                        @Override
                        public int compare(ChatLog lhs, ChatLog rhs) {
                            return lhs.getId() - rhs.getId();
                        }
                    });
                    for (ChatLog chatLog : chatRecords) {
                        boolean isCom;
                        if (chatLog.getFromId() == myId) {
                            isCom = false;
                        } else {
                            isCom = true;
                        }
                        ContentValues values = new ContentValues();
                        values.put("date", chatLog.getCreatetime() + "000");
                        values.put("icon", info.getIcon());
                        // True when someone other than this user sent the message.
                        values.put("iscommsg", isCom);
                        values.put("isdelete", 0);
                        values.put("msgid", chatLog.getId());
                        values.put("name", info.getUserName());
                        values.put("text", chatLog.getContent());
                        // Rows are keyed by the friend's id whoever sent them, so
                        // getMessageListFromLocal finds both directions of the chat.
                        values.put("userid", info.getUserid());
                        values.put("msgtype", chatLog.getMsgtype());

                        Uri result = getActivity().getContentResolver().insert(ChatLogProvider.CONTENT_URI, values);
                        if (null != result) {
                            info.setMsgCount(info.getMsgCount() + 1);

                            info.setTopMessage(chatLog.getContent());
                            info.setOriginTime(chatLog.getCreatetime() * 1000);
                            info.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - 1000L * chatLog.getCreatetime()));
                            info.setTopMessageType(chatLog.getMsgtype());
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        listMainBean.clear();
                        listMainBean.add(returnBean(info, 1));
                        getListMsg();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "=====> error: " + error.getMessage(), error);
            }

        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered against the activity when attached; onPause unregisters it and onResume
        // registers it again.
        receiver = new MainSocketReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE");
        activity.registerReceiver(receiver, filter);
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        // Stops the handler from rebuilding the list through showNearList until onResume.
        paused  = true;
        // The receiver and the timer stop while paused; onResume registers and starts them again.
        getActivity().unregisterReceiver(receiver);
        timer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
    	paused = false;
        getActivity().registerReceiver(receiver, new IntentFilter("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE"));
        super.onResume();
        // Unread counts in list are set to zero on resume; cached bean counts are not changed
        // here.
        for (FriendInfo info : list) {
            info.setMsgCount(0);
        }
        // Pending socket messages trigger a full refresh.
        reciveMessage();
        adapter.notifyDataSetChanged();
        // A daemon timer, cancelled in onPause, refreshes the time labels every 60 s after a 60 s
        // delay. The task runs off the main thread, so it posts the relabelling to the main thread,
        // where the list is changed, and that posts what == 100 for the handler to redraw.
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (FriendInfo info : list) {
                            // Only entries with a positive originTime and a top message get a new
                            // label, with originTime read as seconds, e.g. 1234 gives 1234000 ms.
                            // Each such entry sends its own message, so n entries cause n redraws.
                            if (info.getOriginTime() > 0 && null != info.getTopMessage() && info.getTopMessage().length() > 0) {
                                info.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - info.getOriginTime() * 1000));
                                Message msg = Message.obtain();
                                msg.what = Constants.CHAT_LOG_DATA_CHANGED;
                                handler.sendMessage(msg);

                            }
                        }
                    }
                });
            }
        };
        timer.schedule(task, 60000, 60000);
        showNearList();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so each created view registers the observer
        // once.
        resolver.unregisterContentObserver(observer);
        super.onDestroyView();
    }

    /**
     * Rebuilds the shown list from the cache, on every resume and on what == 100 while resumed. Labels are
     * recomputed from originTime in milliseconds, a zero interval is shown as "刚刚", and entries
     * with a null time keep it.
     */
    private void showNearList() {
        // This local listMainBean hides the field, which is not changed here. A missing cache
        // leaves the adapter as it was.
        List<MainBean> listInfos = (List<MainBean>) CacheData.readObject(NEAR);
        List<MainBean> listMainBean = new ArrayList<MainBean>();
        if (listInfos != null) {
        
            for (MainBean mainBean : listInfos) {
            	if (mainBean.time != null) {
            		// originTime is in milliseconds, e.g. a current time of 1300000 and originTime
            		// 1234000 give the label for 66000 ms.
            		mainBean.time = DateUtil
                            .formatTimeInterval(System
                                    .currentTimeMillis()
                                    - mainBean.originTime);
            		if (mainBean.time.equals("")) {
            			mainBean.time="刚刚";
					}
            		
				}
            	listMainBean.add(mainBean);
            	}
            nearlyAdapter.notifyData(listMainBean);
        }
        
    }

    /**
     * Refreshes everything only when the socket client holds pending messages, which refreshList
     * then matches to entries.
     */
    private void reciveMessage() {
        if (SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
            refreshUI(true,false);
        }
    }

    /**
     * Set in onPause, cleared in onResume, and read only by handler.
     */
    boolean paused = false;

    /**
     * Redraws the chat lists after the shown times are updated or the chat log changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // adapter is notified on every such message; the shown list is rebuilt from the cache
            // only while the fragment is resumed.
            if (msg.what == Constants.CHAT_LOG_DATA_CHANGED) {
            	adapter.notifyDataSetChanged();
            	if (!paused) { // a paused fragment, or one whose screen has closed, relabels in onResume
            		showNearList();
            	}
            }
        }
    };

    /**
     * Adapter over the FriendInfo list it shares by reference with the fragment; getItem returns
     * the position, not the entry.
     */
    private class MyBaseAdapter extends BaseAdapter {
        List<FriendInfo> list;

        public MyBaseAdapter(List<FriendInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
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
            FriendInfo info = list.get(position);
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated without a parent; recycled rows reuse the views held in the ViewHolder
                // tag.
                view = mInflater.inflate(R.layout.home_chat_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (NetworkImageView) view
                        .findViewById(R.id.home_chat_icon);
                viewHolder.name = (TextView) view.findViewById(R.id.home_chat_name);
                viewHolder.topMessage = (TextView) view
                        .findViewById(R.id.home_top_messgae);
                viewHolder.symptom = (TextView) view.findViewById(R.id.home_symptom);
                viewHolder.time = (TextView) view.findViewById(R.id.home_time);
                viewHolder.messageCount = (TextView) view
                        .findViewById(R.id.home_chat_count);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Default and error pictures are set on every bind, since a recycled row may still
            // hold another entry's image.
            viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic);
            viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);
            viewHolder.icon.setImageUrl(info.getIcon(), HttpManager.imageLoader);

            // The badge shows only a positive unread count.
            if (info.getMsgCount() > 0) {
                viewHolder.messageCount.setText(String.valueOf(info.getMsgCount()));
                viewHolder.messageCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.messageCount.setVisibility(View.GONE);
            }

            String nameString = "";
            if (null != info.getRealName()) {
                if (null != info.getNotename() && info.getNotename().trim().length() > 0) {
                    nameString = info.getNotename() + "(" + info.getRealName() + ")";
                } else {
                    nameString = info.getRealName();
                }
            }
            // Text from the first '(' to the end is grayed, e.g. "Mum(Li)" grays "(Li)", from
            // index 3 to 7.
            int index = nameString.indexOf('(');
            if (-1 != index) {
                SpannableString spannable = new SpannableString(nameString);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.gray));
                spannable.setSpan(span, index, nameString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.name.setText(spannable);
            } else {
                viewHolder.name.setText(nameString);
            }

            if (null != info.getTopMessage() && info.getTopMessage().trim().length() > 0) {
                // Image and audio messages show a placeholder instead of their text. A blank top
                // message hides the line but keeps its space.
                if ("image".equals(info.getTopMessageType())) {
                    viewHolder.topMessage.setText("[图片]");
                } else if ("audio".equals(info.getTopMessageType())) {
                    viewHolder.topMessage.setText("[语音]");
                } else {
                    viewHolder.topMessage.setText(info.getTopMessage());
                }
                viewHolder.topMessage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMessage.setVisibility(View.INVISIBLE);
            }

            // A null or empty time hides the label but keeps its space.
            if (null != info.getTime() && info.getTime().length() > 0) {
                viewHolder.time.setText(info.getTime());
                viewHolder.time.setVisibility(View.VISIBLE);
            } else {
                viewHolder.time.setVisibility(View.INVISIBLE);
            }

            if (null != info.getDescribe() && info.getDescribe().length() > 0) {
                viewHolder.symptom.setText(getString(R.string.symptom, info.getDescribe()));
            }

            return view;
        }

        class ViewHolder {
            public TextView symptom;
            public NetworkImageView icon;
            public TextView name, topMessage, time, messageCount;
        }
    }
    
    /**
     * Rebuilds the FriendInfo that ChatActivity receives from a bean's person fields; minmsgid is
     * parsed from the string that returnBean wrote with String.valueOf.
     */
    private FriendInfo friendInfo(MainBean bean){
    	FriendInfo info = new FriendInfo();
    	info.setUserid(bean.userId1);
    	info.setDescribe(bean.describe);
    	info.setIcon(bean.icon1);
    	info.setDescribe(bean.describe);
    	info.setMinmsgid(Integer.valueOf(bean.minmsgid));
    	info.setMsgCount(bean.msgCount);
    	info.setRealName(bean.name1);
    	info.setOriginTime(bean.originTime);
    	info.setNotename(bean.notename);
    	info.setTime(bean.time);
    	info.setTopMessage(bean.topMessage);
    	info.usertype = bean.usertype1;
    	
    	return info;
    }
    /**
     * Builds the GroupListRet that GroupChatActivity receives from a bean's group fields.
     * returnBean sets only groupid, name and icon among them, and the other fields are copied as
     * the bean holds them.
     */
    private GroupListRet groupListRet(MainBean bean){
    	GroupListRet groupListRet = new GroupListRet();
    	groupListRet.setGroupid(bean.groupid);
    	groupListRet.setUserid(bean.userid);
    	groupListRet.setUsertype(bean.usertype);
    	groupListRet.setName(bean.name);
    	groupListRet.setFlag(bean.flag);
    	groupListRet.setTaxis(bean.taxis);
    	groupListRet.setLng(bean.lng);
    	groupListRet.setLat(bean.lat);
    	groupListRet.setVisible(bean.visible);
    	groupListRet.setAllowdisturb(bean.allowdisturb);
    	groupListRet.setIcon(bean.icon);
    	return groupListRet;
    	
    	
    }

    /**
     * NEAR is the per-user cache key. listMainBean holds the beans matched in the last refreshList
     * pass, or the one refreshMsg built. isAdd marks whether the current bean replaced a cached one.
     */
    String NEAR = "";
    List<MainBean> listMainBean = new ArrayList<MainBean>();
    boolean isAdd = false;

    /**
     * Fills both the person fields (name1, userId1, …) and the group fields (groupid, name, icon) from
     * the same FriendInfo, so groupid equals the user id for persons too. type tells getListMsg
     * which id to match on, and it matches only entries of the same type.
     */
    MainBean returnBean(FriendInfo friendInfo,int type){
    	MainBean bean = new MainBean();
    	bean.type = type;
    	bean.name1 =  friendInfo.getRealName();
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
    	bean.groupid = friendInfo.getUserid();
    	bean.name = friendInfo.getRealName();
    	bean.icon = friendInfo.getIcon();
    	
    	return bean;
    }

    /**
     * Merges the beans from the last socket match (count 0) or from refreshMsg (the messages it
     * stored) into the cache. With no cache they are saved as they are. Otherwise a bean with stored
     * messages replaces its entry in place, adding the entry's unread count; a socket bean only adds
     * an entry that is missing, as its text may be older than what is shown. Entries with both ids
     * 0 are dropped, and the result saved and shown with fresh time labels.
     */
    public void getListMsg(){
    	// 判断怎么存储  1.读取缓存文件  
    	if (listMainBean != null && listMainBean.size() > 0) {
    		// The cache is read again on each call, so each merge starts from the last saved
    		// state.
    		List<MainBean> listInfos = (List<MainBean>) CacheData.readObject(NEAR);
    		if (listInfos == null) {
    			// First save: the beans are written as they are, without the zero-id filter, and
    			// every bean is then relabelled without the null-time check used below.
    			CacheData.saveObject(listMainBean, NEAR);
    			System.out.println("listMainBean" + listMainBean.size());
    			List<MainBean> listArrayMainBean1 = new ArrayList<MainBean>();
    			for (MainBean mainBean : listMainBean) {
    				mainBean.time = DateUtil.formatTimeInterval(System
                            .currentTimeMillis()
                            - mainBean.originTime);
    				if (mainBean.time.equals("")) {
    					mainBean.time = "刚刚";
    				}
    				
    				listArrayMainBean1.add(mainBean);
				}
    			nearlyAdapter.notifyData(listArrayMainBean1);
                return;
			}
    		 // 以集合来判断若存在，则更新
            for (MainBean newBean : listMainBean) {
                // Reset for each new bean and set when any cached entry matches it.
                isAdd = false;
                int i = 0;
                for (MainBean cachedBean : listInfos) {
                	if (newBean.type == 1) { // 个人消息
						// The inner loop continues after a match, so every cached entry of the
						// same type and id is replaced, not just the first.
						if (cachedBean.type == newBean.type && newBean.userId1 == cachedBean.userId1) {
							// Counts are added first, so the test below picks the new bean only if
							// it brought unread messages, e.g. cached 3 and new 2 give 5 > 3 and
							// the new bean wins, while a socket bean gives 0 + 3 = 3 and the
							// cached one stays. With several matches the sum keeps growing across
							// them.
							newBean.msgCount += cachedBean.msgCount;
							listInfos.set(i, newBean.msgCount > cachedBean.msgCount ? newBean : cachedBean);
							isAdd = true;
						}
					}else { // 群组集合
						// Groups match on groupid under the same rule.
						if (cachedBean.type == newBean.type && newBean.groupid == cachedBean.groupid) {
							newBean.msgCount += cachedBean.msgCount;
							listInfos.set(i, newBean.msgCount > cachedBean.msgCount ? newBean : cachedBean);
							isAdd = true;
						}
					}
                    
                	i ++;
                    
                }
                
                if (!isAdd) {
                	// Beans with no match are appended after all cached entries.
                	listInfos.add(newBean);
				}
			}
            
            System.out.println("listInfos" + listInfos.size());
            List<MainBean> array = new ArrayList<MainBean>();
            for (int i = 0; i < listInfos.size(); i++) {
            	// Entries with both ids 0 are removed, and i-- keeps the index on the element that
            	// moved into the gap.
            	if (listInfos.get(i).userId1 == 0 && listInfos.get(i).groupid == 0) {
					listInfos.remove(i);
					i--;
				}else {
					array.add(listInfos.get(i));
				}
			}
            
            // Only the filtered list is saved under the per-user key.
            CacheData.saveObject(array, NEAR);
            
            System.out.println("listInfos____" + array.size());
            List<MainBean> listArrayMainBean2 = new ArrayList<MainBean>();
            for (MainBean mainBean : array) {
				
            	// Beans with a null time stay without a label here, unlike in the first-save path.
            	if (mainBean.time != null) {
            		mainBean.time = DateUtil
                            .formatTimeInterval(System
                                    .currentTimeMillis()
                                    - mainBean.originTime);
            		if (mainBean.time.equals("")) {
						mainBean.time = "刚刚";
					}
            		
				}
            	listArrayMainBean2.add(mainBean);
            	
			}
            
            nearlyAdapter.notifyData(listArrayMainBean2);
            
    	}
    	
    }
        
    }
