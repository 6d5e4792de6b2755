/*
 * One row of the chat list. GroupChatActivity fills it from a stored row, a fetched note or a
 * message just sent, then computes needShowTime across the whole list. icon can be set but has no
 * getter here.
 */
package com.evnovio.fpatient.model.vo;

/**
 * 聊天界面中的一条消息：msgType 为 true 时是对方发来的，type 为 text、image 或 audio。
 */
public class ChatMessage {
	private String date;
	private String name;
	private String icon;
	private String text;
	private String type;
	/**
	 * GroupChatActivity sets this from the iscommsg column, or by comparing the sender with the
	 * current user's id.
	 */
	private boolean msgType;
	private int userId;
	/**
	 * Recomputed for the whole list whenever GroupChatActivity adds a message.
	 */
	private boolean needShowTime;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isNeedShowTime() {
		return needShowTime;
	}

	public void setNeedShowTime(boolean needShowTime) {
		this.needShowTime = needShowTime;
	}
}
