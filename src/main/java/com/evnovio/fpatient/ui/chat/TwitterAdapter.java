/*
 * Lists TwitterInfo content one row each, and opens EditTwitterActivity for the tapped item.
 * setData keeps the caller's list and redraws. getCount treats a null list as empty, so the list
 * shows nothing until setData is called.
 */
package com.evnovio.fpatient.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.TwitterInfo;

import java.util.List;

/**
 * 医生说说列表，点击一条打开编辑页
 */
public class TwitterAdapter extends BaseAdapter {
	private Context mContext;
	private List<TwitterInfo> list;

	public TwitterAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<TwitterInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public TwitterInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_twitter, null);
			// The listener is set once per inflated row and reads the item from the tag. getView
			// refreshes that tag on every reuse, so a recycled row opens the item it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, EditTwitterActivity.class);
					// The key is the class simple name, TwitterInfo; the edit screen must read the
					// same key.
					intent.putExtra(TwitterInfo.class.getSimpleName(),
							(TwitterInfo) v.getTag());
					mContext.startActivity(intent);
				}
			});
		}
		TwitterInfo info = getItem(position);
		convertView.setTag(info);
		((TextView) convertView.findViewById(R.id.tContent)).setText(info.getContent());
		return convertView;
	}
}
