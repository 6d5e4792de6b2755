/*
 * Lets a user set a new password, authorised by the code string passed in the launching intent's
 * "code" extra. submit checks both fields locally, then sends the code and the trimmed password as
 * "update.member.repwd" through HttpManager. A StateMessage with state 1 shows a toast and
 * replaces the task with LoginActivity. Other replies show the server's message or a default text,
 * and Volley errors show the default failure text.
 */
package com.evnovio.fpatient.ui.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends Activity implements View.OnClickListener {

    private ImageView mHeaderLeft;
    private EditText password;
    private EditText passwordAgain;
    private Button submit;
    /**
     * Code from the previous step. It stays null when the intent has no "code" extra and is sent
     * exactly as received.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        code = getIntent().getStringExtra("code");
        initViews();
    }

    private void initViews() {
        mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
        submit = (Button) findViewById(R.id.retr_submit);
        password = (EditText) findViewById(R.id.retr_password);
        passwordAgain = (EditText) findViewById(R.id.retr_password_again);

        mHeaderLeft.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_icon:
                finish();
                break;

            case R.id.retr_submit:
                submit();
                break;
        }
    }

    private void submit() {
        // Checks run in order and stop at the first failure: empty first field, then empty second
        // field, then mismatch. All of them compare trimmed text, so an entry of only spaces
        // counts as empty and "abc " matches " abc".
        if(TextUtils.isEmpty(password.getText().toString().trim())){
            ToastUtils.showToast(R.string.input_password);
        }else if(TextUtils.isEmpty(passwordAgain.getText().toString().trim())){
            ToastUtils.showToast(R.string.input_password_again);
        }else if(!password.getText().toString().trim().equals(passwordAgain.getText().toString().trim())){
            ToastUtils.showToast(R.string.password_not_same);
        }else{
            Map<String, Object> params = new HashMap<>();
            params.put("code", code);
            // The trimmed value is what gets sent, so leading or trailing spaces typed by the user
            // never become part of the new password.
            params.put("newpwd", password.getText().toString().trim());

            HttpManager.getInstance(this).request("update.member.repwd", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            MyResponse<StateMessage> resp = GsonUtils.toResponse(response, StateMessage.class);
                            if(resp.getTopData() != null && resp.getTopData().getState() == 1) {
                                ToastUtils.showToast(R.string.change_pwd_ok);
                                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                                // Clearing the task removes the reset screens, so Back from the
                                // login screen cannot reopen them.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                String msg;
                                // With no parsed StateMessage the local failure text is used;
                                // otherwise the server's message is shown.
                                if(resp.getTopData() == null) {
                                    msg = getString(R.string.change_pwd_failed);
                                }else {
                                    msg = resp.getTopData().getMsg();
                                }

                                ToastUtils.showToast(msg);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtils.showToast(R.string.change_pwd_failed);
                        }
                    });
        }
    }

}
