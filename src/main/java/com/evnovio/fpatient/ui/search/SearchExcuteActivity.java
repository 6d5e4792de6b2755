/*
 * Lets the user search the cached contact and group list and open a conversation from the results.
 * onCreate copies StaticCache.searchList into the activity's own list. The inner adapter draws
 * that list, and the item-click handler reads it, so both use the same positions. Each keystroke
 * and each tab press runs filter, which rebuilds the list from the cache by name substring and
 * selected usertype, then refreshes the adapter or hides the list. A tapped row opens
 * GroupChatActivity with a GroupListRet for usertype -3 entries; any other row opens ChatActivity
 * with the caller's id and icon plus the row's details.
 */
package com.evnovio.fpatient.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.cathe.StaticCache;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.model.vo.SearchListItem;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.groupchat.GroupChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen: filters a copy of StaticCache.searchList by name as the user types, and opens
 * ChatActivity for the tapped result, or GroupChatActivity for a group.
 */
public class SearchExcuteActivity extends Activity {
	private static final String TAG = "SearchExcuteActivity";
	private View cancelSearch;
	private View contactLabel;
	private EditText searchInputField;
	private ListView listView;
	private SearchExcuteListAdapter adapter;
	/**
	 * Rows on screen; filter clears and refills this list in place, and the adapter and click
	 * handler read it by position.
	 */
	private List<SearchListItem> list;
	/**
	 * Stays -1 when the launching intent has no myId extra; it is passed on unchanged to
	 * ChatActivity.
	 */
	private int myId;
	private String myIcon;
	// 选中的联系人类型：2 医生，0 患者，1 家属；-1 未选
	private int usertype = -1;
	
	/**
	 * Three type tabs that are mutually exclusive; clickListener keeps exactly one styled as
	 * selected.
	 */
	Button choose_left, choose_center, choose_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_excute);
		
		
		Intent intent = getIntent();
		if (intent != null){
			myId = intent.getIntExtra("myId", -1);
			myIcon = intent.getStringExtra("myIcon");
		}
		// A separate copy is needed because filter clears this list and then iterates
		// StaticCache.searchList; if both referred to the same list, the loop would find it empty.
		list = new ArrayList<SearchListItem>();
		list.addAll(StaticCache.searchList);
		// Created before initViews, which attaches it to the ListView.
		adapter = new SearchExcuteListAdapter();
		initViews();
	}
	
	/**
	 * 点击事件
	 */
	  private View.OnClickListener clickListener=new View.OnClickListener() {
			// Restyles the three tabs so exactly one looks selected; each case resets the other
			// two. The results then keep only doctors, patients or family members.
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.choose_left:
					choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
					choose_left.setTextColor(getResources().getColor(android.R.color.white));
					choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
					choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
					choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					break;
				case R.id.choose_center:
					choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
					choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					choose_center.setBackgroundResource(R.drawable.choose_center_bg);
					choose_center.setTextColor(getResources().getColor(android.R.color.white));
					choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
					choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					break;
				case R.id.choose_right:
					choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
					choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
					choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					choose_right.setBackgroundResource(R.drawable.top_choose_right_b);
					choose_right.setTextColor(getResources().getColor(android.R.color.white));
					break;
				}
				// Tab to type value: left gives 2, center 0, right 1. Once a tab is pressed,
				// usertype never returns to -1 while this activity lives.
				usertype = v.getId() == R.id.choose_left ? 2 : v.getId() == R.id.choose_center ? 0 : 1;
				// Re-runs the search with the current text, so switching tabs updates the results
				// without typing; with empty text and a tab chosen, every cached entry of that
				// type matches, because contains("") is true.
				filter(searchInputField.getText());
			}
		};
	
	private void initViews(){
		choose_left = (Button) findViewById(R.id.choose_left);
		choose_center = (Button) findViewById(R.id.choose_center);
		choose_right = (Button) findViewById(R.id.choose_right);

		choose_left.setOnClickListener(clickListener);
		choose_center.setOnClickListener(clickListener);
		choose_right.setOnClickListener(clickListener);
		listView = (ListView) findViewById(R.id.listInfo_excute);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexes the filtered list, which is the list the adapter draws, so the position
				// matches the tapped row.
				SearchListItem info = list.get(position);
				int userId = info.getUserId();
				// usertype -3 : 群，与首页会话列表一样以 "groupInfo" 打开群聊
				if (info.getUsertype() == -3) {
					GroupListRet groupInfo = new GroupListRet();
					groupInfo.setGroupid(userId);
					groupInfo.setName(info.getName());
					groupInfo.setIcon(info.getIcon());
					startActivity(new Intent(SearchExcuteActivity.this, GroupChatActivity.class).putExtra("groupInfo", groupInfo));
					return;
				}
					// 进入聊天界面
			        Intent intent = new Intent(SearchExcuteActivity.this, ChatActivity.class);
			        intent.putExtra("myId", myId);
			        intent.putExtra("myIcon", myIcon);
			        intent.putExtra("friendIcon", info.getIcon());
			        intent.putExtra("userid", userId);
			        intent.putExtra("usertype", info.getUsertype());
			        // A missing last message id is sent as the string "0".
			        if (info.getLastmsgid() != null)
			        	intent.putExtra("lastmsgid", info.getLastmsgid());
			        else
			        	intent.putExtra("lastmsgid", "0");
			        // The time of the tap, in milliseconds.
			        intent.putExtra("times", System.currentTimeMillis());
			        // A non-empty note name wins over the plain name: notename "" with name "abc"
			        // sends "abc", while notename "n1" sends "n1".
			        if (info.getNotename() != null && info.getNotename().length() > 0)
			        	intent.putExtra("name", info.getNotename());
			        else
			        	intent.putExtra("name", info.getName());
			        startActivity(intent);

			}
		});
		cancelSearch = findViewById(R.id.cancel_search);
		cancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden only when some view has focus, since its window token is
				// needed for the call.
				if (getCurrentFocus() != null) {

					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				finish();
			}
		});

		contactLabel = findViewById(R.id.contacts_label);
		searchInputField = (EditText) findViewById(R.id.search_input_field);
		searchInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every change, deletions included; the tab listener later reads the
				// same field's current text.
				filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Rebuilds list from StaticCache.searchList, keeping an entry when its name contains the text
	 * and, once a tab is chosen, its usertype equals the tab's value. Example: text "ab" with
	 * usertype 0 keeps "abc" of type 0 but drops "abc" of type 2 and "xyz" of type 0.
	 */
	private void filter(CharSequence s) {
				// Filtering is skipped for an empty cache, and for empty or whitespace-only text
				// while no tab is chosen. The list then keeps its last results; clearing the field
				// does not bring back the full list.
				if (StaticCache.searchList.size() > 0 && s != null && (s.toString().trim().length() > 0 || usertype != -1)) {
					list.clear();
					for (SearchListItem info : StaticCache.searchList) {
						// A case-sensitive substring test on the untrimmed text, so leading or
						// trailing spaces in the field are part of the search.
						if (info.getName().contains(s) && (usertype == -1 || info.getUsertype() == usertype)) {
							list.add(info);
						}
					}
					// An empty result hides the list and its label instead of showing an empty
					// list.
					if (list.size() > 0) {
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.VISIBLE);
						contactLabel.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.GONE);
						contactLabel.setVisibility(View.GONE);
					}
				}
	}
	
    /**
     * Draws list by position and holds no data of its own, so a change to list shows only after
     * notifyDataSetChanged.
     */
    private class SearchExcuteListAdapter extends BaseAdapter {

		public SearchExcuteListAdapter() {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView position = " + position);
			SearchListItem object = list.get(position);
			ViewHolder mHolder;
			// A row is inflated only when no recycled view is offered; the ViewHolder stored as
			// the view's tag saves the findViewById lookups when the row is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						SearchExcuteActivity.this).inflate(
						R.layout.search_list_item, null);// 通过inflate方法将指定的布局文件转换成View对象
				mHolder = new ViewHolder();// 创建一个ViewHolder对象
				mHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nickname);
				mHolder.icon = (NetworkImageView) convertView
						.findViewById(R.id.portrait);
				convertView.setTag(mHolder);
			} else
				mHolder = (ViewHolder) convertView.getTag();

			// Plain name first; for a null or empty name this is the text that stays.
			mHolder.nameTextView.setText(object.getName());
			
			String nameString = object.getName();
			if (nameString != null && nameString.length() > 0) {
				// Everything from the first '(' to the end is drawn gray. For "abc(xy)" the index
				// is 3, and the span covers characters 3 to 7, which is "(xy)".
				int index = nameString.indexOf('(');
				if (-1 != index) {
					
					SpannableString spannable = new SpannableString(nameString);
					ForegroundColorSpan span = new ForegroundColorSpan(SearchExcuteActivity.this.getResources().getColor(R.color.gray));
					spannable.setSpan(span, index, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mHolder.nameTextView.setText(spannable);
				} else {
					mHolder.nameTextView.setText(nameString);
				}
			}
			
			// The same avatar is shown while loading and when loading fails.
			mHolder.icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
			mHolder.icon
					.setErrorImageResId(R.drawable.default_avatar_shadow);
			// The URL is trimmed before loading; blank icons skip the request and clear a recycled
			// row's URL, so the placeholder shows.
			if (object != null && object.getIcon() != null && object.getIcon().trim().length() > 0)
				mHolder.icon.setImageUrl(object.getIcon().trim(),
						HttpManager.imageLoader);
			else
				mHolder.icon.setImageUrl(null, HttpManager.imageLoader);

			return convertView;
		}

		public final class ViewHolder {
			public TextView nameTextView;
			public NetworkImageView icon;

		}
	}
}
