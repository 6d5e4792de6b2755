/*
 * Adapts a list of friend applications to rows that show the applicant's avatar, name and an
 * action button. Rows are recycled through a ViewHolder kept in each view's tag. When getIsaudit
 * is 1, the button is grey, has no background or listener, and shows the confirmed text. Otherwise
 * it is green and clickable, and a click passes that row's application to the registered listener.
 * setList swaps in the caller's list and refreshes the rows.
 */
package com.evnovio.fpatient.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.vo.FriendApply;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.CollectionUtils;

import java.util.List;

public class FriendApplyAdapter extends BaseAdapter {

    private Context mContext;
    private List<FriendApply> list;
    private OnItemClickListener clickListener;

    public FriendApplyAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows, so the adapter can be attached before setList
        // is called.
        return CollectionUtils.isEmpty(list) ? 0 : list.size();
    }

    @Override
    public FriendApply getItem(int position) {
        return CollectionUtils.isEmpty(list) ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_friend_apply, null);
            holder.apply_icon = (NetworkImageView) convertView.findViewById(R.id.apply_icon);
            holder.apply_name = (TextView) convertView.findViewById(R.id.apply_name);
            holder.agree_apply = (TextView) convertView.findViewById(R.id.agree_apply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FriendApply apply = getItem(position);
        if (apply != null) {
            // Default and error images are set on every bind because a recycled view may come from
            // any earlier row.
            holder.apply_icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
            holder.apply_icon.setErrorImageResId(R.drawable.default_avatar_shadow);
            if (!TextUtils.isEmpty(apply.getIcon())) {
                holder.apply_icon.setImageUrl(apply.getIcon().trim(), HttpManager.imageLoader);
            } else {
                // A null URL clears whatever image the recycled view showed before, so the default
                // avatar appears.
                holder.apply_icon.setImageUrl(null, HttpManager.imageLoader);
            }
            holder.apply_name.setText(apply.getRealName());

            // Both branches set the colour, background, listener and text, so a recycled view
            // never keeps another row's button state.
            if (apply.getIsaudit() == 1) {
                holder.agree_apply.setTextColor(mContext.getResources().getColor(R.color.button_gray));
                holder.agree_apply.setBackgroundResource(0);
                holder.agree_apply.setOnClickListener(null);
                holder.agree_apply.setText(R.string.news_confirmed);
            } else {
                holder.agree_apply.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.agree_apply.setBackgroundResource(R.drawable.solid_corner_light_green_bg);
                // The listener captures this row's application. The null check means clicks do
                // nothing until setClickListener has been called.
                holder.agree_apply.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onAgree(apply);
                        }
                    }
                });
                holder.agree_apply.setText(R.string.appointment_confirm);
            }
        }
        return convertView;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list appear
     * after the next notify.
     */
    public void setList(List<FriendApply> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onAgree(FriendApply apply);
    }

    class ViewHolder {
        NetworkImageView apply_icon;
        TextView apply_name;
        TextView agree_apply;
    }
}
