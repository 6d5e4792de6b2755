/*
 * Holds one notification: an id, a title and message text, the sender's id, user type and real
 * name, a tag type and tag id, an add time as a long, and a separate msg string, each behind a
 * getter and setter. It neither extends RespRet nor is matched by any branch in Resp.getDataList,
 * so that method returns null when given this class.
 */
package com.evnovio.fpatient.model;

public class NotificationRet {
	private int msid;
	private String title;
	private String message;
	private int fromid;
	private int fromusertype;
	private String fromrealname;
	private String tagtype;
	private int tagid;
	private long addtime;
	/**
	 * msg is stored apart from message; neither setter touches the other field.
	 */
	private String msg;

	public int getMsid() {
		return msid;
	}

	public void setMsid(int msid) {
		this.msid = msid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getFromid() {
		return fromid;
	}

	public void setFromid(int fromid) {
		this.fromid = fromid;
	}

	public int getFromusertype() {
		return fromusertype;
	}

	public void setFromusertype(int fromusertype) {
		this.fromusertype = fromusertype;
	}

	public String getFromrealname() {
		return fromrealname;
	}

	public void setFromrealname(String fromrealname) {
		this.fromrealname = fromrealname;
	}

	public String getTagtype() {
		return tagtype;
	}

	public void setTagtype(String tagtype) {
		this.tagtype = tagtype;
	}

	public int getTagid() {
		return tagid;
	}

	public void setTagid(int tagid) {
		this.tagid = tagid;
	}

	public long getAddtime() {
		return addtime;
	}

	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		// Leaves out msg, so two instances that differ only in msg print the same text.
		return "NotificationRet [msid=" + msid + ", title=" + title 
				+ ", message=" + message
				+ ", fromid=" + fromid + ", fromusertype=" + fromusertype
				+ ", fromrealname=" + fromrealname + ", tagtype=" + tagtype
				+ ", tagid=" + tagid + ", addtime=" + addtime + "]";
	}
	
	

}
