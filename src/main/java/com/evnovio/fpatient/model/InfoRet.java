/*
 * Profile record read from a response's data array by Resp.getDataList(InfoRet.class); Gson fills
 * the public fields by name, so each name must match its JSON key exactly, including case such as
 * GroupId and RealName.
 */
package com.evnovio.fpatient.model;

public class InfoRet extends RespRet {
	private static final long serialVersionUID = 6436611966086352170L;

	public int userid;
	public int GroupId;
	public String icon;
	public String userName;
	public String RealName;
	public String Email;
	public String Mobile;
	public String OtherContact;
	public int Gender;
	public String RegIP;
	public String LastIP;
	public String hospital;
	public String department;
	public int isopenmobile;
	public int growthvalue;
	public int IsReceiveSms;
	public int visible;
}
