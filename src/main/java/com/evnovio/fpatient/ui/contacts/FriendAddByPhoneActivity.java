/*
 * Lets the user look up another user by mobile number and send a friend request to the first
 * match. Tapping the header's right view sends get.search.user with the current user's id and the
 * typed number. If the reply has any results, the top one goes straight to addByPhone, which sends
 * set.member.friend with that user's type and id and toasts the server's message. A text watcher
 * shows the clear button only while the field has text, and the clear button empties the field.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.SearchedFriend;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendAddByPhoneActivity extends Activity {

    private static final String TAG = "FriendAddByPhoneActivity";

    View header_left_icon;
    View header_right;
    View deleteBtn;
    EditText phoneET;
    /**
     * Set in initView from the application, or replaced by a new empty UserInfo when none is
     * stored, so the request code can call getUserId without a null check.
     */
    private UserInfo userInfo;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_left_icon:
                    finish();
                    break;
                case R.id.header_right:
                    searchByPhone();
                    break;
                case R.id.deleteBtn:
                    // setText also fires the text watcher, which hides the button on its own as
                    // the field becomes empty.
                    phoneET.setText("");
                    deleteBtn.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_by_phone);
        initView();
    }


    private void initView() {
        header_left_icon = findViewById(R.id.header_left_icon);
        header_right = findViewById(R.id.header_right);
        deleteBtn = findViewById(R.id.deleteBtn);
        phoneET = (EditText) findViewById(R.id.phoneET);
        phoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including programmatic setText calls, so the clear button
                // always follows whether the field is empty.
                if (TextUtils.isEmpty(s)) {
                    deleteBtn.setVisibility(View.GONE);
                } else {
                    deleteBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        header_left_icon.setOnClickListener(clickListener);
        header_right.setOnClickListener(clickListener);
        deleteBtn.setOnClickListener(clickListener);
        userInfo = FPatientApplication.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
    }

    /**
     * The typed text is sent as it stands, with no trimming or format check, so an empty field
     * still sends a search request.
     */
    private void searchByPhone() {
        String method = "get.search.user";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("userid", userInfo.getUserId());
        paramsMap.put("mobile", phoneET.getText().toString());
        HttpManager.getInstance(this).request(method, paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MyResponse<SearchedFriend> resp = GsonUtils.toResponse(response, SearchedFriend.class);
                List<SearchedFriend> searchedFriends = resp.getData();
                // Any non-empty result list counts as a match, but only getTopData is used; for
                // example, three results add only the first. An empty or missing list shows the
                // same failure toast as a network error.
                if (null != searchedFriends && searchedFriends.size() > 0) {
                    Log.d(TAG, "friends===>" + searchedFriends.toString());
                    SearchedFriend friend = resp.getTopData();
                    addByPhone(friend);
                } else {
                    ToastUtils.showToast(R.string.load_contact_failed);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.load_contact_failed);
            }
        });
    }

    /**
     * Called only from the success path of searchByPhone with the top search result. On a reply
     * the server's message is toasted whatever the state; a network error is ignored without any
     * message.
     */
    private void addByPhone(SearchedFriend friend) {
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
                ToastUtils.showToast(ret.getMsg());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
