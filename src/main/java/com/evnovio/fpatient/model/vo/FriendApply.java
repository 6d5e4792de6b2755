/*
 * Read-only friend request. Fields keep the reply's mixed-case names UserName and RealName, and
 * isaudit is an int flag that stays 0 until filled.
 */
package com.evnovio.fpatient.model.vo;

/**
 * 好友申请（get.friend.invitation）：isaudit 为 1 时已同意。
 */
public class FriendApply {
	private int id;
	private int usertype;
	private String UserName;
	private String RealName;
	private String icon;
	private int isaudit;

	public int getId() {
		return id;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getUserName() {
		return UserName;
	}

	public String getRealName() {
		return RealName;
	}

	public String getIcon() {
		return icon;
	}

	public int getIsaudit() {
		return isaudit;
	}
}
