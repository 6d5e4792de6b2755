/*
 * Adds the new account's id and usertype to RespRet's state and msg; it has no setters.
 */
package com.evnovio.fpatient.model;

/**
 * 注册结果：新会员的userId和usertype。
 */
public class RegisterRet extends RespRet {
	private static final long serialVersionUID = 1L;

	private int userId;
	private int usertype;

	public int getUserId() {
		return userId;
	}

	public int getUsertype() {
		return usertype;
	}
}
