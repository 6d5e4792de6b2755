/*
 * Exposes DatabaseHelper's chatlog table through a content provider with two routes: chatlog for
 * the list and chatlog/<number> for one message. The number is matched against msgid, not the row
 * key. query hides rows flagged in isdelete, insert skips a message whose msgid and userid are
 * already stored, and delete and update act on the table without that filter. Every write that
 * changes at least one row notifies observers of CONTENT_URI.
 */
package com.evnovio.fpatient.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.data.database.DatabaseHelper;

public class ChatLogProvider extends ContentProvider {
	public static final String AUTHORITY = ChatLogProvider.class.getName();

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.bronze.chatlog";

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.bronze.chatlog";

	/**
	 * Maps chatlog to CHATLOG_ALL and chatlog/<digits> to CHATLOG_ONE. Any other URI gives
	 * NO_MATCH, which query, getType, insert and update reject with an exception.
	 */
	private static final UriMatcher matcher;

	private static final int CHATLOG_ALL = 0;

	private static final int CHATLOG_ONE = 1;

	/**
	 * Reassigned from the helper by each query, insert, delete and update; onCreate leaves it
	 * unset.
	 */
	private SQLiteDatabase db;

	private DatabaseHelper helper;
	public static final Uri CONTENT_URI;

	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, Constants.TABLE.TABLE_NAME_CHATLOG, CHATLOG_ALL);
		matcher.addURI(AUTHORITY, Constants.TABLE.TABLE_NAME_CHATLOG + "/#", CHATLOG_ONE);
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Constants.TABLE.TABLE_NAME_CHATLOG);
	}

	public boolean onCreate() {
		// Only builds the helper; the database file is opened on first use by a query or write.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		switch (matcher.match(uri)) {
			case CHATLOG_ALL: {
				// Rows whose isdelete is not 0 are always hidden from the list. The caller's
				// selection, if any, is appended in parentheses after "and", so an OR in it cannot
				// let deleted rows through.
				selection = Constants.TABLE.ChatLog.IS_DELETE + " = 0" + (selection == null ? "" : " and (" + selection + ")");
				break;
			}
			case CHATLOG_ONE: {
				// parseId reads the last path segment, so chatlog/42 gives 42, which is then used
				// as a msgid. The caller's selection and arguments are dropped for this route.
				long msgid = ContentUris.parseId(uri);
				selection = Constants.TABLE.ChatLog.IS_DELETE + " = 0 and " + Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		cursor = db.query(Constants.TABLE.TABLE_NAME_CHATLOG, projection, selection, selectionArgs, null, null, sortOrder);
		return cursor;
	}

	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
			case CHATLOG_ALL:
				return CONTENT_TYPE;
			case CHATLOG_ONE:
				return CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}
	
	/**
	 * Looks at every row, including those flagged in isdelete, so a deleted message with the same
	 * msgid and userid still blocks a re-insert.
	 */
	private boolean msgExist(String msgid,int userId){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(Constants.TABLE.TABLE_NAME_CHATLOG, new String[]{Constants.TABLE.ChatLog.MSGID},
			    Constants.TABLE.ChatLog.MSGID + " = ? and "+ Constants.TABLE.ChatLog.USER_ID +" = ?",
			    new String[]{msgid,String.valueOf(userId)}, null, null, null);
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

	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		if (values != null) {
			switch (matcher.match(uri)) {
				case CHATLOG_ALL:
					// values must carry a userid that reads as an integer; a missing one makes
					// getAsInteger return null, which throws when unboxed to int.
					if (!msgExist(values.getAsString(Constants.TABLE.ChatLog.MSGID),values.getAsInteger(Constants.TABLE.ChatLog.USER_ID))) {
						db = helper.getWritableDatabase();
						// The check id > 0 excludes the -1 that insert returns on failure. The
						// number appended to the returned uri is the msgid, as CHATLOG_ONE reads it.
						long id = db.insert(Constants.TABLE.TABLE_NAME_CHATLOG, "id", values);
						if (id > 0) {
							result = Uri.withAppendedPath(uri, values.getAsString(Constants.TABLE.ChatLog.MSGID));
							notifyDataChanged();
						}
					}
					break;
				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}
		}
		return result;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		db = helper.getWritableDatabase();
		switch (matcher.match(uri)) {
			// The list route uses the caller's selection as given; a null selection removes every
			// row, flagged or not.
			case CHATLOG_ALL:
				break;
			case CHATLOG_ONE:
				// Matches msgid for all users and ignores isdelete, so every row sharing that
				// msgid is removed.
				long msgid = ContentUris.parseId(uri);
				selection = Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
		}
		count = db.delete(Constants.TABLE.TABLE_NAME_CHATLOG, selection, selectionArgs);
		if (count > 0) {
			notifyDataChanged();
		}
		return count;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		db = helper.getWritableDatabase();
		switch (matcher.match(uri)) {
			case CHATLOG_ALL:
				break;
			case CHATLOG_ONE:
				long msgid = ContentUris.parseId(uri);
				// As in delete, the caller's selection is replaced by a msgid match.
				selection = Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Rows are matched whatever their isdelete value, so an update here can also set or clear
		// that flag.
		count = db.update(Constants.TABLE.TABLE_NAME_CHATLOG, values, selection, selectionArgs);
		if (count > 0) {
			notifyDataChanged();
		}
		return count;
	}

	/**
	 * Only CONTENT_URI is named in the notification, even when a single message changed.
	 */
	private void notifyDataChanged() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}
}
