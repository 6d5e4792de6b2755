/*
 * Serves GroupDatabaseHelper's groupchatlog table through a content provider shaped like
 * ChatLogProvider, with a list route and a single-message route keyed by msgid. Duplicates are
 * detected by msgid plus groupid through helper.exsit before insert. The list query hides rows
 * flagged in isdelete, but the single-message query does not. Any write that changes rows notifies
 * CONTENT_URI.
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
import com.evnovio.fpatient.data.database.GroupDatabaseHelper;

public class GroupChatLogProvider extends ContentProvider {
	public static final String AUTHORITY = GroupChatLogProvider.class.getName();

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.bronze.Groupchatlog";

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.bronze.Groupchatlog";

	/**
	 * groupchatlog maps to CHATLOG_ALL and groupchatlog/<digits> to CHATLOG_ONE; query, getType,
	 * insert and update throw on anything else.
	 */
	private static final UriMatcher matcher;

	private static final int CHATLOG_ALL = 0;

	private static final int CHATLOG_ONE = 1;

	/**
	 * Reassigned from the helper on each query and write rather than opened once.
	 */
	private SQLiteDatabase db;

	private GroupDatabaseHelper helper;
	public static final Uri CONTENT_URI;

	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, CHATLOG_ALL);
		matcher.addURI(AUTHORITY, Constants.TABLE.TABLE_NAME_GROUP_CHATLOG + "/#", CHATLOG_ONE);
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Constants.TABLE.TABLE_NAME_GROUP_CHATLOG);
	}

	public boolean onCreate() {
		// The helper serves both for opening the database and for the exsit duplicate check used
		// by insert.
		helper = new GroupDatabaseHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		switch (matcher.match(uri)) {
			case CHATLOG_ALL:
				// Rows whose isdelete is not 0 are hidden. The caller's selection, if any, follows
				// "and" in parentheses.
				selection = Constants.TABLE.ChatLog.IS_DELETE + " = 0" + (selection == null ? "" : " and (" + selection + ")");
				break;
			case CHATLOG_ONE: {
				// This route matches msgid alone and, unlike the list route, does not add isdelete
				// = 0, so a flagged message is still returned. Its rows may also come from several
				// groups.
				long msgid = ContentUris.parseId(uri);
				selection = Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		cursor = db.query(Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, projection, selection, selectionArgs, null, null, sortOrder);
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

	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		if (values != null) {
			switch (matcher.match(uri)) {
				case CHATLOG_ALL:
					// values must hold a groupid that reads as an integer; a missing one yields
					// null, which throws when unboxed for exsit.
					if (!helper.exsit(values.getAsString(Constants.TABLE.ChatLog.MSGID),values.getAsInteger(Constants.TABLE.ChatLog.GROUPID))) {
						db = helper.getWritableDatabase();
						// The check id > 0 excludes the -1 failure result. The returned uri
						// carries the msgid, as CHATLOG_ONE routes read their number.
						long id = db.insert(Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, "id", values);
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
			case CHATLOG_ONE: {
				long msgid = ContentUris.parseId(uri);
				// Removes every row with this msgid in all groups, flagged or not.
				selection = Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
			}
			case CHATLOG_ALL:
				break;
		}
		// For the list route the caller's selection passes through unchanged, so a null selection
		// empties the table.
		count = db.delete(Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, selection, selectionArgs);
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
			case CHATLOG_ONE: {
				long msgid = ContentUris.parseId(uri);
				selection = Constants.TABLE.ChatLog.MSGID + " = ?";
				selectionArgs = new String[]{String.valueOf(msgid)};
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// No isdelete filter is added here, so updates reach flagged rows as well.
		count = db.update(Constants.TABLE.TABLE_NAME_GROUP_CHATLOG, values, selection,
				selectionArgs);
		if (count > 0) {
			notifyDataChanged();
		}
		return count;
	}

	private void notifyDataChanged() {
		// Observers are told about CONTENT_URI only, even for a single-message change.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}
}
