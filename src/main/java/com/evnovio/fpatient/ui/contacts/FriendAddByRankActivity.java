/*
 * Lists users of type 2 ten per page, loads the next page when scrolling stops at the last row,
 * and sends a friend request when a row's add action fires. getData is the only loader: a
 * pageIndex below 2 restarts at page 1 with an emptied list, and each non-empty reply appends its
 * rows, pushes the whole list to the adapter and advances pageIndex. A successful add (state 1)
 * resets pageIndex to 1 and reloads, so the list is rebuilt from the first page. requestCount
 * makes only the newest request's reply count.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.SearchedFriend;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.DialogUtils;
import com.evnovio.fpatient.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendAddByRankActivity extends Activity {

    View header_left_icon;
    ListView doctorListView;
    FriendRankAdapter mAdapter;
    List<SearchedFriend> doctorList;
    /**
     * Next page to request. It is 0 until the first load, and getData treats that like 1.
     */
    int pageIndex;
    // Counts page requests; only the reply to the latest one is used.
    int requestCount;
    private UserInfo userInfo;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_left_icon:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_by_rank);
        initView();
        // initView must run first, because initData sets the adapter on the list view that
        // initView looks up, and getData fills that adapter.
        initData();
    }


    private void initData() {
        doctorList = new ArrayList<>();
        userInfo = FPatientApplication.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        mAdapter = new FriendRankAdapter(this);
        mAdapter.setListener(new FriendRankAdapter.OnAddListener() {
            @Override
            public void onAddFriend(SearchedFriend friend) {
                addFriend(friend);
            }
        });
        doctorListView.setAdapter(mAdapter);
        getData();
    }

    /**
     * When the reply has a top item, its message is shown in a dialog. With state 1 the list
     * reloads from page 1 so the added user's row is refreshed. Network errors are ignored.
     */
    protected void addFriend(SearchedFriend friend) {
        String method = "set.member.friend";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("userid", userInfo.getUserId());
        paramsMap.put("usertype", friend.getUsertype());
        paramsMap.put("friendid", friend.getUserid());
        HttpManager.getInstance(getApplicationContext()).request(method, paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
                RespRet ret = resp.getTopData();
                if (ret != null) {
                    DialogUtils.showMsg(FriendAddByRankActivity.this, true, ret.getMsg());
                }
                if (ret != null && ret.getState() == 1) {
                    pageIndex = 1;
                    getData();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void getData() {
        // Example: the first call sees 0, so it asks for page 1 with an empty list. After two good
        // pages pageIndex is 3, so a scroll asks for page 3 and keeps the rows already loaded.
        if (pageIndex < 2) {
            pageIndex = 1;
            doctorList.clear();
        }
        String method = "get.search.user";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("userid", userInfo.getUserId());
        paramsMap.put("usertype", 2);
        paramsMap.put("pageSize", 10);
        paramsMap.put("pageIndex", pageIndex);
        // The counter is incremented before sending, so a later call, such as the reload after an
        // add, makes every reply still in flight stale.
        final int request = ++requestCount;
        HttpManager.getInstance(getApplicationContext()).request(method, paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A reply to an earlier request (the same page asked again, or a page asked before
                // a reload) is dropped, so no page is added twice.
                if (request != requestCount) {
                    return;
                }
                MyResponse<SearchedFriend> resp = GsonUtils.toResponse(response, SearchedFriend.class);
                List<SearchedFriend> searchedFriends = resp.getData();
                // An empty page leaves pageIndex unchanged, so the next stop at the end of the
                // list asks for the same page again.
                if (null != searchedFriends && searchedFriends.size() > 0) {
                    doctorList.addAll(searchedFriends);
                    // The adapter receives the same list object each time, holding every page
                    // loaded so far.
                    mAdapter.setList(doctorList);
                    pageIndex++;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void initView() {
        header_left_icon = findViewById(R.id.header_left_icon);
        header_left_icon.setOnClickListener(clickListener);
        doctorListView = (ListView) findViewById(R.id.doctorList);
        doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Each idle stop with the last position visible sends one more request;
                        // getCount here is the list view's count of rows.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            getData();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {

            }
        });
    }
}
