/*
 * Shows a welcome screen for two seconds, then decides where the user goes next. After the delay
 * the Handler calls handleMessage on the main thread, which checks the network and a stored login
 * flag. With both present it logs in again in the background using the saved credentials and the
 * device identifier; otherwise it shows a toast when offline or opens the login screen. The
 * response listeners update the stored login flag and credentials and then start either the home
 * screen or the login screen. Each path finishes this activity, but the login path does so only
 * when the request answers.
 */
package com.evnovio.fpatient.ui.welcome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.http.NetworkUtils;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.DeviceInfo;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.LogUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 欢迎页面。
 */
public class WelcomeActivity extends Activity implements Handler.Callback {

    protected static final String TAG = WelcomeActivity.class.getSimpleName();

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The Handler is built on the looper of the thread running onCreate, so handleMessage
        // later runs on the main thread.
        mHandler = new Handler(this);

        // The empty message only triggers handleMessage after 2000 ms; its contents are never
        // read.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(), 2000);
    }

    /**
     * 判断是否登录过。
     *
     * @return
     */
    private boolean hasLogin() {
        // The flag is false when the key has never been written, since ConfigUtils.getBoolean
        // defaults to false.
        boolean hasLogin = ConfigUtils.getBoolean("login");
        LogUtils.debug("Welcome: login = " + hasLogin);

        return hasLogin;
    }

    /**
     * 判断是否有网络。
     *
     * @return
     */
    private boolean isNetworkConnected() {
        return NetworkUtils.instance().isNetworkConnected();
    }

    /**
     * 启动主界面或者登录。
     */
    @Override
    public boolean handleMessage(Message msg) {
       //判断网络和登录状态
    	boolean isConnected = isNetworkConnected();
        boolean hasLogin = hasLogin();

        // Connected and logged in leads to doLogin, and the activity stays open until the request
        // answers. Offline shows a toast and finishes whatever the login state is. Online but not
        // logged in opens the login screen.
        if (isConnected && hasLogin) {
            doLogin();
        } else {
            if (!isConnected) {
                ToastUtils.showToast(R.string.network_unavailable);
            } else {
                //如果网络正常，进入登录界面
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

            this.finish();
        }

        // Returning true tells the Handler the message was handled.
        return true;
    }

    private void doLogin() {
        // Stored values carry a "mobile" or "password" prefix, added when they are saved in
        // onResponse, and replaceFirst strips the first occurrence, e.g. "mobileabc" becomes
        // "abc". In the shown code the login flag is set true only right after both prefixed
        // values are written.
        String username = ConfigUtils.getString("mobile").replaceFirst("mobile", "");
        String password = ConfigUtils.getString("password").replaceFirst("password", "");
        LogUtils.debug("username : " + username);

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        // The device identifier comes from DeviceInfo and is cached there after the first lookup.
        paramsMap.put("sn", DeviceInfo.getIMEI());

        HttpManager.getInstance(this).request("set.member.login", paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The same response text is parsed twice: first as a StateMessage, where state -1
                // marks a rejected login whose message is shown to the user.
                MyResponse<StateMessage> smresp = GsonUtils.toResponse(response, StateMessage.class);
                if (smresp.getTopData() != null && smresp.getTopData().getState() == -1) {
                    ConfigUtils.put("login", false);
                    ToastUtils.showToast(smresp.getTopData().getMsg());
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    WelcomeActivity.this.finish();
                } else {
                    // Otherwise the text is read as UserInfo, and missing top data is treated as a
                    // failed login.
                    MyResponse<UserInfo> resp = GsonUtils.toResponse(response, UserInfo.class);
                    UserInfo userInfo = resp.getTopData();
                    if (userInfo != null) {
                        FPatientApplication.setUserInfo(userInfo);
                        // The prefixes are added back so that doLogin can strip them on the next
                        // launch.
                        ConfigUtils.put("mobile", "mobile" + username);
                        ConfigUtils.put("password", "password" + password);
                        ConfigUtils.put("login", true);
                        Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // the home screen cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The socket client gets the application context, not this activity, and
                        // is set up before the home screen starts.
                        SocketClient.init(WelcomeActivity.this.getApplicationContext());
                        
                        startActivity(intent);
                        WelcomeActivity.this.finish();
                    } else {
                        ConfigUtils.put("login", false);
                        ToastUtils.showToast(R.string.login_failed);
                        Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                        startActivity(intent);
                        WelcomeActivity.this.finish();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request error clears the login flag, so the next launch goes straight to the
                // login screen instead of retrying automatically.
                ConfigUtils.put("login", false);
                ToastUtils.showToast(R.string.login_failed);
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
    }

}
