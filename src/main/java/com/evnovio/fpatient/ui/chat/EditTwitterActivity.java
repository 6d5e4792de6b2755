/*
 * Edits the text of an existing post passed in as a serialized extra and saves it with the
 * update.doctor.shuoshuo request. The activity closes with RESULT_OK only when the server reports
 * state 1. Any other answer, or a network failure, shows a toast and keeps the editor open.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.Resp;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.TwitterInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class EditTwitterActivity extends Activity implements View.OnClickListener {

	View header_left_icon, header_right;
	EditText edittwitter;
	TwitterInfo twitterInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_twitter);

		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);

		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);

		edittwitter = (EditText) findViewById(R.id.edittwitter);
		// The extra is keyed by the class's simple name, so the caller must put the TwitterInfo
		// under that same key.
		twitterInfo = (TwitterInfo) getIntent().getSerializableExtra(
				TwitterInfo.class.getSimpleName());
		edittwitter.setText(twitterInfo.getContent());
		// Puts the cursor after the existing text so typing continues at the end.
		edittwitter.setSelection(edittwitter.getText().length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;

		case R.id.header_right:
			updateTwitter();
			break;

		}
	}

	private void updateTwitter() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());

		// The ids go in the parameter map. The edited text is sent in the form body as "content="
		// followed by the encoded text, so an "&" or "=" in it stays part of the text.
		HttpManager.getInstance(getApplicationContext()).post("update.doctor.shuoshuo", paramsMap, "content="+Uri.encode(edittwitter.getText().toString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The response is unwrapped by HttpParamTools and parsed into Resp, and
						// its first data item is read as RespRet. Its message is shown whatever
						// the state.
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = (RespRet) resp.getDataOne(RespRet.class);
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
						// Only state 1 counts as saved; the caller then gets RESULT_OK with no
						// extras.
						if (ret.getState() == 1) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					// Network failures show the save failure, and the editor stays open.
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), R.string.save_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}
