/*
 * Backs a ListView of nearby users. setList stores the caller's list and redraws. getView binds
 * each SearchedFriend to a recycled row showing an avatar, name, distance, a user-type tag, and
 * either an add button or an added marker. Pressing add passes that row's friend to the listener
 * given to setClickListener. The adapter keeps the list reference it was handed, so later changes
 * by the caller appear after the next notify.
 */
package com.evnovio.fpatient.ui.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.SearchedFriend;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.CollectionUtils;

import java.util.List;

public class FriendNearByAdapter extends BaseAdapter {

	private List<SearchedFriend> list;
	private Context mContext;
	FriendNearOnItemClickListener clickListener;

	public FriendNearByAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null or empty list reports zero rows, so the adapter can be attached before setList is
		// ever called.
		return CollectionUtils.isEmpty(list) ? 0 : list.size();
	}

	@Override
	public SearchedFriend getItem(int position) {
		return CollectionUtils.isEmpty(list) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so an id matches the same friend only while the list
		// order stays unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are inflated once and then reused, and the ViewHolder kept in the tag saves
		// repeating the findViewById lookups on every scroll.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_friend_nearby,
					null);
			holder.friend_icon = (NetworkImageView) convertView
					.findViewById(R.id.friend_icon);
			holder.friend_name = (TextView) convertView
					.findViewById(R.id.friend_name);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.friend_type = (ImageView) convertView
					.findViewById(R.id.friend_type);
			holder.addedTV = convertView.findViewById(R.id.addedTV);
			holder.add_btn = convertView
					.findViewById(R.id.add_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SearchedFriend friend = list.get(position);
		if (friend != null) {

			// Every field is set again on each bind because a recycled row still shows the
			// previous friend's values.
			holder.friend_icon
					.setDefaultImageResId(R.drawable.doctor_ranking_preinstall_pic);
			// A null icon URL clears the image request, so the default picture shows instead of
			// the stale avatar of a reused row.
			if (friend.getIcon() != null) {
				holder.friend_icon
						.setErrorImageResId(R.drawable.doctor_ranking_preinstall_pic);
				holder.friend_icon.setImageUrl(friend.getIcon(),
						HttpManager.imageLoader);
			} else {
				holder.friend_icon.setImageUrl(null, HttpManager.imageLoader);
			}
			holder.friend_name.setText(friend.getRealname());
			// The distance is printed as the raw number followed by a suffix, so 300 becomes
			// "300m以内".
			holder.distance.setText(String.valueOf(friend.getDistance()) + "m以内");
			// Usertype 0, 1 and 2 pick the patient, family member and doctor tags. Any other value
			// keeps whatever tag image the row showed before.
			switch (friend.getUsertype()) {
			case 0:
				holder.friend_type.setImageResource(R.drawable.patient_tag);
				break;
			case 1:
				holder.friend_type
						.setImageResource(R.drawable.family_member_tag);
				break;
			case 2:
				holder.friend_type.setImageResource(R.drawable.doctor_tag);
				break;
			}

			// A value of 0 marks someone who is not yet a friend. The click handler is set or
			// cleared on every bind, so a reused row never fires for a friend it no longer shows.
			if (friend.getMyfirend() == 0) {
				holder.addedTV.setVisibility(View.GONE);
				holder.add_btn.setVisibility(View.VISIBLE);
				// The handler captures the final local friend, so a tap reports the entry bound at
				// that moment.
				holder.add_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.addFriend(friend);
						}
					}
				});
			} else {
				holder.addedTV.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the button's space in the layout, so the row
				// does not shift when the added marker appears.
				holder.add_btn.setVisibility(View.INVISIBLE);
				holder.add_btn.setOnClickListener(null);
			}
		}
		return convertView;
	}

	class ViewHolder {
		NetworkImageView friend_icon;
		TextView friend_name;
		TextView distance;
		ImageView friend_type;
		View addedTV;
		View add_btn;
	}

	/**
	 * Replaces the backing list and redraws at once. Passing null makes getCount return zero and
	 * empties the view.
	 */
	public void setList(List<SearchedFriend> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Callback for the add button; it receives the friend of the tapped row.
	 */
	public interface FriendNearOnItemClickListener {
		void addFriend(SearchedFriend friend);
	};

	public void setClickListener(FriendNearOnItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

}
