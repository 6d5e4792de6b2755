/*
 * Feeds a contacts list made of three fixed function rows, then friends grouped under
 * initial-letter headers, then an invite header and the invited contacts, in that order. setList
 * and setInvited replace the two data sources and refresh the list. getItemViewType maps each
 * position to one of five row types using the sizes of those sources, and getView and both click
 * listeners derive data indexes from that same layout. Each bound row stores its position as its
 * tag, so the shared listeners can find the row type and route taps to the OnListItemListener.
 * getPositionByStartChar gives the list position of a letter's header, which can be used to jump
 * to that letter.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams") 
public class ContactAdapter extends BaseAdapter {
    
    /**
     * Friends interleaved with synthetic header entries whose isHeader is true; an entry's list
     * position is its index plus 3.
     */
    private List<FriendInfo> m_FriendInfo = null;
    private List<NameValuePair> m_Contacts = null;
    private OnListItemListener m_Handler = null;
    /**
     * Maps an initial letter to the list position of its header row; it is rebuilt on each
     * setList.
     */
    private HashMap<String, Integer> m_IndexMap = new HashMap<String, Integer>();
    
    /**
     * The five row types take the values 0 to 4, the range getViewTypeCount declares.
     */
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_FUNCTION = 0;
    public static final int TYPE_INVITED = 2;
    public static final int TYPE_CONTACT_HEADER = 3;
    public static final int TYPE_INVITED_HEADER = 4;

    public ContactAdapter(OnListItemListener handler){
        this.m_Handler = handler;
    }
    
    public void setInvited(List<NameValuePair> contacts){
        this.m_Contacts = contacts;
        this.notifyDataSetChanged();
    }
    
    /**
     * Sorts the given list in place by FriendInfo's natural order, then copies it into
     * m_FriendInfo, inserting a header before the first friend of each pinyin initial. Example:
     * two friends whose pinyin start with A and B give [A, friend, B, friend] and the index map
     * A→3, B→5. Null or empty input is stored as it is, with an empty index map.
     */
    @SuppressLint("DefaultLocale")
	public void setList(List<FriendInfo> info){
        if(info != null && info.size() > 0){
            Collections.sort(info);
            this.m_FriendInfo = new ArrayList<FriendInfo>();
            this.m_IndexMap = new HashMap<String, Integer>();
            for(int i=0;i<info.size();i++){
                String name = PinyinUtil.converterToPinYin(info.get(i).getRealName());
                String title = "#";
                if (!TextUtils.isEmpty(name)) {
                    // Only the first pinyin character, uppercased, becomes the label; a name whose
                    // conversion is empty is filed under #.
                    title = name.substring(0, 1).toUpperCase(); 
                }
                // A header is added only the first time a label is seen; later friends with that
                // label are appended straight after the previous entry.
                if(!m_IndexMap.containsKey(title)){
                    // list position of the header, after the 3 function rows
                    m_IndexMap.put(title, this.m_FriendInfo.size()+3);
                    FriendInfo temp = new FriendInfo();
                    temp.setRealName(title);
                    temp.isHeader = true;
                    this.m_FriendInfo.add(temp);
                }
                this.m_FriendInfo.add(info.get(i));
            }
        }else{
            this.m_FriendInfo = info;
            this.m_IndexMap = new HashMap<String, Integer>();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int sizeFriend = this.m_FriendInfo == null ? 0 : this.m_FriendInfo.size();
        int sizeInvited = this.m_Contacts == null ? 0 : this.m_Contacts.size();
        // The extra 1 is the invite header row, counted even when there are no invited contacts.
        // With four friend entries and two invited contacts: 1 + 3 + 4 + 2 = 10.
        return 1 + 3 + sizeFriend + sizeInvited;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's data; callers look data up through the lists.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns -1 for a letter with no header, for example when setList received no friends.
     */
    public int getPositionByStartChar(String key){
        if(this.m_IndexMap.containsKey(key))
            return this.m_IndexMap.get(key);
        return -1;
    }
    
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * With four friend entries, positions 0–2 are function rows, 3–6 are friend or header rows, 7
     * is the invite header and 8 onward are invited rows.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_FUNCTION;
        // number of function rows at the top
        int func = 3;
        int size = this.m_FriendInfo == null ? 0 : this.m_FriendInfo.size();
        if(position < func)
            type = TYPE_FUNCTION;
        else if(position >= func && position < func + size)
        	type = this.m_FriendInfo.get(position-func).isHeader ? TYPE_CONTACT_HEADER : TYPE_CONTACT ;
        else if(position == func + size)
            type = TYPE_INVITED_HEADER;
        else 
            type = TYPE_INVITED;
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // ListView recycles views by type, so a reused convertView already has the layout for this
        // type and only new ones are inflated.
        if(convertView == null){
            if(type == TYPE_FUNCTION)
                convertView = View.inflate(parent.getContext(), R.layout.home_contact_list_item, null);
            else if(type == TYPE_CONTACT)
                convertView = View.inflate(parent.getContext(), R.layout.home_contact_list_item, null);
            else if(type == TYPE_CONTACT_HEADER)
            	convertView = View.inflate(parent.getContext(), R.layout.home_contact_header_item, null);
            else if(type == TYPE_INVITED_HEADER)
                convertView = View.inflate(parent.getContext(), R.layout.home_contact_header_item, null);
            else
                convertView = View.inflate(parent.getContext(), R.layout.home_contact_invited_item, null);
        }
        
        if(type == TYPE_FUNCTION){
            // Function row positions 0, 1 and 2 line up with the listener's TYPE_NEW_FRIEND and
            // TYPE_GROUP, with TYPE_NEW_NEARBY reached through the final else.
            if(position == OnListItemListener.TYPE_NEW_FRIEND){
                convertView.findViewById(R.id.contact_icon).setBackgroundResource(R.drawable.icon_new_friend);
                ((TextView)convertView.findViewById(R.id.contact_name)).setText(R.string.new_friend);
            }else if(position == OnListItemListener.TYPE_GROUP){
                convertView.findViewById(R.id.contact_icon).setBackgroundResource(R.drawable.icon_group_chat);
                ((TextView)convertView.findViewById(R.id.contact_name)).setText(R.string.group_chat);
            }else{
                convertView.findViewById(R.id.contact_icon).setBackgroundResource(R.drawable.icon_nearby);
                ((TextView)convertView.findViewById(R.id.contact_name)).setText(R.string.nearby_people);
            }
        }else if(type == TYPE_CONTACT){
            FriendInfo info = this.m_FriendInfo.get(position - 3);
            if(info.getIcon()!=null)
                ((NetworkImageView) convertView.findViewById(R.id.contact_icon)).setImageUrl(info.getIcon(),HttpManager.imageLoader);
            else // clears the url a recycled row still holds, so the default image shows
                ((NetworkImageView) convertView.findViewById(R.id.contact_icon)).setImageUrl(null,HttpManager.imageLoader);
            ((NetworkImageView) convertView.findViewById(R.id.contact_icon)).setDefaultImageResId(R.drawable.list_user_pic);
            ((TextView)convertView.findViewById(R.id.contact_name)).setText(info.getRealName());
        } else if(type == TYPE_CONTACT_HEADER) {
        	FriendInfo header = this.m_FriendInfo.get(position - 3);
            ((TextView)convertView.findViewById(R.id.contact_name)).setText(header.getRealName());
        }else if(type == TYPE_INVITED_HEADER) {
            ((TextView)convertView.findViewById(R.id.contact_name)).setText(R.string.invite);
        }else{
            int size = this.m_FriendInfo == null ? 0 : this.m_FriendInfo.size();
            // The invited index skips the three function rows, the friend entries and the invite
            // header: with four friend entries, position 8 reads invited contact 0.
            NameValuePair user = this.m_Contacts.get(position - size - 3 - 1);
            ((TextView)convertView.findViewById(R.id.contact_name)).setText(user.NAME);
        }
        // The position tag is reapplied on every bind because a recycled view still carries the
        // tag of its previous position.
        convertView.setTag(position);
        convertView.setOnClickListener(m_Listener);
        convertView.setOnLongClickListener(m_Long);
        return convertView;
    }
    
    /**
     * Consumes the long press only on contact rows; other rows return false, so the press is left
     * unhandled.
     */
    public View.OnLongClickListener m_Long = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            int position = (Integer) v.getTag();
            int type = getItemViewType(position);
            if(type == ContactAdapter.TYPE_CONTACT){
                FriendInfo info = m_FriendInfo.get(position - 3);
                m_Handler.onContactLongClick(info);
                handled = true;
            }
            return handled;
        }
    };
    
    /**
     * Taps on header rows do nothing. Function rows pass their position (0–2), invited rows pass
     * the contact's VALUE, and contact rows pass the FriendInfo.
     */
    public View.OnClickListener m_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            int type = getItemViewType(position);
            if(type == ContactAdapter.TYPE_CONTACT){
                FriendInfo info = m_FriendInfo.get(position - 3);
                m_Handler.onContactClick(info);
            }else if(type == ContactAdapter.TYPE_FUNCTION){
                m_Handler.onFunction(position);
            }else if(type == ContactAdapter.TYPE_INVITED){
                int size = m_FriendInfo == null ? 0 : m_FriendInfo.size();
                NameValuePair user = m_Contacts.get(position - size - 3 - 1);
                m_Handler.onInvited(user.VALUE);
            }
        }
    };
    
    /**
     * Receives row taps from the adapter; its TYPE constants are the positions of the three
     * function rows.
     */
    public static interface OnListItemListener{
        
        public static final int TYPE_NEW_FRIEND = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_NEW_NEARBY = 2;

        public void onFunction(int position);
        
        public void onInvited(String contact);
        
        public void onContactLongClick(FriendInfo friend);
        
        public void onContactClick(FriendInfo friend);
    }
    
    /**
     * An invited contact: NAME is the text shown on the row, and VALUE is what onInvited receives.
     */
    public static class NameValuePair{
        public String NAME;
        public String VALUE;
    }
}
