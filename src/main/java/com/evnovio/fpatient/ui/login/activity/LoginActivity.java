/*
 * Runs sign-in, registration and password-recovery code entry in one activity by swapping content
 * layouts through show, which rebinds the shared click handler to whichever listed ids exist in
 * the new layout. The layout field records the current screen and drives both the back key and
 * what a successful code request does. Login posts the credentials and on success stores the user
 * and login flag, starts the socket client and opens HomeActivity in a fresh task; registration
 * hands the new user id to RegisterConfirmActivity; a recovery code goes to ResetPasswordActivity.
 */
package com.evnovio.fpatient.ui.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RegisterRet;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.DeviceInfo;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面。注册（activity_register）和找回密码（activity_acquire_code、activity_input_code）
 * 在同一页面中切换布局，返回键回到上一步。
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Ids spread over all four layouts; show skips any id missing from the current one, so one
     * array serves every screen.
     */
    private static final int[] CLICKABLE = {R.id.header_left_icon, R.id.login_btn, R.id.login_forgot_pwd,
            R.id.register_btn, R.id.have_a_try_btn, R.id.reg_get_code, R.id.reg_next, R.id.retr_get_code,
            R.id.retr_resend, R.id.retr_confirm};

    /**
     * Layout resource id now on screen; onBackPressed and the sendCode reply both branch on it.
     */
    private int layout;
    // 找回密码时接收验证码的手机号
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(R.layout.activity_login);
    }

    private void show(int layoutId) {
        layout = layoutId;
        // setContentView replaces the whole view tree, so text typed on the previous screen is
        // lost and listeners must be bound again.
        setContentView(layoutId);
        for (int id : CLICKABLE) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // mobile is set just before this switch in sendCode, so the tips name the number the code
        // went to.
        if (layoutId == R.layout.activity_input_code) {
            ((TextView) findViewById(R.id.retr_tips)).setText(getString(R.string.fmt_code_tips, mobile));
        }
    }

    private String text(int id) {
        // Callers pass ids of EditTexts in the current layout; trimming makes whitespace-only
        // input count as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onBackPressed() {
        // From login the key leaves normally, from code entry it steps back to requesting a code,
        // and from registration or code request it returns to login.
        if (layout == R.layout.activity_login) {
            super.onBackPressed();
        } else if (layout == R.layout.activity_input_code) {
            show(R.layout.activity_acquire_code);
        } else {
            show(R.layout.activity_login);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_icon:
                onBackPressed();
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.login_forgot_pwd:
                show(R.layout.activity_acquire_code);
                break;
            case R.id.register_btn:
                show(R.layout.activity_register);
                break;
            case R.id.have_a_try_btn:
                // 体验模式：不登录进入主界面
                FPatientApplication.setUserInfo(null);
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                break;
            case R.id.reg_get_code:
                sendCode(text(R.id.reg_phone_num), "register");
                break;
            case R.id.reg_next:
                register();
                break;
            case R.id.retr_get_code:
                sendCode(text(R.id.retr_phone_num), "reset");
                break;
            case R.id.retr_resend:
                // Resends to the number saved when the first code was accepted, not to any field's
                // text.
                sendCode(mobile, "reset");
                break;
            case R.id.retr_confirm:
                String code = text(R.id.retr_verify_code);
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showToast(R.string.input_verify_code);
                } else {
                    // Only the code is passed on; the phone number stays in this activity.
                    startActivity(new Intent(this, ResetPasswordActivity.class).putExtra("code", code));
                }
                break;
        }
    }

    private void login() {
        final String username = text(R.id.login_username);
        final String password = text(R.id.login_password);
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showToast(R.string.phone_num_null);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.input_password);
            return;
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        paramsMap.put("sn", DeviceInfo.getIMEI());

        HttpManager.getInstance(this).request("set.member.login", paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reply is parsed twice, first as a state message, then as UserInfo; unlike
                // sendCode and register, which accept only state 1, login fails only on state -1
                // or a reply with no top item.
                StateMessage sm = GsonUtils.toResponse(response, StateMessage.class).getTopData();
                if (sm == null || sm.getState() == -1) {
                    ToastUtils.showToast(sm == null ? getString(R.string.login_failed) : sm.getMsg());
                    return;
                }
                FPatientApplication.setUserInfo(GsonUtils.toResponse(response, UserInfo.class).getTopData());
                ConfigUtils.put("mobile", "mobile" + username);
                ConfigUtils.put("password", "password" + password);
                ConfigUtils.put("login", true);
                SocketClient.init(getApplicationContext());
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // Clearing the task drops this screen and any earlier one, so back from home does
                // not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.login_failed);
            }
        });
    }

    /**
     * 发送短信验证码，type 为 register 或 reset；找回密码时发送成功后进入输入验证码的页面。
     */
    private void sendCode(final String phone, String type) {
        // phone is either trimmed field text or the saved mobile for a resend; an empty value
        // sends no request.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(R.string.phone_num_null);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        params.put("type", type);
        HttpManager.getInstance(this).request("set.sms.sendcode", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                StateMessage sm = GsonUtils.toResponse(response, StateMessage.class).getTopData();
                if (sm == null || sm.getState() != 1) {
                    ToastUtils.showToast(sm == null ? getString(R.string.get_code_failed) : sm.getMsg());
                } else if (layout == R.layout.activity_acquire_code) {
                    // Saving the number here lets resend and the tips use the number that actually
                    // received the code.
                    mobile = phone;
                    show(R.layout.activity_input_code);
                } else {
                    ToastUtils.showToast(sm.getMsg());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.get_code_failed);
            }
        });
    }

    private void register() {
        String phone = text(R.id.reg_phone_num);
        String code = text(R.id.reg_verify_code);
        String password = text(R.id.reg_password);
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.register_has_null);
            return;
        }
        // The confirmation is compared after trimming, like the password itself.
        if (!password.equals(text(R.id.reg_password_again))) {
            ToastUtils.showToast(R.string.password_not_same);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        params.put("password", password);
        params.put("code", code);
        // Registration always sends user type 0.
        params.put("usertype", 0);
        HttpManager.getInstance(this).request("set.member.register", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MyResponse<RegisterRet> resp = GsonUtils.toResponse(response, RegisterRet.class);
                RegisterRet ret = resp.getTopData();
                if (ret == null || ret.getState() != 1) {
                    ToastUtils.showToast(ret == null ? getString(R.string.register_failed) : ret.getMsg());
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, RegisterConfirmActivity.class);
                intent.putExtra("userId", ret.getUserId());
                intent.putExtra("usertype", ret.getUsertype());
                startActivity(intent);
                // Switching back to login after starting the confirmation screen means returning
                // from it lands on the login form rather than the filled registration form.
                show(R.layout.activity_login);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.register_failed);
            }
        });
    }
}
