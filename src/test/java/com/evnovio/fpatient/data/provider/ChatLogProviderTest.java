/*
 * Tests the friend and group chat-log providers through a ContentResolver, the same way the app's
 * screens reach them. Together, the tests establish these rules: insert answers null for a msgid
 * that its owner already has; queries leave out rows marked deleted even when no selection asks
 * for that; and a uri with an id appended addresses the row with that msgid. Each test inserts
 * rows with the insert helper and reads their texts back, in order, with texts.
 */
package com.evnovio.fpatient.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The chat logs as ChatActivity, HomeFragment and ContactsMenuActivity use them through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ChatLogProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Stores the owner under key and also under userid; when key is userid the same value is
	 * simply put twice.
	 */
	private Uri insert(Uri uri, int msgid, String key, int owner, String text) {
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put(key, owner);
		values.put("userid", owner);
		values.put("text", text);
		values.put("msgtype", "text");
		values.put("isdelete", 0);
		values.put("iscommsg", 1);
		values.put("date", "1000");
		return resolver.insert(uri, values);
	}

	/**
	 * Closes the cursor after reading it, so each query can be passed straight in.
	 */
	private List<String> texts(Cursor c) {
		List<String> texts = new ArrayList<String>();
		while (c.moveToNext()) {
			texts.add(c.getString(c.getColumnIndex("text")));
		}
		c.close();
		return texts;
	}

	@Test
	public void friendLogKeepsOneRowPerMessageInOrderAndHidesDeletedRows() {
		Uri uri = ChatLogProvider.CONTENT_URI;
		assertNotNull(insert(uri, 10, "userid", 7, "second"));
		assertNotNull(insert(uri, 9, "userid", 7, "first"));
		// Friend 8 may reuse msgid 9, because the rule against repeats applies per friend.
		assertNotNull(insert(uri, 9, "userid", 8, "other friend"));
		assertNull("a repeated msgid of the same friend is refused", insert(uri, 10, "userid", 7, "again"));

		assertEquals(List.of("first", "second"), texts(resolver.query(uri, null, "userid = ? and isdelete = ?",
				new String[]{"7", "0"}, "msgid asc")));
		// Friend 8's row has msgid 9, so id 10 matches only friend 7's second message.
		assertEquals(List.of("second"), texts(resolver.query(ContentUris.withAppendedId(uri, 10), null, null, null, null)));

		ContentValues deleted = new ContentValues();
		deleted.put("isdelete", 1);
		assertEquals("one message's uri updates that message alone", 1,
				resolver.update(ContentUris.withAppendedId(uri, 10), deleted, null, null));
		// Counts 2 because the row already marked by the previous update matches userid 7 as well.
		assertEquals(2, resolver.update(uri, deleted, "userid = ?", new String[]{"7"}));
		assertEquals(List.of(), texts(resolver.query(uri, null, "userid = ?", new String[]{"7"}, "msgid asc")));
		// Even with no selection, the rows marked deleted stay hidden.
		assertEquals(List.of("other friend"), texts(resolver.query(uri, null, null, null, null)));
		assertEquals(List.of("other friend"), texts(resolver.query(uri, null, "userid = ? or userid = ?", new String[]{"7", "8"}, null)));
		assertEquals(List.of("other friend"), texts(resolver.query(uri, null, "userid = ?", new String[]{"8"}, "msgid asc")));
		assertNull("a deleted message is not stored again", insert(uri, 10, "userid", 7, "again"));
	}

	@Test
	public void groupLogKeepsOneRowPerMessageOfAGroupInOrder() {
		Uri uri = GroupChatLogProvider.CONTENT_URI;
		assertNotNull(insert(uri, 10, "groupid", 3, "second"));
		assertNotNull(insert(uri, 9, "groupid", 3, "first"));
		// msgid 10 is accepted for group 4 while group 3 holds it, because repeats are refused
		// only within one group.
		assertNotNull(insert(uri, 10, "groupid", 4, "other group"));
		assertNull(insert(uri, 10, "groupid", 3, "again"));

		assertEquals(List.of("first", "second"), texts(resolver.query(uri, null, "groupid = ?", new String[]{"3"}, "msgid asc")));
		assertEquals(List.of("other group"), texts(resolver.query(uri, null, "groupid = ?", new String[]{"4"}, "msgid asc")));
		// The refused insert added nothing, so three rows remain.
		assertEquals(3, texts(resolver.query(uri, null, null, null, null)).size());
	}
}
