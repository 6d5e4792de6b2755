/*
 * Serializable bean with public fields for one list entry: a user's id, icon, name and
 * description, a location as lng and lat, a second user's name, icon, type and id in the fields
 * ending in 1, and message state with a StringVo. Here minmsgid is a String, while FriendInfo
 * keeps it as an int.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

public class MainBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int userid;
	public String icon;
	public String name;
	public String describe;
	public int symptom;

	public double lng;
	public double lat;

	public String name1;
	public String icon1;
	public int usertype1;
	public int usertype;
	public int groupid;
	public int userId1;

	public int type;
	public String topMessage;
	public int msgCount;
	public String minmsgid;
	public StringVo stringVo;
	public long originTime;
	public String time;
	public int flag;
	public String notename;
	public int taxis;
	public int visible;

	public int allowdisturb;
}
