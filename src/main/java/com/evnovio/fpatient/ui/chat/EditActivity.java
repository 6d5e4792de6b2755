/*
 * Generic one-field editor: the caller passes the line count, starting text, title and input type
 * as extras, and gets the edited text back under newValue. Confirm returns the field's text. The
 * header back button and the system back key both return an empty newValue, and all three return
 * RESULT_OK.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.fpatient.R;

public class EditActivity extends Activity implements View.OnClickListener {

	private ImageView editBack, clearText;

	private TextView header_title, confirm;

	private EditText editView;

	private Intent result;

	private int mEditLines;
	private String mValue;
	private String mTitle;
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_edit);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Each extra has a default, so a caller may omit any of them: one line, empty text, a
		// fixed title and plain text input.
		mEditLines = extras.getInt("editlines", 1);
		mValue = extras.getString("value", "");
		mTitle = extras.getString("title", "编辑预约");
		mType = extras.getInt("type", InputType.TYPE_CLASS_TEXT);

		init();
	}

	private void init() {
		editBack = (ImageView) findViewById(R.id.editBack);
		editBack.setOnClickListener(this);
		header_title = (TextView) findViewById(R.id.header_title);
		editView = (EditText) findViewById(R.id.editView);
		confirm = (TextView) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		clearText = (ImageView) findViewById(R.id.clearText);
		clearText.setOnClickListener(this);
		header_title.setText(mTitle);
		editView.setLines(mEditLines);
		// A value of 1 makes the field single-line; any other value keeps multi-line editing with
		// that many visible lines.
		editView.setSingleLine(mEditLines == 1);
		// The text is set before the watcher is added, so the clear button's first visibility
		// comes from the layout, not from mValue.
		editView.setText(mValue);
		editView.setInputType(mType);
		// Both callbacks apply the same rule: the clear button is hidden when the field is empty
		// and shown otherwise.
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

		case R.id.editBack:
			hideInput();
			// Reuses the launching intent, so the caller gets back its original extras plus
			// newValue set to empty.
			result = this.getIntent();
			Bundle extras = new Bundle();
			extras.putString("newValue", "");
			result.putExtras(extras);
			setResult(RESULT_OK, result);
			EditActivity.this.finish();

			break;

		case R.id.confirm:
			hideInput();
			String newValue = editView.getEditableText().toString();
			result = new Intent();
			Bundle extras1 = new Bundle();
			extras1.putString("newValue", newValue);
			result.putExtras(extras1);
			setResult(RESULT_OK, result);
			EditActivity.this.finish();
			break;
		case R.id.clearText:
			editView.setText("");
			break;
		}

	}

	/**
	 * Hides the keyboard only when a view has focus, because the window token comes from that
	 * view.
	 */
	private void hideInput() {
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back finishes with the same empty result as the header back button and returns false
		// without calling super; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = this.getIntent();
			Bundle extras = new Bundle();
			extras.putString("newValue", "");
			result.putExtras(extras);
			setResult(RESULT_OK, result);
			EditActivity.this.finish();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
