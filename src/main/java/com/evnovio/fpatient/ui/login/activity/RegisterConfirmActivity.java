/*
 * Collects a newly registered user's profile details and sends them, with the user id from the
 * launching intent, as an "update.member.information" request through HttpManager. onCreate reads
 * the extras before initViews runs, because initViews uses usertype to choose the field hints.
 * When the reply's StateMessage has state 1, a dialog is shown, and a delayed message to the
 * handler later replaces the whole task with LoginActivity. Any other outcome only shows a toast
 * and leaves the form open for another try.
 */
package com.evnovio.fpatient.ui.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evnovio.fpatient.utils.DialogUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterConfirmActivity extends Activity implements View.OnClickListener {

    /**
     * The handler acts only on this code, which is posted only after a successful update.
     */
    private static final int MSG_CODE = 291;

    private ImageView mHeaderLeft;
    private EditText mRealName;
    private EditText mHospital;
    private EditText mDepartment;
    private EditText mEmail;
    private EditText mIntroduction;
    private Button mSubmit;

    /**
     * Sent as memberid. It is -1 when the launching intent's extras carry no userId.
     */
    private int userId;
    /**
     * Read from the extras. A value of 1 switches the hospital and department hints to their
     * alternate strings, and any other value keeps the layout's hints.
     */
    private int usertype = 0;

    /**
     * Built while the activity is constructed on the main thread, so it delivers there. Its only
     * message is the delayed one posted after a successful update.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_CODE) {
                Intent intent = new Intent(RegisterConfirmActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of this flow from the task, so
                // Back from the login screen cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_confirm);
        // The extras are used directly, so this screen has to be started with an intent that
        // carries extras.
        Bundle bundle = getIntent().getExtras();
        userId = bundle.getInt("userId", -1);

        usertype = bundle.getInt("usertype", 0);

        initViews();
    }

    private void initViews() {
        mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
        mRealName = (EditText) findViewById(R.id.reg_realname);
        mHospital = (EditText) findViewById(R.id.reg_hospital);
        mDepartment = (EditText) findViewById(R.id.reg_department);
        mEmail = (EditText) findViewById(R.id.reg_email);
        mIntroduction = (EditText) findViewById(R.id.reg_introduction);
        mSubmit = (Button) findViewById(R.id.reg_submit);

        mHeaderLeft.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        // Type 1 gets different wording for the hospital and department prompts; the fields and
        // the request stay the same.
        if(usertype == 1){
            mHospital.setHint(R.string.input_hospital_2);
            mDepartment.setHint(R.string.input_department_2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_icon:
                finish();
                break;

            case R.id.reg_submit:
                submit();
                break;
        }
    }

    /**
     * No field is checked before sending, so empty strings go out as they are and the server's
     * StateMessage decides success.
     */
    private void submit() {
        String realName = mRealName.getEditableText().toString();
        String hospital = mHospital.getEditableText().toString();
        String department = mDepartment.getEditableText().toString();
        String email = mEmail.getEditableText().toString();
        String introduction = mIntroduction.getEditableText().toString();

        Map<String, Object> params = new HashMap<>();
        params.put("memberid", userId);
        params.put("realname", realName);
        // usersex is always sent as 1, because the form has no field for it.
        params.put("usersex", 1);
        params.put("email", email);
        params.put("hospital", hospital);
        params.put("department", department);
        params.put("othercontact", introduction);

        String method = "update.member.information";

        HttpManager.getInstance(this).request(method, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyResponse<StateMessage> resp = GsonUtils.toResponse(response, StateMessage.class);
                        StateMessage sm = resp.getTopData();
                        // Success requires both a parsed StateMessage and state 1; anything else
                        // takes the failure branch.
                        if(sm != null && sm.getState() == 1) {
                            DialogUtils.showMsg(RegisterConfirmActivity.this, true, getString(R.string.update_detail_ok));

                            // The 3000 ms delay keeps the success dialog on screen before the
                            // handler opens the login screen.
                            handler.sendEmptyMessageDelayed(MSG_CODE, 3000);
                        } else {
                            String msg;
                            // With no parsed StateMessage the generic failure text is used;
                            // otherwise the server's own message is shown.
                            if(resp.getTopData() == null) {
                                msg = getString(R.string.update_detail_failed);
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
                        // Volley-level failures show the generic failure text and keep the form
                        // open for a retry.
                        ToastUtils.showToast(R.string.update_detail_failed);
                    }
                });
    }

}
