/*
 * Creates group.db with one groupchatlog table and offers a duplicate check for
 * GroupChatLogProvider. exsit queries by msgid and group id through the query helper, and the
 * provider's insert calls it before writing. The schema adds a groupid column to the chat columns
 * used by the private table.
 */
package com.evnovio.fpatient.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnovio.fpatient.constants.Constants;

public class GroupDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "group.db";
	private static final int DATABASE_VERSION = 1;

	public GroupDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Fixes the table to groupchatlog and applies no grouping or ordering; exsit relies on it.
	 */
	protected Cursor query(SQLiteDatabase db, String[] columns, String selection,
            String[] selectionArgs) {
        return db.query(Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, columns, selection, selectionArgs, null, null, null);
    }
	/**
	 * A message counts as present only when both msgid and group id match, so the same msgid may
	 * be stored once per group. Rows flagged in isdelete are counted too.
	 */
	public boolean exsit(String msgid, int groudpId){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = query(db, new String[]{Constants.TABLE.ChatLog.MSGID},
			    Constants.TABLE.ChatLog.MSGID + " = ? and "+ Constants.TABLE.ChatLog.GROUPID +" = ?",
			    new String[]{msgid,String.valueOf(groudpId)});
	    // The cursor is closed on both the found and the not-found path before returning.
	    if (cursor != null) {
	    	int count = cursor.getCount();
	    	if (count > 0) {
		    	cursor.close();
		    	return true;
	    	}
	    	cursor.close();
    	}
	    return false;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Unlike the private table, the key column is _id and msgtype is INTEGER rather than
		// VARCHAR.
		String sql = "CREATE TABLE IF NOT EXISTS " + Constants.TABLE.TABLE_NAME_GROUP_CHATLOG + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Constants.TABLE.ChatLog.MSGID + " INTEGER, " 
				+ Constants.TABLE.ChatLog.MSG_TYPE + " INTEGER, "
				+ Constants.TABLE.ChatLog.GROUPID + " INTEGER, "
				+ Constants.TABLE.ChatLog.NAME + " VARCHAR, "
				+ Constants.TABLE.ChatLog.DATE + " VARCHAR, "
				+ Constants.TABLE.ChatLog.TEXT + " VARCHAR, "
				+ Constants.TABLE.ChatLog.IS_COMMSG + " INTEGER, "
				+ Constants.TABLE.ChatLog.ICON + " VARCHAR, "
				+ Constants.TABLE.ChatLog.IS_DELETE + " INTEGER, "
				+ Constants.TABLE.ChatLog.USER_ID + " VARCHAR" 
		 		+ ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// just delete table for not backup
		db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE.TABLE_NAME_GROUP_CHATLOG);
		onCreate(db);
	}

}
