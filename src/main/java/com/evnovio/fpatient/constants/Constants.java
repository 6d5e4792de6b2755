/*
 * Holds app-wide constants: integer request and message codes, two broadcast action strings
 * prefixed with the app package, and the table and column names from which the database helpers
 * and content providers build their SQL.
 */
package com.evnovio.fpatient.constants;

/**
 * App常量及缺省设置类
 * 
 */
public final class Constants {

	public static final int CODE_IMAGE_MENU = 200;

	public static final int CODE_CAPTURE_IMAGE = 201;

	public static final int CODE_PICK_IMAGE = 202;

	public static final int CODE_CROP_IMAGE = 203;
	
	public static final int CODE_ME_REALNAME = 1;
	
	public static final int CODE_ME_EMAIL = 2;
	
	public static final int CODE_ME_MOBILE = 3;
	
	public static final int CODE_ME_ADDHISTORY = 4;
	
	public static final int CODE_CHAT_REMARK = 5;
	
	public static final int CODE_SEND_CITYDATA = 6;
	
	public static final int CODE_SEND_AREADATA = 7;
	
	public static final int CODE_DELETE_FRIEND = 8;
	
	public static final int CODE_GET_DATA = 6;

	public static final String ACTION_RECEIVE_NEW_MESSAGE = "com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE";
	
	public static final String ACTION_RECEIVE_KEEPALIVE = "com.evnovio.fpatient.ACTION_RECEIVE_KEEPALIVE";

	public static final int CHAT_LOG_DATA_CHANGED = 100;
	
	public static final int FRIEND_LIST_DATA_CHANGED = 101;
	
	public static final long TIME_INTEVAL_IN_CHAT_LIST = 1L;

	/**
	 * 数据表定义
	 */
	public static final class TABLE {

		/**
		 * Private-chat table, created by DatabaseHelper and served by ChatLogProvider.
		 */
		public static final String TABLE_NAME_CHATLOG = "chatlog";
		
		/**
		 * Group-chat table, created by GroupDatabaseHelper and served by GroupChatLogProvider.
		 */
		public static final String TABLE_NAME_GROUP_CHATLOG = "groupchatlog";
		
		/**
		 * Column names shared by both chat tables; the providers filter on IS_DELETE and MSGID.
		 */
		public static final class ChatLog {
			public static final String MSGID = "msgid";
			
			public static final String  MSG_TYPE= "msgtype";
			
			public static final String NAME = "name";
			
			public static final String DATE = "date";
			
			public static final String TEXT = "text";
			
			public static final String IS_COMMSG = "iscommsg";
			
			public static final String ICON = "icon";
			
			public static final String IS_DELETE = "isdelete";
			
			public static final String USER_ID ="userid";
			/**
			 * Only the group table has this column; GroupDatabaseHelper.exsit pairs it with MSGID
			 * to detect duplicates.
			 */
			public static final String GROUPID ="groupid";
		}
	}

}
