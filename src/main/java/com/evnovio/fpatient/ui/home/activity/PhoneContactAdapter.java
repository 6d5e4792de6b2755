/*
 * Lists phone contacts, each with an invite button. setData must supply the InviteContact list
 * before the list is shown, because getCount and getView read it directly. setClickListener sets
 * the InviteListener that clicks are forwarded to. getView inflates a row once and caches its
 * views in ViewHolder. It grays and disables the button for contacts already invited; otherwise a
 * click calls the listener and marks the contact invited.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.InviteContact;

import java.util.List;

public class PhoneContactAdapter extends BaseAdapter{
	private List<InviteContact> data;
	private Context mContext;
	private InviteListener clickListener;
	
	public PhoneContactAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<InviteContact> data) {
		this.data = data;
	}
	
	public void setClickListener(InviteListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.home_contact_list_item, null);
			holder.contact_icon = (NetworkImageView) view.findViewById(R.id.contact_icon);
			holder.contact_name = (TextView) view.findViewById(R.id.contact_name);
			holder.contact_invite = (TextView) view.findViewById(R.id.contact_invite);
			holder.contact_invite.setVisibility(View.VISIBLE);
			// The button's own colors are captured once per inflated row so they can be restored
			// after the row was grayed.
			holder.invite_colors = holder.contact_invite.getTextColors();
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		final InviteContact contact = data.get(position);
		holder.contact_icon.setDefaultImageResId(contact.getPic());
		holder.contact_name.setText(contact.getName());
		if(contact.getInvited() == 1){
			holder.contact_invite.setTextColor(mContext.getResources().getColor(R.color.gray));
			holder.contact_invite.setClickable(false);
		}else{
			// a recycled row may have been grayed for an invited contact
			holder.contact_invite.setTextColor(holder.invite_colors);
			holder.contact_invite.setClickable(true);
			holder.contact_invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.inviteContact(contact);
					// The invited flag is set only in memory after the listener returns; the row
					// turns gray the next time it is bound.
					contact.setInvited(1);
				}
			});
		}
		return view;
	}
	
	class ViewHolder{
		NetworkImageView contact_icon;
		TextView contact_name;
		TextView contact_invite;
		ColorStateList invite_colors;
	}

	public interface InviteListener{
		void inviteContact(InviteContact contact);
	}
}
