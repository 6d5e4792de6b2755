package com.evnovio.fpatient.model;

/**
 * Plain holder of an invitee's usertype, userid, mobile and an int isjoin flag; unlike most
 * records here it neither extends RespRet nor implements Serializable.
 */
public class InviteFriend {

	public int usertype;
	public int userid;
	public String mobile;
	public int isjoin;
}
