/*
 * Group record that travels between screens. GroupChatActivity reads it from the groupInfo extra
 * and passes it on in a Bundle, which is why it is Serializable. Several fields have only setters,
 * and total has only a getter.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 群组（get.chat.group）；total 为群组总数。
 */
public class GroupListRet implements Serializable {
	/**
	 * A fixed value keeps serialized copies readable while the class shape stays compatible;
	 * GroupInfoRet declares the same value.
	 */
	private static final long serialVersionUID = 1L;

	private int groupid;
	private int userid;
	private int usertype;
	private String name;
	private String icon;
	private int flag;
	private int taxis;
	private double lng;
	private double lat;
	private int visible;
	private int allowdisturb;
	/**
	 * No setter, so it keeps whatever value the object was built with.
	 */
	private int total;

	/**
	 * GroupChatActivity uses this id as the groupid of every request and stored row.
	 */
	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setTaxis(int taxis) {
		this.taxis = taxis;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public int getAllowdisturb() {
		return allowdisturb;
	}

	public void setAllowdisturb(int allowdisturb) {
		this.allowdisturb = allowdisturb;
	}

	public int getTotal() {
		return total;
	}
}
