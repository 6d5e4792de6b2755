/*
 * Edits one text value passed in through intent extras and saves it to the server under a method
 * and parameter name that the caller also supplies. onCreate reads the extras and init sets up the
 * views. On confirm, onClick posts {memberid, key: text} through HttpManager. Only a response
 * whose top RespRet has state 1 closes the screen, with the typed text as "newValue". The back key
 * and goBack also finish with RESULT_OK, but they put an empty "newValue" instead.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class EditActivity extends Activity implements OnClickListener {

	public static final int CODE_ME_HOSPITAL = 3;
	public static final int CODE_ME_PORTRAIT = 1;
	public static final int CODE_ME_REALNAME = 2;
	public static final int CODE_ME_DEPARTMENT = 4;
	public static final int CODE_ME_JOBTITLE = 5;
	public static final int CODE_ME_EMAIL = 6;
	public static final int CODE_ME_INTRODUCTION = 7;
	public static final int CODE_NOTENAME = 8;
	public static final int CODE_DESCRIBE = 9;
	
	private EditText editView;
	private TextView header_title;
	private TextView confirm;
	private UserInfo userInfo;
	private ImageView clearText;
	/**
	 * Default header text, used only when the intent has no "title" extra.
	 */
	private String title = "编辑资料";
	private static final String TAG = "EditActivity";

	/**
	 * Request method name; if it or mKey is empty, confirm only hides the keyboard and sends
	 * nothing.
	 */
	private String mMethod;
	/**
	 * Parameter name under which the edited text is posted.
	 */
	private String mKey;
	private String mValue;
	private String mTitle;
	private int mUserId;
	/**
	 * Number of visible lines for the field; exactly 1 also makes the field single-line.
	 */
	private int mEditLines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_edit);
		
		userInfo = FPatientApplication.getUserInfo();
		Intent intent = getIntent();
		// The starting intent must carry extras; the defaults below cover only keys missing from
		// that bundle.
		Bundle extras = intent.getExtras();
		mEditLines = extras.getInt("editlines", 1);
		mMethod = extras.getString("method", "");
		mKey = extras.getString("key", "");
		mValue = extras.getString("value", "");
		mTitle = extras.getString("title", title);
		
		init();
	}

	private void init() {
		header_title = (TextView) findViewById(R.id.header_title);
		editView = (EditText) findViewById(R.id.editView);
		confirm = (TextView) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		clearText = (ImageView) findViewById(R.id.clearText);
		clearText.setOnClickListener(this);

		header_title.setText(mTitle);
		editView.setLines(mEditLines);
		editView.setSingleLine(mEditLines == 1);
		// The text is set before the watcher is added, so the clear button keeps its layout
		// visibility until the first edit.
		editView.setText(mValue);
		// Show the clear button only while the field has text
		editView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editView.getText().toString().equals("")) {
					clearText.setVisibility(View.INVISIBLE);
				} else {
					clearText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editView.getText().toString().equals("")) {
					clearText.setVisibility(View.INVISIBLE);
				} else {
					clearText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearText:
			// Setting empty text fires the watcher, which hides this clear button.
			editView.setText("");
			break;
		case R.id.confirm:
			hideInput();
			// Captured as final so the response callback returns the text as it was when confirm
			// was pressed, not any later edit.
			final String newValue = editView.getEditableText().toString();
			if(!mMethod.isEmpty() && !mKey.isEmpty()){
				// Read at click time from the UserInfo taken in onCreate.
				mUserId = userInfo.getUserId();
				Map<String,Object> params = new HashMap<String,Object>();
				// A non-positive id sends no request and reports the save as failed.
				if (mUserId > 0) {
					params.put("memberid", mUserId);
					params.put(mKey, newValue);
					
					HttpManager.getInstance(this).request(mMethod, params, new Listener<String>() {
								@Override
								public void onResponse(String response) {
									MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
									RespRet ret = resp.getTopData();
									// State 1 is the only success case; a missing RespRet or any
									// other state keeps the screen open so the user can retry.
									if (ret != null && ret.getState() == 1) {
										ToastUtils.showToast(ret.getMsg());
										// Reuses the starting intent, so the result carries the
										// original extras plus "newValue".
										Intent intent = EditActivity.this.getIntent();
										Bundle data = new Bundle();
										data.putString("newValue", newValue);
										intent.putExtras(data);
										setResult(Activity.RESULT_OK, intent);
										finish();
									} else {
										ToastUtils.showToast(R.string.save_failed);
									}
								}
							}, new ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.d(TAG, "=====> error: " + error.getMessage());
									// Network or server errors also leave the screen open with the
									// user's text intact.
									ToastUtils.showToast(R.string.save_failed);
								}
							});
				}else{
					ToastUtils.showToast(R.string.save_failed);
				}
			}
			break;
		}
	}

	private void hideInput() {
		// With no focused view there is no window token to close the keyboard against.
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Finishes with RESULT_OK and an empty "newValue", the same result the back key gives.
	 */
	public void goBack(View v) {
		hideInput();
		Intent intent = getIntent();
		Bundle data = new Bundle();
		data.putString("newValue", "");
		intent.putExtras(data);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean flag = true;
		// The back key is handled here with the same empty result as goBack; every other key goes
		// to the default handling.
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
			Bundle data = new Bundle();
			data.putString("newValue", "");
			intent.putExtras(data);
			setResult(Activity.RESULT_OK, intent);
			finish();
			flag = false;
		} else {
			flag = super.onKeyDown(KeyCode, event);
		}
		return flag;
	}
}
