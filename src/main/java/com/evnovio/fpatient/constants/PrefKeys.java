package com.evnovio.fpatient.constants;

/**
 * Preferences 的 Key 放置类
 *
 */
public class PrefKeys {

	// 最后登录的用户名
	public static final String MOBILE = "mobile";

	// 最后登录用户的密码
	public static final String PASSWORD = "password";


	// 自动登录
	public static final String LOGIN = "login";

}
