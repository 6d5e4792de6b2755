/*
 * Serializable bean for one contact: profile fields, the latest message text and its type, a
 * count, a time kept both as a long and as a string, and int flags, reached through plain getters
 * and setters except usertype and isHeader, which are public fields. Its compareTo gives the sort
 * order, keyed on the pinyin form of RealName, so a sorted list of these groups contacts
 * alphabetically by converted name.
 */
package com.evnovio.fpatient.model;

import com.evnovio.fpatient.utils.PinyinUtil;

import java.io.Serializable;

import org.apache.http.util.TextUtils;

public class FriendInfo implements Serializable, Comparable {
	private static final long serialVersionUID = 8528894474723230858L;

	/**
	 * compareTo never looks at userid, so two contacts whose names convert to the same pinyin,
	 * ignoring case, compare as 0.
	 */
	private int userid;
	private String icon;
	private String UserName;
	private String RealName;
	private int online;
	private String Gender;
	private String Email;
	private String Mobile;
	private String topMessage; // 聊天内容
	private String msgType;
	private int msgCount;
	private int minmsgid;
	/**
	 * originTime and time are set separately and nothing here derives one from the other, so a
	 * caller changing the received time must update both.
	 */
	private long originTime;// 收到的时间
	private String time; // 收到的时间
	private String notename;
	private String describe; // 签名
	private int type;
	private int picked;
	public int usertype;
	/**
	 * Public, starts false and is left out of toString.
	 */
	public boolean isHeader = false;

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		// Assigns without this. because the parameter's lowercase initial already differs from the
		// field name; the same holds for the other capitalised fields, and renaming either side to
		// match would turn the line into a self-assignment.
		UserName = userName;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getTopMessage() {
		return topMessage;
	}

	/**
	 * The getter and setter pair is named TopMessageType but reads and writes the msgType field.
	 */
	public String getTopMessageType() {
		return msgType;
	}

	public void setTopMessageType(String type) {
		this.msgType = type;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public int getMinmsgid() {
		return minmsgid;
	}

	public void setMinmsgid(int minmsgid) {
		this.minmsgid = minmsgid;
	}

	public long getOriginTime() {
		return originTime;
	}

	public void setOriginTime(long originTime) {
		this.originTime = originTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNotename() {
		return notename;
	}

	public void setNotename(String notename) {
		this.notename = notename;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPicked() {
		return picked;
	}

	public void setPicked(int picked) {
		this.picked = picked;
	}

	@Override
	public String toString() {
		// Leaves out msgType, usertype and isHeader.
		return "FriendInfo [userid=" + userid + ", icon=" + icon
				+ ", UserName=" + UserName + ", RealName=" + RealName
				+ ", online=" + online + ", Gender=" + Gender + ", Email="
				+ Email + ", Mobile=" + Mobile + ", topMessage=" + topMessage
				+ ", msgCount=" + msgCount 
				+ ", minmsgid=" + minmsgid
				+ ", originTime=" + originTime + ", time=" + time
				+ ", notename=" + notename + ", describe=" + describe
				+ ", type=" + type + ", picked=" + picked + "]";
	}

	/**
	 * Raw Comparable, so the argument is cast to FriendInfo; any other type throws
	 * ClassCastException. Both names go through pinyin conversion on every call, so a sort repeats
	 * that work for each comparison. When this entry's pinyin is empty, the result is -1, or 0 when
	 * the other's is empty too, so such entries go to the front. Otherwise the pinyin strings are
	 * compared ignoring case, so letters sort alike whatever their case.
	 */
	@Override
	public int compareTo(Object another) {
		String name_origin = PinyinUtil.converterToPinYin(getRealName());
		String name_another = PinyinUtil
				.converterToPinYin(((FriendInfo) another).getRealName());
		// A non-empty name compared with one that converts to empty gives a positive result, which
		// matches the -1 returned from the other side and keeps the order consistent.
		return TextUtils.isEmpty(name_origin) ? (TextUtils.isEmpty(name_another) ? 0 : -1) : name_origin
				.compareToIgnoreCase(name_another);
	}
}
