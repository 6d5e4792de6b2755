/*
 * Read-only group note. GroupChatActivity stores id and userid as text and parses userid to int,
 * and multiplies ctime by 1000 for display.
 */
package com.evnovio.fpatient.model;

/**
 * 群聊消息（get.chat.note）：ctime 单位为秒。
 */
public class GroupMsg {
	private String id;
	private String userid;
	private String msgtype;
	private String content;
	private long ctime;

	public String getId() {
		return id;
	}

	public String getUserid() {
		return userid;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getContent() {
		return content;
	}

	public long getCtime() {
		return ctime;
	}
}
