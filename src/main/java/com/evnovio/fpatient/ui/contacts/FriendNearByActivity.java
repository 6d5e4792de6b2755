/*
 * Finds users near the device and lets the user send them friend requests, ten per page. onCreate
 * registers the activity with the application as a location listener, configures and starts the
 * shared location client, and calls getData at once with coordinates 0.0. The first fix in
 * onReceiveLocation stops the client, stores the coordinates and reloads from page 1. getData
 * restarts at page 1 with an emptied list when pageIndex is below 2, appends each non-empty reply
 * and advances the page, and scrolling to the end asks for the next page. requestCount makes only
 * the newest request's reply count, so a reply to the early request that arrives after the
 * location reload has started is dropped.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.SearchedFriend;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendNearByActivity extends Activity implements View.OnClickListener,
        FPatientApplication.LocationListener {

    private static final String TAG = "FriendNearByActivity";

    /**
     * Read from the userId extra, or 0 if that extra is absent; sent as userid in both the search
     * and the add requests.
     */
    int userId;
    View header_left_icon;
    ListView friendsList;
    List<SearchedFriend> friends;
    int pageIndex;
    // Counts page requests; only the reply to the latest one is used.
    int requestCount;
    FriendNearByAdapter mAdapter;
    private LocationClient mLocationClient;
    /**
     * Longitude and latitude of the last fix, sent with every search; both stay 0.0 until the
     * first fix arrives.
     */
    double lng;
    double lat;
    /**
     * Mode and coordinate type that InitLocation applies to the client: high accuracy with gcj02
     * coordinates.
     */
    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String tempcoor = "gcj02";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_nearby);
        initViews();
        ((FPatientApplication) getApplication()).addLocationListener(this);
        // The location client belongs to the application, and InitLocation sets its options before
        // start is called on it.
        mLocationClient = ((FPatientApplication) getApplication()).mLocationClient;
        InitLocation();
        mLocationClient.start();
        // initData must run before getData, because getData clears and fills the friends list and
        // the adapter that initData creates.
        initData();
        //请求数据
        getData();
    }

    private void initData() {
        userId = getIntent().getIntExtra("userId", 0);
        friends = new ArrayList<>();
        mAdapter = new FriendNearByAdapter(this);
        mAdapter.setClickListener(new FriendNearByAdapter.FriendNearOnItemClickListener() {
            @Override
            public void addFriend(final SearchedFriend friend) {
                String method = "set.member.friend";
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("userid", userId);
                paramsMap.put("usertype", friend.getUsertype());
                paramsMap.put("friendid", friend.getUserid());
                HttpManager.getInstance(getApplicationContext()).request(method, paramsMap, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        MyResponse<RespRet> ret = GsonUtils.toResponse(response, RespRet.class);
                        RespRet result = ret.getTopData();
                        if (result != null) {
                            ToastUtils.showToast(result.getMsg());
                        }
                        if (result != null && result.getState() == 1) {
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
        });
        friendsList.setAdapter(mAdapter);
    }


    private void initViews() {
        header_left_icon = findViewById(R.id.header_left_icon);
        header_left_icon.setOnClickListener(this);
        friendsList = (ListView) findViewById(R.id.friendsList);
        friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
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

    private void getData() {
        // Example: on the first call pageIndex is 0, so the list is emptied and page 1 is
        // requested; after the location fix pageIndex is set to 1 and the same reset happens
        // again.
        if (pageIndex < 2) {
            pageIndex = 1;
            friends.clear();
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("type", 0);
        paramsMap.put("userid", userId);
        paramsMap.put("lng", lng);
        paramsMap.put("lat", lat);
        paramsMap.put("pageSize", 10);
        paramsMap.put("pageIndex", pageIndex);
        final int request = ++requestCount;
        HttpManager.getInstance(this).request("get.search.user", paramsMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply to an earlier request (a page for the old location, or the same page
                // asked again) is dropped, so no page is added twice.
                if (request != requestCount) {
                    return;
                }
                MyResponse<SearchedFriend> resp = GsonUtils.toResponse(response, SearchedFriend.class);
                List<SearchedFriend> searchedFriends = resp.getData();
                // Logs each result's distance. The null check sits in the loop condition, so a
                // missing list skips the loop.
                for (int i = 0; searchedFriends != null && i < searchedFriends.size(); i++) {
                    Log.i("NEAR", searchedFriends.get(i).getDistance() + "");
                }
                // An empty reply leaves pageIndex unchanged, so the next stop at the end of the
                // list asks for the same page again.
                if (null != searchedFriends && searchedFriends.size() > 0) {
                    Log.d(TAG, "Friends is not null==>");
                    Log.d(TAG, searchedFriends.toString());
                    friends.addAll(searchedFriends);
                    mAdapter.setList(friends);
                    pageIndex++;
                } else {
                    Log.e(TAG, "Friends is null==>");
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
        switch (v.getId()) {
            case R.id.header_left_icon:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        // Stops location updates while the activity is hidden. start is called only in onCreate,
        // so updates do not resume when the activity comes back.
        mLocationClient.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ((FPatientApplication) getApplication()).removeLocationListener(this);
        // The listener removal just above pairs with addLocationListener in onCreate, so the
        // application no longer holds this activity as a listener once it is destroyed.
        super.onDestroy();
    }

    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);// 设置定位模式
        option.setCoorType(tempcoor);
        // A 1000 ms scan span asks for repeated fixes, but onReceiveLocation stops the client
        // after the first one.
        int span = 1000;
        option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(false);// 定位结果不包含地址信息
        mLocationClient.setLocOption(option);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Stops after the first fix, so the list is built from one location. A null location keeps
        // the previous coordinates (0.0 before any fix) but still reloads from page 1.
        mLocationClient.stop();
        if (location != null) {
            lng = location.getLongitude();
            lat = location.getLatitude();
        }
        // Resetting to 1 makes getData empty the list and start over, and its new requestCount
        // drops any reply for the 0.0 coordinates that is still in flight.
        pageIndex = 1;
        getData();
    }
}
