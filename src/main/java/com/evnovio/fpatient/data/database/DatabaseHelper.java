/*
 * Creates and versions fpatient.db, whose single chatlog table is read and written by
 * ChatLogProvider. Its columns are named from Constants.TABLE.ChatLog.
 */
package com.evnovio.fpatient.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnovio.fpatient.constants.Constants;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fpatient.db";
	/**
	 * Raising this number runs onUpgrade on existing installs, which discards the table and
	 * recreates it.
	 */
	private static final int DATABASE_VERSION = 2;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// msgid is INTEGER, so rows sort by number. The primary key column is "id", not "_id".
		String sql = "CREATE TABLE IF NOT EXISTS " + Constants.TABLE.TABLE_NAME_CHATLOG + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ Constants.TABLE.ChatLog.MSGID + " INTEGER , " 
				+ Constants.TABLE.ChatLog.MSG_TYPE + " VARCHAR, "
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
		db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE.TABLE_NAME_CHATLOG);
		// Every stored chat row is lost on upgrade; onCreate then rebuilds the table empty with
		// the current columns.
		onCreate(db);
	}

}
