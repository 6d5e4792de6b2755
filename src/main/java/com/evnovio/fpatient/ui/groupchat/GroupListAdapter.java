/*
 * Supplies a list view with one row per group, showing the group icon loaded from its URL and the
 * group name. setData only swaps the list reference, so rows change once the adapter is notified.
 * getView inflates group_list_item only for a new row and keeps its two views in a ViewHolder
 * stored as the row's tag, so recycled rows skip the lookups.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.network.http.HttpManager;

import java.util.List;

/**
 * 群组列表：群头像和群名称
 */
public class GroupListAdapter extends BaseAdapter {

	private List<GroupListRet> data;
	private Context mContext;

	public GroupListAdapter(Context context) {
		this.mContext = context;
	}

	public void setData(List<GroupListRet> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list, before setData is called, counts as empty, so the list shows no rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated; a recycled row already carries its holder in the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(mContext, R.layout.group_list_item, null);
			holder.icon = (NetworkImageView) view.findViewById(R.id.contact_icon);
			holder.name = (TextView) view.findViewById(R.id.group_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		GroupListRet group = data.get(position);
		// Default and error images are set on every bind, so a row shows the group placeholder
		// while its icon loads or when the URL fails.
		holder.icon.setDefaultImageResId(R.drawable.icon_group_chat);
		holder.icon.setErrorImageResId(R.drawable.icon_group_chat);
		holder.icon.setImageUrl(group.getIcon(), HttpManager.imageLoader);
		holder.name.setText(group.getName());
		return view;
	}

	class ViewHolder {
		public NetworkImageView icon;
		public TextView name;
	}
}
