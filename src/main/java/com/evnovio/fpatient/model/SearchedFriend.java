/*
 * Read-only search hit with no setters or constructor, so unset fields keep 0 or null. myfirend
 * and distance are plain ints.
 */
package com.evnovio.fpatient.model;

/**
 * 搜索到的用户（get.search.user）：myfirend 为 0 时还不是好友，distance 单位为米。
 */
public class SearchedFriend {
	private int userid;
	private int usertype;
	private String realname;
	private String icon;
	private int myfirend;
	private int distance;

	public int getUserid() {
		return userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getRealname() {
		return realname;
	}

	public String getIcon() {
		return icon;
	}

	public int getMyfirend() {
		return myfirend;
	}

	public int getDistance() {
		return distance;
	}
}
