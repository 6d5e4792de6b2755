/*
 * Holds the method name strings sent to the server, each a dotted lowercase value starting with
 * get, set or update. Constant names do not always match their strings: UPDATE_MEMBER_REPWD holds
 * "update.member.modifypwd", while "update.member.repwd" sits under UPDATE_MEMBER_FINDPWD. Several
 * values spell "infomation", for example GET_PROJECT_INFO, GET_HG_INFO and GET_USER_INFORMATION.
 * Callers must therefore use the exact string rather than derive it from a constant's name.
 */
package com.evnovio.fpatient.constants;

/**
 * 此类维护与Android交互的接口
 * 
 */
public class RestfulMethods {
	/**
	 * 获取当前登入的用户的详细信息
	 */
	public static final String GET_MEMBER_INFORMATION = "get.member.information";
	
	/**
	 * 注册新会员
	 */
	public static final String SET_MEMBER_REGISTER = "set.member.register";

	/**
	 * 用户登陆
	 */
	public static final String SET_MEMBER_LOGIN = "set.member.login";

	/**
	 * 更新用户当前位置
	 */
	public static final String SET_MEMBER_ONLINE = "set.member.online";
	/**
	 * 获取用户当前位置
	 */
	public static final String GET_MEMBER_HISTORY = "get.member.history";
	/**
	 * 设置位置追踪历史
	 */
	public static final String SET_MEMBER_HISTORY = "set.member.history";
	/**
	 * 发送验证码
	 */
	public static final String SET_SMS_SENDCODE = "set.sms.sendcode";
	/**
	 * 修改密码
	 */
	public static final String UPDATE_MEMBER_REPWD = "update.member.modifypwd";
	/**
	 * 找回密码
	 */
	public static final String UPDATE_MEMBER_FINDPWD = "update.member.repwd";
	
	/**
	 * 更新用户信息
	 */
	public static final String UPDATE_MEMBER_INFORMATION = "update.member.information";
	
	/**
	 * 获取版本信息
	 */
	public static final String GET_MOBILE_VERSION = "get.mobile.version";
	
	/**
	 * 获取会话列表
	 */
	public static final String GET_MEMBER_CHAT = "get.member.chat";
	
	
	/** 获取指定对象关联的组织机构历史信息  */
	public static final String GET_ORG_INFO = "get.org.info";
	/**
	 * 获取好友列表
	 */
	public static final String GET_MEMBER_FRIEND = "get.member.friend";
	
	/** 获取项目列表  */
	public static final String GET_PROJECT_INFO = "get.project.infomation";
	
	/**
	 * 提交反馈
	 */
	public static final String SET_FEED_BACK = "set.feed.back";
	
	
	/**
	 * Set form of the stem that GET_MEMBER_FRIEND reads; its value differs from that one only in
	 * the leading verb.
	 */
	public static final String SET_MEMBER_FRIEND = "set.member.friend";
	/**
	 * 获取通知信息
	 */
	public static final String GET_MESSAGE_LIST = "get.message.list";
	
	/**
	 * 获取线下面聊信息
	 */
	public static final String GET_MEMBER_CHATLOG = "get.member.chatlog";
	/**
	 * 获取 行政区划列表
	 */
	public static final String GET_AREA_LIST = "get.area.list";

	/**
	 * 提交 面聊，检查
	 */
	public static final String SET_MEMBER_APPOINTMENT = "set.member.appointment";
	

	/**
	 * 医务工作 日志信息
	 */
	public static final String GET_DOCTOR_DAYLOG = "get.doctor.daylog";
	/**
	 * 获取 个人档案信息
	 */
	public static final String GET_HG_INFO = "get.hg.infomation";

	/**
	 * 获取个人最新动态
	 */
	public static final String GET_DOCTOR_SHUOSHUO = "get.doctor.shuoshuo";

	/**
	 * 删除好友
	 */
	public static final String SET_MEMBER_DELFRIEND = "set.member.delfriend";
	
	/**
	 * 获取闲聊内容
	 */
	public static final String GET_CHAT_NOTE = "get.chat.note";
	/**
	 * 发送闲聊信息
	 */
	public static final String SET_CHAT_NOTE = "set.chat.note";
	
	/**
	 * 发送信息
	 */
	public static final String SET_MEMBER_SEND = "set.member.send";
	
	/**
	 * 发送用户标注
	 */
	public static final String SET_DOCTOR_USERNOTE = "set.doctor.usernote";
	
	/**
	 * 获取关于信息
	 */
	public static final String GET_ABOUT_INFO = "get.about.info";
	
	/**
	 * 获得患者详细信息
	 */
	public static final String GET_USER_INFORMATION = "get.user.infomation";
	
	/**
	 * 获取个人信息
	 */
	public static final String GET_CHAT_USER = "get.chat.user";
	
	
	/**
	 * 设置用户描述
	 */
	public static final String SET_DOCTOR_USERDESRIBE = "set.doctor.userdesribe";
	
	/**
	 * 获取日程事件
	 */
	public static final String GET_DOCTOR_SCHEDULE = "get.doctor.schedule";
	
	/**
	 * 查用户
	 */
	public static final String GET_SEARCH_USER = "get.search.user";
	
	/**
	 * 查询组群
	 */
	public static final String GET_CHAT_GROUP ="get.chat.group";
	/**
	 * Shares the chat stem with GET_CHAT_GROUP, with "groupinfo" joined as a single word.
	 */
	public static final String GET_CHAT_GROUPINFO ="get.chat.groupinfo";
	/**
	 * Update form of the "chat.group" method, next to its get and set forms.
	 */
	public static final String UPDATE_CHAT_GROUP ="update.chat.group";
	/**
	 * Set form of "chat.group"; SET_CHAT_GROUPDEL and SET_CHAT_GROUPUSER add a suffix to this same
	 * stem.
	 */
	public static final String SET_CHAT_GROUP ="set.chat.group";
	/**
	 * 针对组
	 */
	public static final String SET_CHAT_GROUPDEL ="set.chat.groupdel";
	/**
	 * Another suffixed form of "set.chat.group", ending in "groupuser" with no separator.
	 */
	public static final String SET_CHAT_GROUPUSER ="set.chat.groupuser";
	
	/**
	 * 医生用户
	 */
	public static final String SET_CHAT_USERDEL ="set.chat.userdel";
	/**
	 * This value spells "information" in full, unlike GET_USER_INFORMATION, so the two cannot be
	 * derived from each other.
	 */
	public static final String GET_DOCTOR_INFORMATION = "get.doctor.information";
	/**
	 * 好友邀请
	 */
	public static final String SET_FRIEND_INVITATION = "set.friend.invitation";
	
	/**
	 * Get counterpart of SET_FRIEND_INVITATION; the value differs only in the leading verb.
	 */
	public static final String GET_FRIEND_INVITATION = "get.friend.invitation";
}
