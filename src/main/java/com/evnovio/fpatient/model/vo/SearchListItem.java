/*
 * Search row with setters for id, names, icon and type. lastmsgid has only a getter, so items
 * built through the setters return null for it.
 */
package com.evnovio.fpatient.model.vo;

/**
 * 搜索列表中的一项。
 */
public class SearchListItem {
	private int userId;
	private String name;
	/**
	 * Held apart from name, so each can be set and shown independently.
	 */
	private String notename;
	private String icon;
	private String lastmsgid;
	private int usertype;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotename() {
		return notename;
	}

	public void setNotename(String notename) {
		this.notename = notename;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLastmsgid() {
		return lastmsgid;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
}
