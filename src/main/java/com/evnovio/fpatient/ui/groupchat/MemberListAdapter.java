/*
 * Lists FriendInfo entries as rows with a checkbox, an avatar and a name, for picking members. The
 * picked field holds the selection: 0 is unchecked and changeable, -1 is checked and locked, and
 * any other value is checked. Checkbox changes write back into the entity through the checkbox
 * tag. setData must run before the list asks for a count.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.network.http.HttpManager;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {

	private List<FriendInfo> data;
	private Context mContext;

	public MemberListAdapter(Context context) {
		this.mContext = context;
	}

	public void setData(List<FriendInfo> data){
		this.data = data;
	}
	
	public List<FriendInfo> getData() {
		return this.data;
	}

	@Override
	public int getCount() {
		// data is null until setData is called.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the FriendInfo; callers must use getData().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(mContext, R.layout.member_list_item, null);
			holder.selectBox = (CheckBox) view.findViewById(R.id.selectBox);
			holder.icon = (NetworkImageView) view.findViewById(R.id.member_icon);
			holder.name = (TextView) view.findViewById(R.id.member_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		FriendInfo entity = data.get(position);
		// The tag ties the checkbox to the current entity, so the listener updates the right one
		// after the row is recycled.
		holder.selectBox.setTag(entity);

		if (entity.getPicked() == 0) {
			holder.selectBox.setEnabled(true);
			holder.selectBox.setChecked(false);
		} else if (entity.getPicked() == -1) {
			holder.selectBox.setEnabled(false);
			holder.selectBox.setChecked(true);
		} else {
			holder.selectBox.setEnabled(true);
			holder.selectBox.setChecked(true);
		}

		// setChecked above may fire the listener left from the previous bind. Because the tag
		// already points at this entity, it only writes back this entity's own state: 0 stays 0, a
		// positive value becomes 1, and -1 is untouched.
		holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				FriendInfo info = (FriendInfo)buttonView.getTag();
				// Locked entries (-1) are never changed by a tap.
				if (info.getPicked() != -1) {
					if (isChecked) {
						info.setPicked(1);
						
					} else {
						info.setPicked(0);
					}
				}
			}
		});

		if (entity.getIcon() != null)
			holder.icon.setImageUrl(entity.getIcon(), HttpManager.imageLoader);
		else
			holder.icon.setImageUrl(null, HttpManager.imageLoader);
		holder.icon.setDefaultImageResId(R.drawable.list_user_pic);

		holder.name.setText(entity.getRealName());
		return view;
	}

	class ViewHolder {
		public CheckBox selectBox;
		public TextView name;
		public NetworkImageView icon;
	}
	
}
