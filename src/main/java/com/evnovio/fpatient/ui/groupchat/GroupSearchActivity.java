/*
 * Filters a group list handed over in the launching intent by name as the user types, and opens
 * the group chat for a chosen result. onCreate reads "groupsData" before initViews wires the back
 * and clear buttons, the search box and the result list. afterTextChanged rebuilds the data list
 * in place, and the adapter shows that same list, so item positions index it directly. Picking a
 * result starts GroupChatActivity and closes the search.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.GroupListRet;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchActivity extends Activity implements View.OnClickListener, TextWatcher {

	private ImageView searchBack, clearInput;
	private EditText groupSearch;
	private ListView groupResultList;
	/**
	 * The list shown by the adapter; it is cleared and refilled, never replaced.
	 */
	private List<GroupListRet> data = new ArrayList<GroupListRet>();
	private GroupListAdapter adapter;
	private List<GroupListRet> groupsData;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_search);
		Bundle bundle = getIntent().getExtras();
		// The extras must hold "groupsData", because afterTextChanged iterates it on every edit.
		groupsData = (List<GroupListRet>) bundle.getSerializable("groupsData");
		initViews();
	}

	private void initViews() {
		searchBack = (ImageView) findViewById(R.id.searchBack);
		clearInput = (ImageView) findViewById(R.id.clearInput);
		groupSearch = (EditText) findViewById(R.id.groupSearch);
		groupResultList = (ListView) findViewById(R.id.groupResultList);

		searchBack.setOnClickListener(this);
		clearInput.setOnClickListener(this);
		groupSearch.addTextChangedListener(this);
		adapter = new GroupListAdapter(this);
		adapter.setData(data);
		groupResultList.setAdapter(adapter);
		groupResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupListRet groupInfo = data.get(position);
				Intent intent = new Intent(GroupSearchActivity.this, GroupChatActivity.class);
				// This local Bundle shadows the data field for the rest of the method.
				Bundle data = new Bundle();
				data.putSerializable("groupInfo", groupInfo);
				intent.putExtras(data);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.searchBack:
				finish();
				break;
			case R.id.clearInput:
				// setText("") fires afterTextChanged, and the empty text is contained in every
				// name, so the list first fills with all groups. data.clear() then empties it
				// again.
				groupSearch.setText("");
				data.clear();
				adapter.notifyDataSetChanged();
				break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button shows only while the box holds text.
		if (groupSearch.getText().toString().equals("")) {
			clearInput.setVisibility(View.INVISIBLE);
		}else {
			clearInput.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (groupSearch.getText().toString().equals("")) {
			clearInput.setVisibility(View.INVISIBLE);
		}else {
			clearInput.setVisibility(View.VISIBLE);
		}
		// contains is a case-sensitive substring test. "ab" matches "Cab" but not "AB", and empty
		// text matches every group.
		String text = s.toString().trim();
		Log.d("text","===>" + text);
		data.clear();
		for(GroupListRet b: groupsData) {
			String groupname = b.getName();
			Log.d("name", "===>"+groupname);
			if(groupname.contains(text)) {
				data.add(b);
				Log.d("data","===>" + data.toString());
			}
		}
		adapter.setData(data);
		adapter.notifyDataSetChanged();

	}

}
