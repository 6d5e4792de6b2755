/*
 * Pushed unread summary, kept in SocketClient.socketMessages until a chat screen takes it.
 * GroupChatActivity treats an empty userId as a group entry and parses minmsgid as an int. total
 * and the nested createtime stay strings.
 */
package com.evnovio.fpatient.model;

/**
 * socket 推送的未读消息摘要：userId（单聊）或 groupid（群聊），minmsgid 为最早未读消息编号，
 * total 为未读数，data 为最新一条消息。
 */
public class SocketMessage {
	private String userId;
	private int groupid;
	private String minmsgid;
	private String total;
	private Data data;

	public String getUserId() {
		return userId;
	}

	public int getGroupid() {
		return groupid;
	}

	public String getMinmsgid() {
		return minmsgid;
	}

	public String getTotal() {
		return total;
	}

	public Data getData() {
		return data;
	}

	/** createtime 单位为秒 */
	public static class Data {
		private String content;
		private String createtime;

		public String getContent() {
			return content;
		}

		public String getCreatetime() {
			return createtime;
		}
	}
}
