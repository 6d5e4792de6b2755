/*
 * Read-only one-to-one chat record. getFromid and getFromId return the same field, so either
 * spelling works, and createtime is a long.
 */
package com.evnovio.fpatient.model.vo;

/**
 * 单聊记录（get.member.chatlog）：fromid 为发送者，createtime 单位为秒。
 */
public class ChatLog {
	private int id;
	private int fromid;
	private String msgtype;
	private String content;
	private long createtime;

	public int getId() {
		return id;
	}

	public int getFromid() {
		return fromid;
	}

	public int getFromId() {
		return fromid;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getContent() {
		return content;
	}

	public long getCreatetime() {
		return createtime;
	}
}
