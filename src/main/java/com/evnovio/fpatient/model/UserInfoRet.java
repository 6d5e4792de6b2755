package com.evnovio.fpatient.model;

/**
 * get.user.infomation 的结果，与 ChatActivity 读取的 FriendInfo 相同。
 */
public class UserInfoRet extends FriendInfo {
	private static final long serialVersionUID = 1L;
}
