/*
 * Menu screen offering ways to add a friend. One shared click listener, wired to four views in
 * initView, dispatches on the id of the clicked view. The header icon closes the screen and scan
 * shows a toast. The phone and ranking entries open FriendAddByPhoneActivity and
 * FriendAddByRankActivity.
 */
package com.evnovio.fpatient.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.utils.ToastUtils;

/**
 * 新的朋友入口，扫一扫，手机通讯录，朋友排行榜
 */
public class NewFriendActivity extends Activity {

	View header_left_icon;
	View add_by_phone;
	View add_by_scan;
	View add_by_doctor_rank;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		// initView has to follow setContentView, because findViewById only finds views once the
		// layout is inflated.
		initView();
	}

	private void initView() {
		header_left_icon = findViewById(R.id.header_left_icon);
		add_by_phone = findViewById(R.id.add_by_phone);
		add_by_scan = findViewById(R.id.add_by_scan);
		add_by_doctor_rank = findViewById(R.id.add_by_doctor_rank);
		add_by_scan.setOnClickListener(clickListener);
		header_left_icon.setOnClickListener(clickListener);
		add_by_phone.setOnClickListener(clickListener);
		add_by_doctor_rank.setOnClickListener(clickListener);
	}
	
	/**
	 * As a field initializer this runs before onCreate, so the listener already exists when
	 * initView attaches it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon:
				finish();
				break;
			case R.id.add_by_scan:
				ToastUtils.showToast(R.string.developing);
				break;
			case R.id.add_by_phone:
				Intent intent = new Intent(NewFriendActivity.this, FriendAddByPhoneActivity.class);
				startActivity(intent);
				break;
			case R.id.add_by_doctor_rank:
				// Reuses the intent variable declared in the phone case, since all cases share one
				// switch scope.
				intent = new Intent(NewFriendActivity.this, FriendAddByRankActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
