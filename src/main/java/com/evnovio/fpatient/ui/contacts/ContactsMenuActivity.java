/*
 * Shows a menu for one friend, identified by the myId and friendId extras, with three choices:
 * delete the friend on the server, clear the local chat log with that friend, or close. Deleting
 * first asks for confirmation, then sends a set.member.delfriend request and hands the launching
 * intent back as an OK result carrying a boolean "deleted" extra. Clearing marks the friend's chat
 * log rows with isdelete 1 and leaves the rows in the provider. A content observer on the chat log
 * URI is registered in onCreate and unregistered in onDestroy, so those two calls must stay
 * paired.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.data.provider.ChatLogContentObserver;
import com.evnovio.fpatient.data.provider.ChatLogProvider;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactsMenuActivity extends Activity implements
        View.OnClickListener {

    private ContentResolver resolver;
    private ChatLogContentObserver observer;
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };
    private View delete_friend;
    private View clear_chatlog;
    private View cancel_select;
    /**
     * Both ids come from the launching intent's extras and default to -1 when absent; they are
     * sent as userid and friendid when deleting, and friendId also selects the chat log rows to
     * clear.
     */
    private int myId;
    private int friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_menu);
        resolver = getContentResolver();
        observer = new ChatLogContentObserver(handler);
        // Passing true for notifyForDescendants means changes to any URI under the chat log URI
        // reach the observer, not just the exact URI.
        resolver.registerContentObserver(ChatLogProvider.CONTENT_URI, true, observer);
        Bundle data = getIntent().getExtras();
        myId = data.getInt("myId", -1);
        friendId = data.getInt("friendId", -1);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate; without it the resolver would keep a reference to
        // the observer after the activity is gone.
        resolver.unregisterContentObserver(observer);
        super.onDestroy();
    }

    private void initViews() {
        delete_friend = findViewById(R.id.delete_friend);
        clear_chatlog = findViewById(R.id.clear_chatlog);
        cancel_select = findViewById(R.id.cancel_select);

        delete_friend.setOnClickListener(this);
        clear_chatlog.setOnClickListener(this);
        cancel_select.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_friend:// 删除好友
                // Deletion runs only from the positive button of this confirmation dialog; the
                // negative button does nothing beyond letting the dialog close.
                new AlertDialog.Builder(this)
                        .setMessage("确定删除该好友吗？")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        deleteFriend();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                break;
            case R.id.clear_chatlog:
                // Unlike deletion, clearing the chat log asks for no confirmation and closes the
                // menu at once.
                clearChatlog();
                break;
            case R.id.cancel_select:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The request is asynchronous, so the menu stays open until a reply arrives. On a reply the
     * server's message is toasted and the result is always RESULT_OK, with deleted true only when
     * state is 1; for example, state 0 still finishes with RESULT_OK and deleted false. On a
     * network error only a toast is shown and the activity stays open.
     */
    private void deleteFriend() {
        String method = "set.member.delfriend";
        Map<String, Object> params = new HashMap<>();
        params.put("userid", myId);
        params.put("friendid", friendId);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
                RespRet info = resp.getTopData();
                ToastUtils.showToast(info.getMsg());
                // Reuses the intent that started this activity, so its myId and friendId extras
                // travel back to the caller along with the deleted flag.
                Intent intent = getIntent();
                if (info.getState() == 1) {
                    intent.putExtra("deleted", true);
                } else {
                    intent.putExtra("deleted", false);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.del_friend_error);
            }
        });
    }

    /**
     * Soft delete: sets isdelete to 1 on every chat log row whose userid column equals friendId.
     * The id is passed as a selection argument instead of being joined into the where clause.
     */
    private void deleteMessage() {
        ContentValues values = new ContentValues();
        values.put("isdelete", 1);
        getContentResolver().update(ChatLogProvider.CONTENT_URI,
                values,
                "userid = ?",
                new String[]{String.valueOf(friendId)});

    }

    /**
     * The toast and finish follow the update without checking how many rows changed, so the same
     * toast appears even when no row matched.
     */
    private void clearChatlog() {
        deleteMessage();
        ToastUtils.showToast("已删除");
        finish();
    }
}
