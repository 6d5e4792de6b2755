/*
 * Lets the user search one of three friend lists by real name and tick members, then returns all
 * three lists as the activity result. onCreate reads the lists from the launching intent's extras
 * and starts with left as the searched list, and the three tab buttons switch which list later
 * typing searches. Each non-blank text change rebuilds result, the list the inner adapter renders,
 * from the entries of current whose real name contains the typed text. Ticking a row's checkbox
 * writes the picked flag on the same FriendInfo object that current holds, so the confirm button
 * sends back left, mid and right carrying those changes.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.network.http.HttpManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public
class MemberSearchActivity extends Activity {
	/**
	 * The list the search box filters; after onCreate it is one of left, mid or right, or null if
	 * the matching extra was absent.
	 */
	private List<FriendInfo> current = null;
	private List<FriendInfo> left;
	private List<FriendInfo> right;
	private List<FriendInfo> mid;
	/**
	 * Filter matches shown by the adapter; it holds references to entries of current, not copies,
	 * and is cleared and refilled on each non-blank text change.
	 */
	private List<FriendInfo> result;

	private final static String TAG = "SearchExcuteActivity";
	private View cancelSearch;
	private ListView listView;
	private SearchExcuteListAdapter adapter;
	private View contactLabel;
	private EditText searchInputField;
	/**
	 * Defaults to -1 when the intent carries no myId extra.
	 */
	private int myId;
	private String myIcon;

	Button choose_left;
	Button choose_center;
	Button choose_right;

	/**
	 * Highlights the tapped tab, dims the other two, then points current at that tab's list. Only
	 * current changes here: result and the visible rows stay as they are until the next text
	 * change runs the filter against the new list.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public
		void onClick(View v) {
            switch ( v.getId() ) {
            case R.id.choose_left:
                choose_left.setBackgroundResource( R.drawable.top_choose_left_b );
                choose_left.setTextColor( getResources().getColor( android.R.color.white ) );

                choose_center.setBackgroundResource( R.drawable.no_choose_center_bg );
                choose_center.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                choose_right.setBackgroundResource( R.drawable.no_choose_right_bg );
                choose_right.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                current = left;
                break;
            case R.id.choose_center:
                choose_left.setBackgroundResource( R.drawable.no_choose_left_bg );
                choose_left.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                choose_center.setBackgroundResource( R.drawable.choose_center_bg );
                choose_center.setTextColor( getResources().getColor( android.R.color.white ) );

                choose_right.setBackgroundResource( R.drawable.no_choose_right_bg );
                choose_right.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                current = mid;
                break;
            case R.id.choose_right:
                choose_left.setBackgroundResource( R.drawable.no_choose_left_bg );
                choose_left.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                choose_center.setBackgroundResource( R.drawable.no_choose_center_bg );
                choose_center.setTextColor( getResources().getColor( android.R.color.holo_green_light ) );

                choose_right.setBackgroundResource( R.drawable.top_choose_right_b );
                choose_right.setTextColor( getResources().getColor( android.R.color.white ) );

                current = right;
                break;
            }
        }
	};

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_excute);
		Intent intent = getIntent();
		if (intent != null) {
			myId = intent.getIntExtra("myId", -1);
			myIcon = intent.getStringExtra("myIcon");
		}
		((TextView)findViewById(R.id.cancel_search)).setText("确定");
		result = new ArrayList<FriendInfo>();
		// getExtras is used without a null check, so the launcher must pass a bundle; the
		// unchecked casts hold only if the left, mid and right extras are serialized FriendInfo
		// lists.
		Bundle bundle = getIntent().getExtras();
		left = (List<FriendInfo>) bundle.getSerializable("left");
		mid = (List<FriendInfo>) bundle.getSerializable("mid");
		right = (List<FriendInfo>) bundle.getSerializable("right");
		current = left;
		// The adapter must exist before initViews, which attaches it to the list view.
		adapter = new SearchExcuteListAdapter();
		initViews();
	}

	private
	void initViews() {
        choose_left = ( Button ) findViewById( R.id.choose_left );
        choose_center = ( Button ) findViewById( R.id.choose_center );
        choose_right = ( Button ) findViewById( R.id.choose_right );

        choose_left.setOnClickListener( clickListener );
        choose_center.setOnClickListener( clickListener );
        choose_right.setOnClickListener( clickListener );

		listView = (ListView) findViewById(R.id.listInfo_excute);

		listView.setAdapter(adapter);

		cancelSearch = (View) findViewById(R.id.cancel_search);
		cancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The soft keyboard is hidden only when some view holds focus, since the window
				// token comes from that focused view.
				if (getCurrentFocus() != null)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				// All three lists are returned, not only the matches, so picked flags changed on
				// any tab reach the caller.
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("left", (java.io.Serializable)left);
				b.putSerializable("mid", (java.io.Serializable)mid);
				b.putSerializable("right", (java.io.Serializable)right);
				i.putExtras(b);
				// 设置结果，并进行传送
				setResult(RESULT_OK, i);
				finish();
			}
		});

		contactLabel = (View) findViewById(R.id.contacts_label);
		searchInputField = (EditText) findViewById(R.id.search_input_field);

		searchInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing is filtered while the searched list is null or empty; whatever rows were
				// shown stay on screen.
				if (current == null || current.size()<=0)
					return;

				// Trim only decides whether to search; matching uses the untrimmed text, so typing
				// " Li" with a leading space does not match "Li Ming". Blank text leaves result
				// and the rows unchanged.
				if (s != null && s.toString().trim().length() > 0) {

					// clean list
					result.clear();
					for (FriendInfo friendInfo : current) {
						// check if info contains chars
						if (friendInfo.getRealName().contains(s)) {
							result.add(friendInfo);
						}
					}

					// invalidate list
					if (result.size() > 0) {
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.VISIBLE);
						contactLabel.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.GONE);
						contactLabel.setVisibility(View.GONE);
					}

				}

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
	 * Renders result by reading the activity's field directly, so after a notify it shows whatever
	 * the last filter produced.
	 */
	private final
			class SearchExcuteListAdapter extends BaseAdapter {

		public final class ViewHolder {
			public TextView nameTextView;
			public NetworkImageView icon;
			public CheckBox selector;
		}


		public SearchExcuteListAdapter() {

		}

		public int getCount() {
			return result.size();
		}

		public Object getItem(int position) {
			return result.get(position);
		}

		public long getItemId(int position) {
			return position;
		}



        @SuppressWarnings("unused")
		public
        View getView(final int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView position = " + position);
            final FriendInfo user = result.get(position);
            ViewHolder holder;
            // A row is inflated and its views cached in a ViewHolder only when no recycled view is
            // offered; otherwise the holder stored in the view's tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(MemberSearchActivity.this).inflate(
                        R.layout.member_search_list_item, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.member_name);
                holder.icon = (NetworkImageView) convertView.findViewById(R.id.member_icon);
                holder.selector = (CheckBox) convertView.findViewById(R.id.selectBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameTextView.setText(user.getRealName());
            // The tag is set before the checked state changes, so a listener still attached from
            // this row's previous use resolves to this user rather than the old one.
            holder.selector.setTag(user);

            // picked 0 shows unticked and editable, -1 shows ticked and locked, and any other
            // value shows ticked and editable.
            if (user.getPicked() == 0) {
                holder.selector.setEnabled(true);
                holder.selector.setChecked(false);
            } else if (user.getPicked() == -1) {
                holder.selector.setEnabled(false);
                holder.selector.setChecked(true);
            } else {
                holder.selector.setEnabled(true);
                holder.selector.setChecked(true);
            }

            // A fresh listener is attached on every bind and reads the user from the tag instead
            // of capturing it. A locked (-1) entry is never changed; otherwise ticking sets picked
            // to 1 and unticking sets it to 0.
            holder.selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FriendInfo info = (FriendInfo) buttonView.getTag();
                    if (info.getPicked() == -1) {
                        // to be no operation
                    } else {
                        if (isChecked) {
                            info.setPicked(1);
                        } else {
                            info.setPicked(0);
                        }
                    }

                }
            });


            holder.icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
            holder.icon.setErrorImageResId(R.drawable.default_avatar_shadow);
            // Passing a null url resets a recycled image view, so the default avatar shows instead
            // of the previous user's picture.
            if(user.getIcon() != null)
                holder.icon.setImageUrl(user.getIcon(), HttpManager.imageLoader);
            else
                holder.icon.setImageUrl(null, HttpManager.imageLoader);
            return convertView;
        }

	}
}
