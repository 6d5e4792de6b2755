/*
 * Robolectric tests of the contacts tab and of the ways to add and remove friends. Members are
 * created on the test server, and friendships and requests are set up with server calls. The tests
 * then sign in, open the tab through contactsTab and drive the screens, checking both what the
 * screens show and what the server stores afterwards. In every list checked here the tab starts
 * with three fixed rows and ends with an invite row, so the expected counts are written as 3 + n +
 * 1, where n counts letter headers and friend rows. Chat-log rows are written and counted directly
 * through ChatLogProvider, and the small PhoneBook provider serves the phone's address book when a
 * test registers it.
 */
package com.evnovio.fpatient.contacts;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.data.provider.ChatLogProvider;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.common.ShowMsgActivity;
import com.evnovio.fpatient.ui.contacts.ContactsMenuActivity;
import com.evnovio.fpatient.ui.contacts.FriendAddByPhoneActivity;
import com.evnovio.fpatient.ui.contacts.FriendAddByRankActivity;
import com.evnovio.fpatient.ui.contacts.FriendNearByActivity;
import com.evnovio.fpatient.ui.contacts.NewFriendActivity;
import com.evnovio.fpatient.ui.contacts.NewFriendApplyActivity;
import com.evnovio.fpatient.ui.home.activity.ContactAdapter;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.activity.PhoneContactAdapter;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.zxing.view.LetterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts tab, friend requests, adding friends and inviting phone contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	/**
	 * The one password given to every member these tests create.
	 */
	private static final String PW = "pw1234";

	/** A new member: its id and mobile. */
	private static final class Member {
		/**
		 * Field initializers run before the constructor body, so mobile is already set when
		 * newMember receives it.
		 */
		final String mobile = TestSupport.newMobile();
		final int id;

		Member(String name, int usertype) {
			id = TestSupport.newMember(mobile, PW, name, usertype);
		}
	}

	/** Makes the two friends through the server: a request and the request back. */
	private static void befriend(Member a, Member b) {
		call("set.member.friend", params("userid", a.id, "friendid", b.id));
		call("set.member.friend", params("userid", b.id, "friendid", a.id));
	}

	/** Signs in and opens the contacts tab; answers its list once it shows the given number of rows. */
	private static ListView contactsTab(Member me, int rows) {
		HomeActivity home = TestSupport.signIn(me.mobile, PW);
		((RadioGroup) home.findViewById(R.id.rg_tab)).check(R.id.contacts_rb);
		// Lets the tab switch run before the list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) home.findViewById(R.id.myContactsList);
		idleUntil(() -> list.getCount() == rows, 10000);
		// After the wait, an exact assertion makes a timeout fail with the expected and actual
		// counts in its message.
		assertEquals(rows, list.getCount());
		return list;
	}

	/**
	 * Reads contact_name from every row, headers and fixed rows included, building each view from
	 * the adapter without a convert view.
	 */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		}
		return texts;
	}

	@Test
	public void contactsTabListsFriendsOfEachKindByLetterAndOpensTheChat() {
		Member me = new Member("我", 0);
		// Friends of usertypes 0, 1 and 2. No two names share a letter, so each friend brings its
		// own header.
		String[][] names = { { "安琪", "0" }, { "白雪", "0" }, { "陈晨", "2" }, { "丁一", "0" }, { "方芳", "1" },
				{ "高山", "0" }, { "李雷", "1" }, { "Tom", "0" }, { "王伟", "2" } };
		for (String[] n : names) {
			befriend(me, new Member(n[0], Integer.parseInt(n[1])));
		}
		// Nine friends, each with its own header, make 18 rows between the three fixed rows and
		// the invite row.
		ListView list = contactsTab(me, 3 + 18 + 1);
		assertEquals(List.of("新的朋友", "群聊", "附近的人", "A", "安琪", "B", "白雪", "C", "陈晨", "D", "丁一", "F", "方芳",
				"G", "高山", "L", "李雷", "T", "Tom", "W", "王伟", "邀请"), texts(list));

		touchLetter((LetterView) ((View) list.getParent()).findViewById(R.id.letter), "C");
		// Rows 0 to 2 are fixed, 3 to 4 are A, 5 to 6 are B and 7 is the C header, so touching C
		// must scroll header 7 to the top.
		assertEquals(7, list.getFirstVisiblePosition());
		// Child 1 is the row under the C header, at list position 8.
		list.getChildAt(1).performClick();
		ChatActivity chat = TestSupport.next(ChatActivity.class);
		assertEquals("陈晨", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
		assertEquals(2, chat.getIntent().getIntExtra("usertype", -1));
	}

	private static void touchLetter(LetterView letter, String s) {
		int index = Arrays.asList(LetterView.letters).indexOf(s);
		// Touches the middle of the letter's band. For example, the third letter on a bar 300 px
		// tall with 30 entries gives y = 2.5 * 300 / 30 = 25. A letter that is not in the array
		// gives index -1, and the touch lands above the bar.
		float y = (index + 0.5f) * letter.getHeight() / LetterView.letters.length;
		letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		// Lets the scroll that the touch requests take effect before the caller reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void experienceModeShowsThePanelThatLeadsToSignIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The try-out button reaches home without signing in. In that mode the contacts tab shows
		// the exp_mode panel instead of contacts.
		login.findViewById(R.id.have_a_try_btn).performClick();
		HomeActivity home = TestSupport.next(HomeActivity.class);
		((RadioGroup) home.findViewById(R.id.rg_tab)).check(R.id.contacts_rb);
		shadowOf(Looper.getMainLooper()).idle();
		View panel = home.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.exp_mode);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick();
		// Tapping the panel finishes home, and the next started screen must be sign-in.
		assertTrue(home.isFinishing());
		TestSupport.next(LoginActivity.class);
	}

	@Test
	public void contactMenuClearsTheChatAndDeletesTheFriend() {
		Member me = new Member("我", 0), x = new Member("邢", 0), y = new Member("叶", 0);
		befriend(me, x);
		befriend(me, y);
		// Message ids differ per friend, because the provider refuses a repeated msgid for the
		// same friend.
		chatRow(1, x.id);
		chatRow(2, y.id);
		// Two friends, each under its own header (X and Y), give 4 rows. Position 4 is the first
		// friend, x.
		ListView list = contactsTab(me, 3 + 4 + 1);
		HomeActivity home = (HomeActivity) list.getContext();

		list.getChildAt(4).performLongClick();
		ContactsMenuActivity clear = TestSupport.next(ContactsMenuActivity.class);
		clear.findViewById(R.id.clear_chatlog).performClick();
		// Clearing the chat acts at once, with no server wait: only x's rows go, and y's row
		// stays.
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertTrue(clear.isFinishing());
		assertEquals(0, chatRows(x.id));
		assertEquals(1, chatRows(y.id));

		list.getChildAt(4).performLongClick();
		ContactsMenuActivity menu = TestSupport.next(ContactsMenuActivity.class);
		menu.findViewById(R.id.delete_friend).performClick();
		// Deleting asks for confirmation first, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(menu::isFinishing, 10000));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Hands the menu's result back to home by hand. Only after that does the list reload
		// without x, leaving y at position 4.
		shadowOf(home).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertTrue(idleUntil(() -> list.getCount() == 3 + 2 + 1, 10000));
		assertEquals("叶", texts(list).get(4));
		assertFalse(call("get.member.friend", params("userid", me.id)).contains("邢"));
	}

	@Test
	public void acceptingARequestMakesFriendsAndLeavesTheOtherRequests() {
		Member me = new Member("我", 0), p1 = new Member("潘一", 0), p2 = new Member("彭二", 1);
		// Requests only toward me, with none sent back, so the tab has no friends and shows just 3
		// + 1 rows.
		call("set.member.friend", params("userid", p1.id, "friendid", me.id));
		call("set.member.friend", params("userid", p2.id, "friendid", me.id));
		ListView contacts = contactsTab(me, 3 + 1);
		// The adapter's row-type constant is used directly as the row's position in the list.
		contacts.getChildAt(ContactAdapter.OnListItemListener.TYPE_NEW_FRIEND).performClick();
		NewFriendApplyActivity applies = TestSupport.next(NewFriendApplyActivity.class);
		ListView list = (ListView) applies.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getChildCount() == 2, 10000));
		// The request sent second is listed first.
		assertEquals("彭二", text(list.getChildAt(0), R.id.apply_name));
		assertEquals("潘一", text(list.getChildAt(1), R.id.apply_name));
		assertEquals("确认", text(list.getChildAt(1), R.id.agree_apply));

		list.getChildAt(1).findViewById(R.id.agree_apply).performClick();
		assertTrue(idleUntil(() -> "已添加为好友".equals(ShadowToast.getTextOfLatestToast()), 10000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		assertEquals("彭二", text(list.getChildAt(0), R.id.apply_name));
		// The trailing comma keeps an id such as 12 from matching inside 123.
		assertTrue(call("get.member.friend", params("userid", p1.id)).contains("\"userid\":" + me.id + ","));
		assertFalse(call("get.member.friend", params("userid", p2.id)).contains("\"userid\":" + me.id + ","));

		contacts.getChildAt(ContactAdapter.OnListItemListener.TYPE_NEW_FRIEND).performClick();
		ListView again = (ListView) TestSupport.next(NewFriendApplyActivity.class).findViewById(R.id.listview);
		// Both requests are listed again after accepting. The accepted one shows the confirmed
		// label and has no click listener, while the pending one keeps its listener.
		assertTrue(idleUntil(() -> again.getChildCount() == 2, 10000));
		assertEquals("已确认", text(again.getChildAt(1), R.id.agree_apply));
		assertFalse(again.getChildAt(1).findViewById(R.id.agree_apply).hasOnClickListeners());
		assertTrue(again.getChildAt(0).findViewById(R.id.agree_apply).hasOnClickListeners());
	}

	@Test
	public void addByPhoneSendsTheRequestOrSaysTheNumberIsUnknown() {
		Member me = new Member("我", 0), other = new Member("欧阳", 0);
		newFriendScreen(me).findViewById(R.id.add_by_phone).performClick();
		FriendAddByPhoneActivity byPhone = TestSupport.next(FriendAddByPhoneActivity.class);
		EditText phone = (EditText) byPhone.findViewById(R.id.phoneET);

		phone.setText(other.mobile);
		byPhone.findViewById(R.id.header_right).performClick();
		assertTrue(idleUntil(() -> "好友邀请已发送，等待对方同意".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The other member's invitations now include one from me.
		assertTrue(call("get.friend.invitation", params("userid", other.id)).contains("\"userid\":" + me.id + ","));

		// A freshly made number belongs to no member, so the lookup fails.
		phone.setText(TestSupport.newMobile());
		byPhone.findViewById(R.id.header_right).performClick();
		assertTrue(idleUntil(() -> "加载联系人失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void addDoctorFromTheRankingAPageAtATime() {
		Member me = new Member("我", 0);
		for (int i = 0; i < 8; i++) {
			new Member("医生" + i, 2);
		}
		newFriendScreen(me).findViewById(R.id.add_by_doctor_rank).performClick();
		FriendAddByRankActivity rank = TestSupport.next(FriendAddByRankActivity.class);
		ListView list = (ListView) rank.findViewById(R.id.doctorList);
		// The first page shows 10 doctors. The eight made here guarantee at least that many, and
		// the seeded doctor comes first.
		assertTrue(idleUntil(() -> list.getCount() == 10, 10000));
		assertEquals("赵明", text(list.getChildAt(0), R.id.doctor_name));

		list.getChildAt(0).findViewById(R.id.add_btn).performClick();
		// Adding answers with a message screen only after the server replies, so the test waits
		// for an activity to be started.
		assertTrue(idleUntil(() -> shadowOf(rank).peekNextStartedActivity() != null, 10000));
		ShowMsgActivity msg = TestSupport.next(ShowMsgActivity.class);
		assertEquals("添加好友成功", text(msg.getWindow().getDecorView(), R.id.msg_content));
		assertTrue(idleUntil(() -> !list.getChildAt(0).findViewById(R.id.add_btn).hasOnClickListeners(), 10000));
		assertTrue(call("get.member.friend", params("userid", me.id)).contains("赵明"));

		scrollToEnd(list);
		assertTrue(idleUntil(() -> list.getCount() > 10, 10000));
		// More than 10 and at most 20 means that the scroll loaded exactly one more page of up to
		// ten.
		assertTrue(list.getCount() <= 20);
	}

	@Test
	public void peopleNearbyListsMembersNearTheFixAndAddsOne() {
		Member me = new Member("我", 0), near = new Member("聂", 0), hidden = new Member("隐", 0);
		// Places the near member 0.001 degrees of longitude east of the fix. At latitude 36.6 that
		// is about 111.3 km × cos 36.6° × 0.001 ≈ 89 m, which matches the distance label checked
		// below.
		call("get.search.user", params("userid", near.id, "lng", 101.701, "lat", 36.6));
		call("get.search.user", params("userid", hidden.id, "lng", 101.7, "lat", 36.6));
		call("update.member.information", params("memberid", hidden.id, "visible", 0));
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider must be enabled before the screen opens for it to receive the simulated
		// fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		contactsTab(me, 3 + 1).getChildAt(ContactAdapter.OnListItemListener.TYPE_NEW_NEARBY).performClick();
		FriendNearByActivity nearBy = TestSupport.next(FriendNearByActivity.class);
		ListView list = (ListView) nearBy.findViewById(R.id.friendsList);
		// The list already has rows before the fix arrives.
		assertTrue(idleUntil(() -> list.getChildCount() > 0, 10000));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(101.7);
		fix.setLatitude(36.6);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The result of the wait is ignored; the two assertions that follow make the check.
		idleUntil(() -> "89m以内".equals(text(list.getChildAt(0), R.id.distance)), 10000);
		// the hidden member stands right at the fix: only its visible=0 keeps it off the top
		assertEquals("聂", text(list.getChildAt(0), R.id.friend_name));
		assertEquals("89m以内", text(list.getChildAt(0), R.id.distance));

		list.getChildAt(0).findViewById(R.id.add_btn).performClick();
		// A sent request shows the added label on that row.
		assertTrue(idleUntil(() -> list.getChildAt(0).findViewById(R.id.addedTV).getVisibility() == View.VISIBLE, 10000));
		assertEquals("好友邀请已发送，等待对方同意", ShadowToast.getTextOfLatestToast());
		assertTrue(call("get.friend.invitation", params("userid", near.id)).contains("\"userid\":" + me.id + ","));
	}

	@Test
	public void contactsTabWithoutFriendsOrPhoneContacts() {
		ListView list = contactsTab(new Member("我", 0), 3 + 1);
		assertEquals(List.of("新的朋友", "群聊", "附近的人", "邀请"), texts(list));
		touchLetter((LetterView) ((View) list.getParent()).findViewById(R.id.letter), "A");
		// With no friends there is nothing to scroll to, so the list stays at its top.
		assertEquals(0, list.getFirstVisiblePosition());
		((View) list.getParent().getParent()).findViewById(R.id.add_contact).performClick();
		assertEquals("没有手机联系人", ShadowToast.getTextOfLatestToast());
		// Without an address book the tab keeps its friends adapter.
		assertTrue(list.getAdapter() instanceof ContactAdapter);
	}

	@Test
	public void invitePhoneContactsBySms() {
		// Registering under the contacts authority makes the app's address-book query reach
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		ListView list = contactsTab(new Member("我", 0), 3 + 1);
		View add = ((View) list.getParent().getParent()).findViewById(R.id.add_contact);
		add.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The add button swaps the list over to the phone contacts.
		assertTrue(list.getAdapter() instanceof PhoneContactAdapter);
		assertEquals("孟浩", text(list.getChildAt(1), R.id.contact_name));
		// Row 0 is the first contact that PhoneBook returns. Its invite opens an SMS to that
		// contact's number, with the invite_contact string as the body.
		TextView invite = (TextView) list.getChildAt(0).findViewById(R.id.contact_invite);
		invite.performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13711112222", sms.getDataString());
		assertEquals(list.getContext().getString(R.string.invite_contact), sms.getStringExtra("sms_body"));
		shadowOf(Looper.getMainLooper()).idle();
		invite = (TextView) list.getChildAt(0).findViewById(R.id.contact_invite);
		// Once invited, the contact's invite is greyed out and no longer clickable.
		assertFalse(invite.isClickable());
		assertEquals(list.getContext().getColor(R.color.gray), invite.getCurrentTextColor());

		add.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing add again goes back to the friends list, where the invited contact appears
		// after the invite row, at position 4. It is the only phone contact listed there.
		assertEquals(List.of("新的朋友", "群聊", "附近的人", "邀请", "孔明"), texts(list));
		list.getChildAt(4).performClick();
		assertEquals("smsto:13711112222", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	/** The phone's address book with two numbers. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "孔明", "13711112222" });
			c.addRow(new Object[] { "孟浩", "13733334444" });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void scrollToEnd(ListView list) {
		long t = 0;
		// Starts the drag 10 px above the bottom edge, at the horizontal middle of the list.
		float x = list.getWidth() / 2f, y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves of 200 px each, 1000 ms apart, drag 4000 px upward. Idling after every move
		// lets the list scroll and start the next page load.
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_UP, x, y - 4000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contacts tab's new-friend row, then its add button: the screen of the ways to add a friend. */
	private static NewFriendActivity newFriendScreen(Member me) {
		contactsTab(me, 3 + 1).getChildAt(ContactAdapter.OnListItemListener.TYPE_NEW_FRIEND).performClick();
		TestSupport.next(NewFriendApplyActivity.class).findViewById(R.id.header_right).performClick();
		return TestSupport.next(NewFriendActivity.class);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void chatRow(int msgid, int friendId) {
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("userid", friendId);
		values.put("text", "你好");
		values.put("msgtype", "text");
		values.put("date", String.valueOf(System.currentTimeMillis()));
		// Stored as a received message (iscommsg 1) that is not marked deleted.
		values.put("iscommsg", 1);
		values.put("isdelete", 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ChatLogProvider.CONTENT_URI, values);
	}

	private static int chatRows(int friendId) {
		// The provider leaves out rows marked deleted even when the selection does not ask for
		// that, so this count drops to 0 whether cleared rows are removed or only marked.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatLogProvider.CONTENT_URI, null,
				"userid = ?", new String[] { String.valueOf(friendId) }, null)) {
			return c.getCount();
		}
	}
}
