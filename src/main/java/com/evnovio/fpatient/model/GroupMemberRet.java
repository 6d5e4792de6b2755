/*
 * Read-only group member. It is Serializable because GroupChatActivity puts an ArrayList of them
 * into the Bundle for GroupInfoActivity. userid and usertype identify the person, while id numbers
 * the membership.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 群成员（get.chat.user）：id 为成员记录编号，role 为 2 时是群主。
 */
public class GroupMemberRet implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userid;
	private int usertype;
	private String name;
	private String icon;
	private int role;

	public int getId() {
		return id;
	}

	public int getUserid() {
		return userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getRole() {
		return role;
	}
}
