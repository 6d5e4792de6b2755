/*
 * Binds ChatMessage entries to chat bubble rows for a group chat. Rows use the left layout when
 * getMsgType() is true and the right layout otherwise. getView inflates a row once and caches its
 * child views in a ViewHolder. On every bind it then sets the avatar, the send time and one of
 * three content views: image, text or audio. The avatar is looked up by user id in memberList for
 * incoming messages, and myIcon is used for the user's own. Image taps open ViewImageActivity.
 * Audio taps toggle playback through the shared AudioManager, then call notifyDataSetChanged so
 * every audio row redraws its playing or stopped icon from isPlaying.
 */
package com.evnovio.fpatient.ui.groupchat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.foatient.sound.AudioManager;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.GroupMemberRet;
import com.evnovio.fpatient.model.vo.ChatMessage;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.chat.Expression;
import com.evnovio.fpatient.ui.chat.DoctorInfoActivity;
import com.evnovio.fpatient.ui.chat.FriendInfoActitity;
import com.evnovio.fpatient.ui.chat.ViewImageActivity;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMsgAdapter extends BaseAdapter {

	private final static String TAG = GroupMsgAdapter.class.getSimpleName();

	private Context context;

	protected AudioManager m_Manager = null;

	private List<ChatMessage> data = null;
	private List<GroupMemberRet> memberList = null;
	private String myIcon;

	private LayoutInflater mInflater;

	public GroupMsgAdapter(Context context, List<ChatMessage> data,
						   List<GroupMemberRet> memberList, String icon, AudioManager manager) {
		this.context = context;
		this.data = data;
		this.memberList = memberList;

		myIcon = icon;
		mInflater = LayoutInflater.from(context);
		m_Manager = manager;
	}
	
	/**
	 * Uses List.indexOf, so the match goes through ChatMessage.equals and an absent message gives
	 * -1.
	 */
	public int getPosision(ChatMessage msg){
		return data.indexOf(msg);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView only passes getView a convertView of the same type, so a recycled row always has
	 * the layout side that fits the message.
	 */
	public int getItemViewType(int position) {
		ChatMessage item = data.get(position);
		return item.getMsgType() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, here the two
		// IMsgViewType constants.
		return 2;
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage entity = data.get(position);
		boolean isComMsg = entity.getMsgType();

		ViewHolder viewHolder;
		if (convertView == null) {
			if (isComMsg) {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
			}
			// An empty listener still makes the row clickable, so the row itself consumes taps on
			// it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			viewHolder = new ViewHolder();

			// Set only when the row is inflated and not updated on reuse; the content branches
			// below read entity.getType() instead.
			viewHolder.type = entity.getType();
			viewHolder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_sendtime);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_chatcontent);
			viewHolder.icon = (NetworkImageView) convertView
					.findViewById(R.id.iv_userhead);
			viewHolder.ivContent = (NetworkImageView) convertView
					.findViewById(R.id.iv_chatimg);
			viewHolder.isComMsg = isComMsg;
			viewHolder.lSound = (RelativeLayout) convertView.findViewById(R.id.layout_sound);

			// Set once per inflated row, so a null, unknown or failed avatar URL shows
			// list_user_pic.
			viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic);
			viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);

			// One listener serves every sound layout and finds its message through the tag set on
			// each bind.
			viewHolder.lSound.setOnClickListener(m_OnClickListener);

			// The member comes from the view tag, which is set on every bind below. A null tag, as
			// on own messages or for an unknown member, opens nothing. Usertype 2 goes to
			// DoctorInfoActivity; other values go to FriendInfoActitity, replacing the class given to
			// the Intent constructor.
			viewHolder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						GroupMemberRet friendInfo = (GroupMemberRet) v.getTag();
						if (friendInfo != null) {
							Intent intent = new Intent(context, FriendInfoActitity.class);
							Bundle bundle = new Bundle();
							FriendInfo info = new FriendInfo();

							info.setUserid(friendInfo.getUserid());
							info.setIcon(friendInfo.getIcon());
							info.setRealName(friendInfo.getName());
							bundle.putSerializable("friend", info);
							bundle.putInt("doctorid", friendInfo.getUserid());
							bundle.putInt("userid", friendInfo.getUserid());
							bundle.putString("portrait", friendInfo.getIcon());
							bundle.putString("realname", friendInfo.getName());
							bundle.putString("notename", friendInfo.getName());
							bundle.putInt("usertype", friendInfo.getUsertype());

							intent.putExtras(bundle);

							if (friendInfo.getUsertype() == 2) {
								intent.setClass(context, DoctorInfoActivity.class);
							} else {
								intent.setClass(context, FriendInfoActitity.class);
							}

							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					}
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The avatar tag must follow the message shown, also in recycled views
		if (isComMsg) {
			viewHolder.icon.setTag(getMemberInfoById(entity.getUserId()));
		} else {
			viewHolder.icon.setTag(null);
		}

		// Lets the shared m_OnClickListener know which message's audio this row toggles.
		viewHolder.lSound.setTag(entity);

		// An incoming sender with no matching member gets a null URL, so the avatar falls back to
		// the default image instead of keeping a picture from a recycled row.
		if (isComMsg) {
			GroupMemberRet info = getMemberInfoById(entity.getUserId());
			if (info != null) {
				viewHolder.icon.setImageUrl(info.getIcon(), HttpManager.imageLoader);
			} else {
				viewHolder.icon.setImageUrl(null, HttpManager.imageLoader);
			}
		} else {
			viewHolder.icon.setImageUrl(myIcon, HttpManager.imageLoader);

		}

		viewHolder.tvSendTime.setText(entity.getDate());

		// The date text is always written, but it stays hidden unless the message asks for the
		// time to be shown.
		if (entity.isNeedShowTime()) {
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvSendTime.setVisibility(View.GONE);
		}

		// Each branch sets the visibility of all three content views, so a recycled row shows no
		// leftovers from another type. A type other than image, text or audio leaves the previous
		// visibility in place.
		if ("image".equals(entity.getType())) {
			// The tag carries the image URL for m_OnViewImage.
			viewHolder.ivContent.setTag(entity.getText());
			viewHolder.ivContent.setOnClickListener(m_OnViewImage);
			viewHolder.ivContent.setImageUrl(entity.getText(), HttpManager.imageLoader);
			viewHolder.ivContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.GONE);
		} else if ("text".equals(entity.getType())) {
			// Matches a bracketed run of one or more CJK ideographs in U+4E00 to U+9FA5. For
			// "ok[AB]", where A and B are such characters, find() gives start 2 and end 6.
			String regEx = "\\[[\u4e00-\u9fa5]+\\]";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(entity.getText());

			SpannableStringBuilder builder = new SpannableStringBuilder(entity.getText());

			while (matcher.find()) {
				// Strips the brackets, so the example passes the substring from 3 to 5. Only a
				// positive id gets a span, and any other bracketed text stays as typed.
				int id = Expression.getId(entity.getText().substring(
						matcher.start() + 1, matcher.end() - 1));
				if (id > 0) {
					// The image replaces the whole bracketed range, brackets included.
					ImageSpan span = new ImageSpan(parent.getContext(), id);
					builder.setSpan(span, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			viewHolder.tvContent.setText(builder);

			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.GONE);
		} else if ("audio".equals(entity.getType())) {
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.VISIBLE);

			// Outgoing messages keep the _left drawables, and incoming ones switch to
			// soud_playing_right and three.
			int soundPlayId = R.drawable.soud_playing_left;
			int soundStopId = R.drawable.three_left;
			if (isComMsg) {
				soundPlayId = R.drawable.soud_playing_right;
				soundStopId = R.drawable.three;
			}

			ImageView img = (ImageView) viewHolder.lSound.findViewById(R.id.img_Playing);
			// The cast needs the playing drawable to be an AnimationDrawable. setOneShot(false)
			// makes it loop until the row is rebound as stopped.
			if (m_Manager.isPlaying(entity.getText())) {
				img.setImageResource(soundPlayId);
				((AnimationDrawable)img.getDrawable()).setOneShot(false);
				((AnimationDrawable)img.getDrawable()).start();
			} else {
				img.setImageResource(soundStopId);
			}
		}

		return convertView;
	}

	/**
	 * Opens the full image using the URL stored in the tapped view's tag.
	 */
	private View.OnClickListener m_OnViewImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String uri = (String) v.getTag();
			v.getContext().startActivity(new Intent(v.getContext(), ViewImageActivity.class).putExtra("url", uri));
		}
	};

	/**
	 * notifyDataSetChanged rebinds every visible row, so the row that stopped and the row that
	 * started both update their icons.
	 */
	private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)  {
			ChatMessage entity = (ChatMessage) v.getTag();
			if ("audio".equals(entity.getType())) {
				if (m_Manager.isPlaying(entity.getText())) {
					m_Manager.stop();
				} else {
					m_Manager.play(entity.getText());
				}
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Caches the child views of one inflated row. type and isComMsg reflect only the message that
	 * row was first inflated for.
	 */
	static class ViewHolder {
		public String type;
		public TextView tvSendTime;
		public TextView tvContent;
		public NetworkImageView icon;
		public NetworkImageView ivContent;
		public boolean isComMsg = true;
		public RelativeLayout lSound;
	}

	/**
	 * Linear scan in which the first member with a matching user id wins. Returns null for a null
	 * or empty list or for no match.
	 */
	private GroupMemberRet getMemberInfoById(int id) {
		if (memberList == null || memberList.size() <= 0) {
			return null;
		}

		for (GroupMemberRet info: memberList) {
			if (info.getUserid() == id) {
				return info;
			}
		}
		return null;
	}
}
