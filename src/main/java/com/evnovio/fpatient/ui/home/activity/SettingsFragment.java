/*
 * Shows the settings screen, opening the about, upgrade and feedback screens and handling
 * sign-out. With a stored UserInfo, onCreateView keeps the user id for logout(). logout() asks the
 * server through HttpManager to set the member offline and, only when state 1 comes back, clears
 * the login flag, shuts down SocketClient and restarts at LoginActivity. With no UserInfo the
 * fragment runs as a guest: the exp_mode view is shown, and both it and the logout button skip the
 * server call and go straight to the login screen.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.settings.activity.AboutUsActivity;
import com.evnovio.fpatient.ui.settings.activity.FeedbackActivity;
import com.evnovio.fpatient.ui.settings.activity.UpgradeActivity;
import com.evnovio.fpatient.utils.ConfigUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment implements View.OnClickListener{
	private Button logout;
	private View feedback;
	private View about;
	private TextView upgrade;
	private Intent intent;
	private View exp_mode;
	private int memberid;
	/**
	 * Set false when onCreateView finds no UserInfo; onClick reads it to choose between a server
	 * logout and a direct return to login.
	 */
	private boolean loginOrNot = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		UserInfo user = FPatientApplication.getUserInfo();
		exp_mode = view.findViewById(R.id.exp_mode);
		if(user != null) {
			memberid = user.getUserId();
		}else{
			loginOrNot = false;
			exp_mode.setVisibility(View.VISIBLE);
			exp_mode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfigUtils.put("login", false);
					SocketClient.destroy(true);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login
					// screen cannot return here; finish() also ends the host activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					getActivity().finish();
				}
			});
		}
		
		// Runs for users and guests alike, so the logout button is wired in both cases.
		initViews(view);
		return view;
	}
	

	private void initViews(View view) {
		logout = (Button) view.findViewById(R.id.set_logout);
		feedback = view.findViewById(R.id.set_feedback);
		about = view.findViewById(R.id.set_about);
		upgrade = (TextView) view.findViewById(R.id.set_upgrade);
		logout.setOnClickListener(this);
		feedback.setOnClickListener(this);
		about.setOnClickListener(this);
		upgrade.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_about:
			intent = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(intent);

			break;

		case R.id.set_upgrade:
			intent = new Intent(getActivity(), UpgradeActivity.class);
			startActivity(intent);

			break;

		case R.id.set_feedback:
			intent = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(intent);

			break;

		case R.id.set_logout:
			if (loginOrNot) {
				logout();
			} else {
				ConfigUtils.put("login", false);
				SocketClient.destroy(true);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().finish();
			}
			break;

		}
	}
	
	/** 
	 * 注销
	 */
	private void logout() {
		Map<String, Object> params = new HashMap<String, Object>();
		// online 0 marks the member offline; memberid is the id read in onCreateView.
		params.put("memberid", memberid);
		params.put("online", 0);
		HttpManager.getInstance(getActivity()).request("set.member.online", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MyResponse<StateMessage> resp = GsonUtils.toResponse(response, StateMessage.class);
				StateMessage sm = resp.getTopData();
				// A null top item counts as failure. A state other than 1 shows the server's own
				// message and leaves the user signed in, with the socket still open.
				if(sm != null){
					if(sm.getState() == 1){
						ToastUtils.showToast(R.string.logout_ok);
						ConfigUtils.put("login", false);
						SocketClient.destroy(true);
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						getActivity().finish();
					}else{
						String msg = sm.getMsg();
						ToastUtils.showToast(msg);
					}
				}else{
					ToastUtils.showToast(R.string.logout_failed);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP errors only show a toast; the login flag and socket are left
				// untouched.
				ToastUtils.showToast(R.string.logout_failed);
			}
		});
	}

}
