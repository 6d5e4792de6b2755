/*
 * Backs a list of recent conversations: notifyData sorts the incoming MainBean list newest-first
 * by originTime, saves it to CacheData under a key built from "near" plus the current user id,
 * keeps it and calls notifyDataSetChanged, after which getView binds each row. Rows of type 1 show
 * one contact's avatar and name, and every other type shows a group icon and group name. Both
 * kinds show the unread count, a preview of the last message and the time. ViewHolder caches each
 * row's child views in a SparseArray kept in the row's tag, so a recycled row looks each id up
 * once.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MainBean;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.tools.CacheData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearlyAdapter extends BaseAdapter {
	/**
	 * The rows shown. notifyData assigns the caller's list here without copying it, so later
	 * changes the caller makes to that list are what getView reads.
	 */
	List<MainBean> listPatientInfos = new ArrayList<MainBean>();
	Context context;
	/**
	 * Cache key, set in notifyData to "near" followed by the user id; user 42 gives "near42".
	 */
	String NEAR = "";
	public NearlyAdapter(Context context) {
		this.context = context;
		
	}

	public int getCount() {
		return listPatientInfos.size();
	}

	public MainBean getItem(int position) {
		return listPatientInfos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.home_patient_list_item, parent, false);
		}
		// Fetched through ViewHolder, so a recycled convertView reuses the child views it already
		// found.
		NetworkImageView icon = ViewHolder.get(convertView,
				R.id.home_patient_icon);
		TextView name = ViewHolder.get(convertView, R.id.home_patient_name);
		TextView topMessage = ViewHolder.get(convertView, R.id.home_top_messgae);
		TextView view = ViewHolder.get(convertView, R.id.home_symptom);
		TextView time = ViewHolder.get(convertView, R.id.home_time);
		TextView messageCount = ViewHolder.get(convertView, R.id.home_patient_msg_count);

		// Type 1 is bound as a one-to-one conversation; any other value takes the group branch
		// under default.
		switch (getItem(position).type) {
		case 1:
			icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
			icon.setErrorImageResId(R.drawable.default_avatar_shadow);
			icon.setTag(getItem(position).userId1);
			String tag = String.valueOf(icon.getTag());
			int acquireId1 = Integer.valueOf(tag);
			 
			// The avatar URL is loaded only when icon1 is non-blank; otherwise an empty URL drops a
			// recycled row's avatar and the default avatar set above shows.
			if (acquireId1 == getItem(position).userId1 && getItem(position).icon1 != null&&!getItem(position).icon1.equals("")&&getItem(position).icon1.trim().length()>0) {
				icon.setErrorImageResId(R.drawable.list_user_pic);
				icon.setImageUrl(getItem(position).icon1, HttpManager.imageLoader);
			} else {
				icon.setImageUrl("", HttpManager.imageLoader);
			}
			// With a non-blank note name the contact's name follows it in brackets, so note "Mom"
			// with name "Li Hua" gives "Mom(Li Hua)". Without a note, name1 is shown alone. A null
			// name1 leaves the name empty even if a note exists.
			String originName = "";
			if (getItem(position).name1 != null) {
				if(getItem(position).notename==null||getItem(position).notename.trim().length()<=0){
						originName = getItem(position).name1;
				}else{
					originName = getItem(position).notename+"("+getItem(position).name1+")";
				}
			}
			// Everything from the first '(' to the end is grayed, so in "Mom(Li Hua)" the span
			// covers "(Li Hua)". A plain name1 that contains '(' is grayed from that point as
			// well.
			int startPos = originName.indexOf('(');
			
			if (-1 != startPos) {
				SpannableString s = new SpannableString(originName);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
						parent.getResources().getColor(R.color.gray));
				s.setSpan(foregroundColorSpan, startPos, originName.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				name.setText(s);
			} 
			else {
				name.setText(originName);
			}
			
			// The badge is hidden at zero, but its text is still set below, so a recycled row
			// never keeps an old count.
			if (getItem(position).msgCount == 0) {
				messageCount.setVisibility(View.GONE);
			} else {
				messageCount.setVisibility(View.VISIBLE);
			}
			messageCount.setText(String.valueOf(getItem(position).msgCount));
			
			// Media messages arrive as the literal words image or audio and are shown as bracketed
			// labels for picture and voice. A blank preview becomes INVISIBLE rather than GONE, so
			// the row layout keeps its space.
			if(getItem(position).topMessage!=null&&getItem(position).topMessage.trim().length()>0){
					if("image".equals(getItem(position).topMessage)){
						topMessage.setText("[图片]");
					}else if("audio".equals(getItem(position).topMessage)){
						topMessage.setText("[语音]");
					}else{
						topMessage.setText(getItem(position).topMessage);
					}
				topMessage.setVisibility(View.VISIBLE);
			}else{
				 topMessage.setVisibility(View.INVISIBLE);
			}
			
			time.setText(getItem(position).time);
			 
			break;
		default:
			icon.setDefaultImageResId(R.drawable.icon_group_chat);
			icon.setErrorImageResId(R.drawable.icon_group_chat);
			// An empty URL drops any avatar a recycled type-1 row was loading, so the group icon
			// set as default shows instead.
			icon.setImageUrl("", HttpManager.imageLoader);
			name.setText(getItem(position).name);
			if (getItem(position).msgCount == 0) {
				messageCount.setVisibility(View.GONE);
			} else {
				messageCount.setVisibility(View.VISIBLE);
			}
			messageCount.setText(String.valueOf(getItem(position).msgCount));
			
			if(getItem(position).topMessage!=null&&getItem(position).topMessage.trim().length()>0){
				if("image".equals(getItem(position).topMessage)){
					topMessage.setText("[图片]");
				}else if("audio".equals(getItem(position).topMessage)){
					topMessage.setText("[语音]");
				}else{
					topMessage.setText(getItem(position).topMessage);
				}
				topMessage.setVisibility(View.VISIBLE);
			}else{
				 topMessage.setVisibility(View.INVISIBLE);
			}
			
			time.setText(getItem(position).time);
			 
			break;
		}
		return convertView;
	}

	/**
	 * 返回当前的数据
	 */
	public List<MainBean> returnList() {
		return listPatientInfos;
	}

	/**
	 * 当需要更改数据的时候,调用该方法
	 * 
	 * @param listPatientInfos
	 */
	public void notifyData(List<MainBean> listPatientInfos) {
		// Sorts the caller's list in place before caching it, so the cache and the adapter both
		// hold newest-first order.
		sortCompa(listPatientInfos);
		UserInfo userInfo = FPatientApplication.getUserInfo();
		NEAR = "near" + userInfo.getUserId();
		if(NEAR!=null){
			// The old entry is deleted before the new list is saved under the same key.
			CacheData.deleteDataCache(NEAR);
			CacheData.saveObject(listPatientInfos, NEAR);
		}
		this.listPatientInfos = listPatientInfos;
		notifyDataSetChanged();
	}
	
	/**
	 * Orders by originTime descending; null or empty lists are left as they are. Equal times
	 * compare as 0, and because Collections.sort is stable those items keep their input order.
	 */
	public void sortCompa(List<MainBean> listMain){
		if(listMain!=null&&listMain.size()>0){
			Collections.sort(listMain,new Comparator<MainBean>(){
				@Override
				public int compare(MainBean lhs, MainBean rhs) {
					long time1 = lhs.originTime;
					long time2 = rhs.originTime;
					// Comparing instead of subtracting gives a correct sign for any two long
					// values; lhs 200 and rhs 100 returns -1, so 200 sorts first.
					return time1>time2?-1:(time1<time2?1:0);
				}
				
			});
		}
	}
	

	/**
	 * ViewHolder class.
	 */
	public static class ViewHolder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			// The row's tag holds the SparseArray cache, so nothing else may set this view's tag.
			// The first call on a freshly inflated row creates the cache and stores it.
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			// Each id is searched with findViewById on first use and then served from the cache.
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

}
