/*
 * Feeds a ListView of ranked users built from SearchedFriend entries. setList stores the list and
 * redraws. getView binds each entry's avatar and name to a recycled row and styles the add button
 * by friendship state. Taps on the button for someone not yet a friend go to the OnAddListener
 * given to setListener. For an existing friend, the button stays visible with a gray background
 * and no click handler, rather than being hidden.
 */
package com.evnovio.fpatient.ui.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.SearchedFriend;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.CollectionUtils;

import java.util.List;

public class FriendRankAdapter extends BaseAdapter {
	private List<SearchedFriend> list;
	private Context mContext;
	private OnAddListener listener;

	public FriendRankAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero rows, so the ListView can hold this adapter before
		// any data arrives.
		return CollectionUtils.isNotEmpty(list) ? list.size() : 0;
	}

	@Override
	public SearchedFriend getItem(int position) {
		return CollectionUtils.isEmpty(list) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The row is inflated and its views looked up only on the first use; recycled rows get
		// their holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View
					.inflate(mContext, R.layout.item_friend_rank, null);
			holder.doctor_icon = (NetworkImageView) convertView
					.findViewById(R.id.doctor_icon);
			holder.doctor_name = (TextView) convertView
					.findViewById(R.id.doctor_name);
			holder.doctor_hospital = (TextView) convertView
					.findViewById(R.id.doctor_hospital);
			holder.doctor_title = (TextView) convertView
					.findViewById(R.id.doctor_title);
			holder.doctor_profession = (TextView) convertView
					.findViewById(R.id.doctor_profession);
			holder.add_btn = (TextView) convertView.findViewById(R.id.add_btn);
			holder.praise = (TextView) convertView.findViewById(R.id.praise);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getItem returns the entry at this position; a null entry skips binding and leaves the
		// row as it was.
		final SearchedFriend friend = getItem(position);
		if (friend != null) {
			holder.doctor_icon
					.setDefaultImageResId(R.drawable.doctor_ranking_preinstall_pic);
			// With no icon URL, the image request is cleared so the default picture replaces any
			// avatar left from a reused row.
			if (friend.getIcon() != null) {
				holder.doctor_icon
						.setErrorImageResId(R.drawable.doctor_ranking_preinstall_pic);
				holder.doctor_icon.setImageUrl(friend.getIcon(),
						HttpManager.imageLoader);
			} else {
				holder.doctor_icon.setImageUrl(null, HttpManager.imageLoader);
			}
			holder.doctor_name.setText(friend.getRealname());
			// 0 means not yet friends, so the row gets a green background and a live handler.
			// Otherwise the background turns gray and the handler is removed, so a recycled row
			// never adds the wrong person.
			if (friend.getMyfirend() == 0) {
				holder.add_btn.setBackgroundResource(R.drawable.solid_corner_light_green_bg);
				holder.add_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onAddFriend(friend);
						}
					}
				});
			} else {
				holder.add_btn.setBackgroundResource(R.drawable.solid_corner_light_gray_bg);
				holder.add_btn.setOnClickListener(null);
			}

		}

		return convertView;
	}

	class ViewHolder {
		NetworkImageView doctor_icon;
		TextView doctor_name;
		TextView doctor_hospital;
		TextView doctor_title;
		TextView doctor_profession;
		TextView add_btn;
		TextView praise;
	}

	/**
	 * Keeps the given list, not a copy, and redraws immediately.
	 */
	public void setList(List<SearchedFriend> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Called with the friend whose add button was tapped.
	 */
	public interface OnAddListener {
		void onAddFriend(SearchedFriend friend);
	}

	public void setListener(OnAddListener listener) {
		this.listener = listener;
	}
}
