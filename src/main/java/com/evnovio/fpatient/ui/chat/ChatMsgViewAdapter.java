/*
 * Binds a list of chat messages to list rows, choosing a left or right bubble layout by sender.
 * Each row is filled according to the message type: text with inline emoticon images, a network
 * image, or a voice clip. Rows are recycled through a ViewHolder kept in the view's tag, and the
 * two view types keep incoming and outgoing layouts from being swapped on reuse. Voice playback
 * goes through the shared AudioManager: tapping a clip toggles it and calls notifyDataSetChanged.
 * getView then asks the manager which clip is playing, so only that row's icon is animated.
 */
package com.evnovio.fpatient.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.evnovio.fpatient.model.vo.ChatMessage;
import com.evnovio.fpatient.network.http.HttpManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMsgViewAdapter extends BaseAdapter {

    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();

    /**
     * 消息记录类型
     */
    public interface IMsgViewType {
        /**
         * A getMsgType() of true maps to this value, which also selects the left layout.
         */
        int IMVT_COM_MSG = 0;   // 对方发送的消息
        int IMVT_TO_MSG = 1;    // 自己发送的消息
    }

    private Context context;
    /**
     * Held by reference, so callers that change the list must call notifyDataSetChanged.
     */
    private List<ChatMessage> data;
    private FriendInfo friendInfo;
    private String doctorIcon; // 自己的头像
    private LayoutInflater mInflater;
    protected AudioManager m_Manager = null;

    public ChatMsgViewAdapter(Context context, List<ChatMessage> data, FriendInfo friendInfo,
                              String doctorIcon, AudioManager manager) {
        this.context = context;
        this.data = data;
        this.friendInfo = friendInfo;
        this.doctorIcon = doctorIcon;
        mInflater = LayoutInflater.from(context);
        m_Manager = manager;
    }

    /**
     * Uses the list's equals-based indexOf, so it returns -1 when the message is absent.
     */
    public int getPosision(ChatMessage msg) {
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

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = data.get(position);

        // Must stay in step with getViewTypeCount, which returns 2. The ListView only hands back a
        // recycled row of the same type, so a left layout is never reused for an outgoing message.
        return message.getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 查看聊天的图片
     */
    private View.OnClickListener m_OnViewImage = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the image URL set when an image row is bound.
            String url = (String) v.getTag();
            v.getContext().startActivity(new Intent(v.getContext(), ViewImageActivity.class).putExtra("url", url));
        }
    };


    /**
     * 播放语音
     */
    private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMessage m = (ChatMessage) v.getTag();
            // The tag is the bound ChatMessage, and its text is what the manager checks and plays.
            if ("audio".equals(m.getType())) {
                if (m_Manager.isPlaying(m.getText()))
                    m_Manager.stop();
                else
                    m_Manager.play(m.getText());

                // Redraws every row, so the previously playing row stops animating and the tapped
                // one starts.
                notifyDataSetChanged();
            }
        }
    };

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = data.get(position);
        boolean isComMsg = message.getMsgType();
        ViewHolder viewHolder = null;
        if (convertView == null) {
            if (isComMsg) {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            } else {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            }

            // The empty listener makes the row clickable, so taps on the row itself are taken here
            // and do nothing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            viewHolder = new ViewHolder();
            viewHolder.type = message.getType();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.ivContent = (NetworkImageView) convertView.findViewById(R.id.iv_chatimg);
            viewHolder.isComMsg = isComMsg;
            viewHolder.lSound = (RelativeLayout) convertView.findViewById(R.id.layout_sound);

            viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic);
            viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);

            viewHolder.lSound.setOnClickListener(m_OnClickListener);

            // The listener keeps isComMsg from the row's first bind; this stays correct on reuse
            // because rows are recycled only within the same view type.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isComMsg) {
                        if (friendInfo != null) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putInt("doctorid", friendInfo.getUserid());
                            bundle.putInt("userid", friendInfo.getUserid());
                            bundle.putString("portrait", friendInfo.getIcon());
                            bundle.putString("realname", friendInfo.getRealName());
                            bundle.putString("notename", friendInfo.getNotename());
                            bundle.putString("describe", friendInfo.getDescribe());
                            bundle.putString("mobile", friendInfo.getMobile());
                            bundle.putInt("usertype", friendInfo.usertype);
                            bundle.putString("describe", friendInfo.getDescribe());

                            intent.putExtras(bundle);
                            // Users of type 2 open DoctorInfoActivity; all others open
                            // FriendInfoActitity.
                            if (friendInfo.usertype == 2) {
                                intent.setClass(context, DoctorInfoActivity.class);
                            } else {
                                intent.setClass(context, FriendInfoActitity.class);
                            }
                            context.startActivity(intent);
                        }
                    }
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Re-tagged on every bind, so a recycled row plays the message it now shows rather than
        // the one it first held.
        viewHolder.lSound.setTag(message);
        if (isComMsg) {
            if (friendInfo != null) {
                viewHolder.icon.setImageUrl(friendInfo.getIcon(), HttpManager.imageLoader);
            }
        } else {
            viewHolder.icon.setImageUrl(doctorIcon, HttpManager.imageLoader);
        }
        viewHolder.tvSendTime.setText(message.getDate());

        if (message.isNeedShowTime()) {
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvSendTime.setVisibility(View.GONE);
        }

        // Each branch sets the visibility of all three content views, since a recycled row may
        // still show another type's content.
        if ("image".equals(message.getType())) {
            viewHolder.ivContent.setTag(message.getText());
            viewHolder.ivContent.setOnClickListener(m_OnViewImage);

            viewHolder.ivContent.setImageUrl(message.getText(), HttpManager.imageLoader);
            viewHolder.ivContent.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.lSound.setVisibility(View.GONE);
        } else if ("text".equals(message.getType())) {
            // 把表情显示在ImageView中
            String regEx = "\\[[\u4e00-\u9fa5]+\\]";
            // Matches one or more CJK ideographs in square brackets. For "hi[笑]" the match runs
            // from 2 to 5, and substring(3, 4) gives the name without brackets that is passed to
            // Expression.getId.
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(message.getText());
            SpannableStringBuilder builder = new SpannableStringBuilder(message.getText());

            while (m.find()) {
                int id = Expression.getId(message.getText().substring(m.start() + 1, m.end() - 1));
                // Only positive ids become image spans; other bracketed names stay as plain text.
                if (id > 0) {
                    builder.setSpan(new ImageSpan(parent.getContext(), id), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.tvContent.setText(builder);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.ivContent.setVisibility(View.GONE);
            viewHolder.lSound.setVisibility(View.GONE);
        } else if ("audio".equals(message.getType())) {
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.ivContent.setVisibility(View.GONE);
            viewHolder.lSound.setVisibility(View.VISIBLE);

            // Incoming messages use the right-named drawables and outgoing ones use the left-named
            // ones.
            int anim = R.drawable.soud_playing_left;
            int back = R.drawable.three_left;
            if (isComMsg) {
                anim = R.drawable.soud_playing_right;
                back = R.drawable.three;
            }

            ImageView img = (ImageView) viewHolder.lSound.findViewById(R.id.img_Playing);

            // The anim resource must be an AnimationDrawable for the casts below;
            // setOneShot(false) loops it while the clip plays.
            if (m_Manager.isPlaying(message.getText())) {
                img.setImageResource(anim);
                ((AnimationDrawable) img.getDrawable()).setOneShot(false);
                ((AnimationDrawable) img.getDrawable()).start();
            } else {
                img.setImageResource(back);
            }
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that a recycled row is rebound without repeated findViewById
     * lookups.
     */
    static class ViewHolder {
        public String type;

        public TextView tvSendTime;
        public TextView tvContent;
        public NetworkImageView ivContent;
        public RelativeLayout lSound;

        public NetworkImageView icon;
        public boolean isComMsg = true;
    }

}
