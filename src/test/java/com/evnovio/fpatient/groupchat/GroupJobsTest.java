/*
 * Drives the group-chat screens end to end under Robolectric. Each test seeds fresh members,
 * friendships, groups and notes through TestSupport.call, signs in and clicks through the real
 * activities. It then checks both what the screens show and what the server answers afterwards.
 * The static helpers are either server calls (data and the wrappers built on it) or screen steps
 * (open, row, texts, tick, tab, removeMember, confirmDialog, returnResult). Screens are chained by
 * hand: a click only records a started intent, open builds the next activity from that intent, and
 * returnResult delivers a finished screen's result to its starter. Replies arrive asynchronously,
 * so most checks poll with idle instead of asserting at once.
 */
package com.evnovio.fpatient.groupchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.cathe.StaticCache;
import com.evnovio.fpatient.data.provider.GroupChatLogProvider;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.sound.RecorderDialog;
import com.evnovio.fpatient.ui.chat.ChatPortraitMenuActivity;
import com.evnovio.fpatient.ui.chat.DoctorInfoActivity;
import com.evnovio.fpatient.ui.chat.EditActivity;
import com.evnovio.fpatient.ui.chat.FriendInfoActitity;
import com.evnovio.fpatient.ui.groupchat.GroupChatActivity;
import com.evnovio.fpatient.ui.groupchat.GroupInfoActivity;
import com.evnovio.fpatient.ui.groupchat.GroupListActivity;
import com.evnovio.fpatient.ui.groupchat.GroupSearchActivity;
import com.evnovio.fpatient.ui.groupchat.MemberPickActivity;
import com.evnovio.fpatient.ui.groupchat.MemberSearchActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.utils.CommonUtils;
import com.evnovio.fpatient.zxing.view.LetterView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** The group list and its search, making a group, the group conversation and its settings. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	/**
	 * Shared password for every member M registers and for signIn, so any M can be signed in
	 * without keeping its own password.
	 */
	private static final String PW = "pw1234";

	/** A fresh member of the server. */
	static final class M {
		/**
		 * A new mobile per instance; signIn uses it with PW to log in as this member.
		 */
		final String mobile = TestSupport.newMobile();
		/**
		 * The server's user id returned by newMember; tests use it for server calls and to compare
		 * member sets.
		 */
		final int id;

		M(String name) {
			id = TestSupport.newMember(mobile, PW, name, 0);
		}
	}

	/**
	 * Calls method with params built from alternating key/value arguments, parses the JSON reply
	 * and returns its "data" array. A reply that is not a JSON object makes Gson throw. A reply
	 * without "data" gives null, which callers that iterate it would hit as a
	 * NullPointerException.
	 */
	static JsonArray data(String method, Object... kv) {
		return JsonParser.parseString(TestSupport.call(method, TestSupport.params(kv))).getAsJsonObject().getAsJsonArray("data");
	}

	/**
	 * Friendship is set in one direction per call, so both calls are needed for each member to
	 * list the other; some tests make one-way links instead.
	 */
	static void friends(int a, int b) {
		data("set.member.friend", "userid", a, "friendid", b);
		data("set.member.friend", "userid", b, "friendid", a);
	}

	/**
	 * Creates a group owned by owner and returns the groupid from the first element of the reply's
	 * data. The joiners go as JSON array text: others 5 and 7 give
	 * [{"id":"5","type":"0"},{"id":"7","type":"0"}], and no others give [].
	 */
	static int group(int owner, String name, int... others) {
		StringBuilder json = new StringBuilder();
		for (int o : others) {
			// Only an empty builder gets no comma, so separators go between elements and never
			// before the first.
			json.append(json.length() == 0 ? "" : ",").append("{\"id\":\"").append(o).append("\",\"type\":\"0\"}");
		}
		return data("set.chat.group", "userid", owner, "name", name, "joinuserids", "[" + json + "]")
				.get(0).getAsJsonObject().get("groupid").getAsInt();
	}

	/** The group's members' user ids, as the server has them. */
	static TreeSet<Integer> members(int groupid) {
		// A TreeSet sorts the ids and drops repeats; tests compare it with Set.of, which works
		// because Set equality ignores the implementation.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (JsonElement e : data("get.chat.user", "groupid", groupid)) {
			ids.add(e.getAsJsonObject().get("userid").getAsInt());
		}
		return ids;
	}

	/**
	 * Names of the user's groups in the order the server lists them. Entries without a "name"
	 * field are skipped rather than failing, so the list can be shorter than the group count.
	 */
	static List<String> groupNames(int userid) {
		List<String> names = new ArrayList<String>();
		for (JsonElement e : data("get.chat.group", "userid", userid)) {
			if (e.getAsJsonObject().has("name")) {
				names.add(e.getAsJsonObject().get("name").getAsString());
			}
		}
		return names;
	}

	/**
	 * Posts a text note into the group as sender from; the conversation test relies on such a note
	 * arriving in an already open chat.
	 */
	static void note(int groupid, int from, String text) {
		data("set.chat.note", "groupid", groupid, "userid", from, "msgtype", "text", "content", text);
	}

	/**
	 * Empties the static SocketClient.socketMessages list before signing in, so the new session
	 * does not start with entries left by an earlier test.
	 */
	static ActivityController<HomeActivity> signIn(M m) {
		SocketClient.socketMessages.clear();
		return TestSupport.signInHome(m.mobile, PW);
	}

	/**
	 * Returns whether the condition came true within the limit of 10000 passed to
	 * TestSupport.idleUntil. A few callers ignore the result and rely on a later lookup or
	 * assertion instead.
	 */
	static boolean idle(BooleanSupplier condition) {
		return TestSupport.idleUntil(condition, 10000);
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// getNextStartedActivity removes the intent from the recorded queue, so each started
		// screen is opened once and the next call sees the one after it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A null intent, meaning nothing was started, fails here with null as the actual class
		// name rather than with a NullPointerException.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		// Building from the recorded intent hands the extras its starter set to the new screen.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static View row(AdapterView<?> list, int position) {
		// Asks the adapter for a new row view with no recycled view. The view is not attached to
		// the list, but clicks on its children still reach the listeners the adapter set, and
		// performItemClick accepts it as the clicked view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> texts(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		// Stops at once while no adapter is set, giving an empty list, so polls can call it before
		// the data has loaded.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

	static int count(AdapterView<?> list) {
		// Zero when no adapter has been set, which is also how an unloaded list reads.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The contacts tab's group row, as a user reaches the group list. */
	static ActivityController<GroupListActivity> openGroupList(ActivityController<HomeActivity> shown) {
		HomeActivity home = shown.get();
		home.findViewById(R.id.contacts_rb).performClick();
		// The wait's result is not checked; if the list never appears, the next lines fail on a
		// null view.
		idle(() -> home.findViewById(R.id.myContactsList) != null);
		ListView contacts = home.findViewById(R.id.myContactsList);
		// Row 1 of the contacts list is the group entry; clicking it starts GroupListActivity,
		// which open then builds.
		row(contacts, 1).performClick();
		return open(GroupListActivity.class);
	}

	/** Opens the group's conversation from the group list and waits for its name and members. */
	static GroupChatActivity openChat(ActivityController<HomeActivity> home, String name, int members) {
		ListView groups = openGroupList(home).get().findViewById(R.id.groupList);
		// Polls until the group list has loaded a row with this name, then clicks the first row
		// that carries it.
		assertTrue(idle(() -> texts(groups, R.id.group_name).contains(name)));
		int at = texts(groups, R.id.group_name).indexOf(name);
		// The position doubles as the item id.
		groups.performItemClick(row(groups, at), at, at);
		GroupChatActivity chat = open(GroupChatActivity.class).get();
		// The count shows as "(n)", e.g. "(2)" for an owner and one joiner, once the group's
		// details have loaded.
		assertTrue(idle(() -> text(chat.getWindow().getDecorView(), R.id.memberNum).equals("(" + members + ")")));
		return chat;
	}

	/** Opens the group settings and waits until they have loaded the members again. */
	static ActivityController<GroupInfoActivity> settings(GroupChatActivity chat) {
		// until the group's details have come, the button only says so and asks again
		assertTrue(idle(() -> {
			// Clicking on every poll repeats the request until the details are in;
			// peekNextStartedActivity leaves the intent queued so open can still take it.
			click(chat, R.id.group_extend);
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		}));
		ActivityController<GroupInfoActivity> info = open(GroupInfoActivity.class);
		// its first load may have come during setup: load again, as on coming back
		boolean[] loaded = {false};
		((GridView) info.get().findViewById(R.id.memberlist)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				loaded[0] = true;
			}
		});
		// Pausing and resuming starts a fresh load, and only that load is sure to fire the
		// observer registered above.
		info.pause().resume();
		assertTrue(idle(() -> loaded[0]));
		return info;
	}

	static int stored(int groupid) {
		// Counts the rows GroupChatLogProvider holds for the group, that is, the messages the app
		// has stored locally; try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(GroupChatLogProvider.CONTENT_URI,
				null, "groupid = ?", new String[]{String.valueOf(groupid)}, null)) {
			return c.getCount();
		}
	}

	/** The group's notes on the server as "msgtype content". */
	static List<String> notes(int groupid, int userid) {
		List<String> notes = new ArrayList<String>();
		for (JsonElement e : data("get.chat.note", "groupid", groupid, "userid", userid, "lastmsgid", 0)) {
			// Each entry is msgtype, a space, then content, e.g. "text 你好", so callers can split
			// off the type at the first space.
			notes.add(e.getAsJsonObject().get("msgtype").getAsString() + " " + e.getAsJsonObject().get("content").getAsString());
		}
		return notes;
	}

	static void press(View view, int action) {
		// One touch event at (5, 5), with down and event time 0 and no meta state, dispatched
		// straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	/** Long-presses a member's picture in the settings grid, then its delete mark. */
	static void removeMember(GridView grid, int position) {
		View cell = row(grid, position);
		// The long press must reveal the delete mark first; clicking the mark then asks for
		// confirmation, which confirmDialog accepts.
		cell.findViewById(R.id.memberPic).performLongClick();
		assertEquals(View.VISIBLE, cell.findViewById(R.id.memberDel).getVisibility());
		cell.findViewById(R.id.memberDel).performClick();
		confirmDialog();
	}

	/** Hands a finished screen's result to the screen that started it. */
	static void returnResult(Activity from, Activity to) {
		// Only a finished screen has a final result to hand over.
		assertTrue(from.isFinishing());
		// Robolectric matches the result to the request by the intent that started from, so from's
		// own intent is passed along with its result code and data.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void confirmDialog() {
		// Presses the positive button of the newest AlertDialog, then runs what that posted on the
		// main looper so its effects are in place when this returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tick(ListView list, int position) {
		// Clicks the row's check box directly, as a user ticking a friend would.
		row(list, position).findViewById(R.id.selectBox).performClick();
	}

	/** Shows a picker tab once its friends have loaded. */
	static void tab(MemberPickActivity pick, int tab, int rows) {
		// The tab is clicked on each poll because its list may not have loaded yet; the wait ends
		// only once the list has exactly rows entries.
		assertTrue(idle(() -> {
			click(pick, tab);
			return count((ListView) pick.findViewById(R.id.myMemberList)) == rows;
		}));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void groupListSearchesByNameAndOpensTheConversation() {
		M me = new M("周群");
		group(me.id, "家人群");
		group(me.id, "同事群");
		GroupListActivity list = openGroupList(signIn(me)).get();
		ListView groups = list.findViewById(R.id.groupList);
		assertTrue(idle(() -> count(groups) == 2));
		assertEquals(List.of("家人群", "同事群"), texts(groups, R.id.group_name));

		groups.performItemClick(row(groups, 1), 1, 1);
		GroupChatActivity chat = open(GroupChatActivity.class).get();
		assertEquals("同事群", text(chat.getWindow().getDecorView(), R.id.groupName));

		// The list screen stays open under the chat, so its search can still be started from it.
		click(list, R.id.search_container);
		GroupSearchActivity search = open(GroupSearchActivity.class).get();
		ListView found = search.findViewById(R.id.groupResultList);
		((EditText) search.findViewById(R.id.groupSearch)).setText("家人");
		// Filtering needs no wait because results follow each setText at once: "家人" matches one
		// name, "无此群" none and "群" both.
		assertEquals(List.of("家人群"), texts(found, R.id.group_name));
		((EditText) search.findViewById(R.id.groupSearch)).setText("无此群");
		assertEquals(0, count(found));
		((EditText) search.findViewById(R.id.groupSearch)).setText("群");
		assertEquals(2, count(found));
		found.performItemClick(row(found, 0), 0, 0);
		chat = open(GroupChatActivity.class).get();
		assertEquals("家人群", text(chat.getWindow().getDecorView(), R.id.groupName));
		// Choosing a result finishes the search screen as it opens the chat.
		assertTrue(search.isFinishing());
	}

	@Test
	public void withoutGroupsTheListSaysSo() {
		GroupListActivity list = openGroupList(signIn(new M("吴无"))).get();
		click(list, R.id.search_container);
		GroupSearchActivity search = open(GroupSearchActivity.class).get();
		((EditText) search.findViewById(R.id.groupSearch)).setText("群");
		assertEquals(0, count((ListView) search.findViewById(R.id.groupResultList)));
		assertTrue(idle(() -> "你还没有加入任何群".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, count((ListView) list.findViewById(R.id.groupList)));
	}

	@Test
	public void pickedFriendsMakeAGroupAndEachPickIsSentOnce() {
		M me = new M("郑建");
		M pal = new M("王友");
		// pal is a two-way friend, while users 1 and 3 are linked only from me's side; the
		// picker's default tab lists exactly those two.
		friends(me.id, pal.id);
		data("set.member.friend", "userid", me.id, "friendid", 1);
		data("set.member.friend", "userid", me.id, "friendid", 3);
		ActivityController<HomeActivity> home = signIn(me);
		ActivityController<GroupListActivity> list = openGroupList(home);
		click(list.get(), R.id.add_new_group);
		MemberPickActivity pick = open(MemberPickActivity.class).get();
		ListView rows = pick.findViewById(R.id.myMemberList);
		assertTrue(idle(() -> count(rows) == 2));
		assertEquals(List.of("赵明", "孙伟"), texts(rows, R.id.member_name));

		LetterView letters = pick.findViewById(R.id.letter);
		assertEquals(View.VISIBLE, letters.getVisibility());
		// Touches the middle of the 19th letter band. With n letters each band is height/n tall,
		// so index 18 spans 18/n to 19/n of the height and 18.5/n is its centre.
		float y = letters.getHeight() * (18.5f / LetterView.letters.length);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("S", LetterView.letters[18]);
		// Touching the S band moves the list's selection to row 1.
		assertEquals(1, rows.getSelectedItemPosition());

		// Row 0 is ticked and sent, then ticked again. The picker then switches to the tab holding
		// pal and ticks pal before sending a second time.
		tick(rows, 0);
		click(pick, R.id.add_member);
		tick(rows, 0);
		tab(pick, R.id.choose_center, 1);
		tick(rows, 0);
		click(pick, R.id.add_member);
		assertTrue(idle(() -> pick.isFinishing() && groupNames(me.id).size() == 2));
		assertTrue(idle(() -> "创建群成功".equals(ShadowToast.getTextOfLatestToast())));
		Set<Set<Integer>> made = new HashSet<Set<Integer>>();
		for (JsonElement e : data("get.chat.group", "userid", me.id)) {
			made.add(members(e.getAsJsonObject().get("groupid").getAsInt()));
		}
		// The two sends made separate groups, one with user 1 and one with pal, and no pick
		// reached both.
		assertEquals(Set.of(Set.of(1, me.id), Set.of(me.id, pal.id)), made);

		list.pause().resume();
		ListView groups = list.get().findViewById(R.id.groupList);
		// Neither group was given a name, so both rows show the unnamed label.
		assertTrue(idle(() -> texts(groups, R.id.group_name).equals(List.of("未命名", "未命名"))));
		home.get().findViewById(R.id.home_rb).performClick();
		// A refresh on the home tab refills StaticCache.searchList, which must then hold both
		// unnamed groups.
		home.get().findViewById(R.id.refresh_selector).performClick();
		assertTrue(idle(() -> StaticCache.searchList.stream().filter(i -> "未命名".equals(i.getName())).count() == 2));
		idle(() -> StaticCache.searchList.size() == 5); // the refresh's other replies land in this test, not the next one
	}

	@Test
	public void picksMadeInTheSearchComeBackToThePicker() {
		M me = new M("冯查");
		M one = new M("陈一");
		M two = new M("陈二");
		friends(me.id, one.id);
		friends(me.id, two.id);
		click(openGroupList(signIn(me)).get(), R.id.add_new_group);
		MemberPickActivity pick = open(MemberPickActivity.class).get();
		tab(pick, R.id.choose_center, 2);

		click(pick, R.id.search_container);
		MemberSearchActivity search = open(MemberSearchActivity.class).get();
		click(search, R.id.choose_center);
		((EditText) search.findViewById(R.id.search_input_field)).setText("二");
		ListView found = search.findViewById(R.id.listInfo_excute);
		assertEquals(List.of("陈二"), texts(found, R.id.member_name));
		tick(found, 0);
		// Cancelling still finishes the search with a result, which returnResult passes back to
		// the picker.
		click(search, R.id.cancel_search);
		returnResult(search, pick);

		click(pick, R.id.choose_center);
		ListView rows = pick.findViewById(R.id.myMemberList);
		// Only the row ticked in the search comes back checked, and sending it yields a group of
		// me and two.
		assertFalse(((CheckBox) row(rows, 0).findViewById(R.id.selectBox)).isChecked());
		assertTrue(((CheckBox) row(rows, 1).findViewById(R.id.selectBox)).isChecked());
		click(pick, R.id.add_member);
		assertTrue(idle(() -> groupNames(me.id).size() == 1));
		int g = data("get.chat.group", "userid", me.id).get(0).getAsJsonObject().get("groupid").getAsInt();
		assertEquals(Set.of(me.id, two.id), members(g));
	}

	@Test
	public void conversationShowsStoredHistoryInOrderPushedNotesAndSendersProfiles() {
		M me = new M("褚聊");
		M pal = new M("卫友");
		// pal owns the group and adds me and user 1, so the count reads (3).
		int g = group(pal.id, "闲聊群", me.id, 1);
		note(g, pal.id, "早上好");
		note(g, 1, "按时吃药");
		ActivityController<HomeActivity> home = signIn(me);
		ListView recent = home.get().findViewById(R.id.messageList);
		// Both notes are stored locally before the chat opens, so the order check below needs no
		// wait.
		assertTrue(idle(() -> texts(recent, R.id.home_patient_name).equals(List.of("闲聊群")) && stored(g) == 2));
		home.pause();
		recent.performItemClick(row(recent, 0), 0, 0);
		GroupChatActivity chat = open(GroupChatActivity.class).get();
		ListView rows = chat.findViewById(R.id.groupchat_listview);
		assertEquals(List.of("早上好", "按时吃药"), texts(rows, R.id.tv_chatcontent));
		assertTrue(idle(() -> text(chat.getWindow().getDecorView(), R.id.memberNum).equals("(3)")));

		// The first note's sender is pal, whose picture opens FriendInfoActitity; user 1's picture
		// opens DoctorInfoActivity instead.
		row(rows, 0).findViewById(R.id.iv_userhead).performClick();
		FriendInfoActitity friend = open(FriendInfoActitity.class).get();
		assertTrue(idle(() -> "卫友".equals(text(friend.getWindow().getDecorView(), R.id.friend_name))));
		row(rows, 1).findViewById(R.id.iv_userhead).performClick();
		DoctorInfoActivity doctor = open(DoctorInfoActivity.class).get();
		assertTrue(idle(() -> "赵明".equals(text(doctor.getWindow().getDecorView(), R.id.doc_realname))));

		// A note sent while the chat is open must be appended and stored, giving three rows in
		// each place.
		note(g, pal.id, "晚上见");
		assertTrue(idle(() -> texts(rows, R.id.tv_chatcontent).equals(List.of("早上好", "按时吃药", "晚上见"))));
		assertEquals(3, stored(g));
	}

	@Test
	public void sendsTextWithFacesVoiceOnceAtTheCapAndAPicture() throws Exception {
		M me = new M("蒋发");
		M pal = new M("沈收");
		int g = group(me.id, "发送群", pal.id);
		GroupChatActivity chat = openChat(signIn(me), "发送群", 2);
		ListView rows = chat.findViewById(R.id.groupchat_listview);

		((EditText) chat.findViewById(R.id.et_Content)).setText("你好");
		click(chat, R.id.img_SendExpress);
		// Advances the main looper by one second before waiting for the face pager to show and
		// fill.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewPager faces = chat.findViewById(R.id.vp_Expression);
		assertTrue(idle(() -> faces.getVisibility() == View.VISIBLE && faces.getChildCount() > 0));
		View face = ((ViewGroup) faces.getChildAt(0)).getChildAt(0);
		face.performClick();
		// The face is sent as its tag in brackets after the typed text, and the row shows it as
		// exactly one ImageSpan.
		String sent = "你好[" + face.getTag() + "]";
		click(chat, R.id.btn_ExpressionSend);
		TextView shown = row(rows, 0).findViewById(R.id.tv_chatcontent);
		assertEquals(sent, shown.getText().toString());
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, sent.length(), ImageSpan.class).length);

		View mic = chat.findViewById(R.id.img_Audio);
		press(mic, MotionEvent.ACTION_DOWN);
		press(mic, MotionEvent.ACTION_UP);
		// Two notes: the text and this first short voice note.
		assertTrue(idle(() -> notes(g, me.id).size() == 2));
		press(mic, MotionEvent.ACTION_DOWN);
		RecorderDialog recorder = (RecorderDialog) ShadowDialog.getLatestDialog();
		// A recorded duration of 60 reaches the cap, so the recorder dialog closes by itself and
		// an upload dialog becomes the latest shown.
		recorder.setDuration(60);
		assertTrue(idle(() -> !recorder.isShowing()));
		Dialog uploading = ShadowDialog.getLatestDialog();
		press(mic, MotionEvent.ACTION_UP);
		assertSame("releasing after the cap sends nothing more", uploading, ShadowDialog.getLatestDialog());

		click(chat, R.id.img_SendPhoto);
		ChatPortraitMenuActivity menu = open(ChatPortraitMenuActivity.class).get();
		click(menu, R.id.pick_image);
		// The menu's choice goes back to the chat, which then starts a gallery ACTION_PICK.
		returnResult(menu, chat);
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The picked image is a small file under CommonUtils.imagePath, reached through a cursor
		// whose DATA column holds its path for the picked Uri.
		File photo = new File(CommonUtils.imagePath, "group.jpg");
		Files.write(photo.toPath(), new byte[]{7, 8, 9});
		RoboCursor media = new RoboCursor();
		media.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		media.setResults(new Object[][]{{photo.getAbsolutePath()}});
		Uri picked = Uri.parse("content://gallery.test/images/1");
		shadowOf(chat.getContentResolver()).setCursor(picked, media);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

		// Four notes on the server and four stored rows: the text, two voice notes and the image.
		assertTrue(idle(() -> notes(g, me.id).size() == 4 && stored(g) == 4));
		List<String> types = new ArrayList<String>();
		for (String n : notes(g, me.id)) {
			types.add(n.substring(0, n.indexOf(' ')));
		}
		assertEquals(List.of("text", "audio", "audio", "image"), types);
		assertEquals("text " + sent, notes(g, me.id).get(0));
		// substring(6) drops the "image " prefix, leaving the picture's URL, whose download must
		// match the three bytes written.
		String picture = notes(g, me.id).get(3).substring(6);
		try (InputStream in = new URL(picture).openStream()) {
			assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
		}
		assertEquals(4, count(rows));
	}

	@Test
	public void settingsRenameMuteAddAndRemoveMembers() {
		M me = new M("韩主");
		M pal = new M("杨员");
		M fresh = new M("朱新");
		friends(me.id, pal.id);
		friends(me.id, fresh.id);
		int g = group(me.id, "设置群", pal.id);
		ActivityController<GroupInfoActivity> settings = settings(openChat(signIn(me), "设置群", 2));
		GroupInfoActivity info = settings.get();
		GridView grid = info.findViewById(R.id.memberlist);
		// The grid lists the members followed by a cell with no name, whose picture starts the
		// member picker.
		assertEquals(List.of("韩主", "杨员", ""), texts(grid, R.id.memberName));
		row(grid, 1).findViewById(R.id.memberPic).performClick();
		FriendInfoActitity member = open(FriendInfoActitity.class).get();
		assertTrue(idle(() -> "杨员".equals(text(member.getWindow().getDecorView(), R.id.friend_name))));

		click(info, R.id.group_name_open);
		EditActivity edit = open(EditActivity.class).get();
		((EditText) edit.findViewById(R.id.editView)).setText("新群名");
		click(edit, R.id.confirm);
		returnResult(edit, info);
		assertTrue(idle(() -> groupNames(me.id).equals(List.of("新群名"))));
		click(info, R.id.group_name_open);
		EditActivity again = open(EditActivity.class).get();
		// The edit screen opens with the current name, and leaving by its back button keeps that
		// name on screen and on the server.
		assertEquals("新群名", text(again.getWindow().getDecorView(), R.id.editView));
		click(again, R.id.editBack);
		returnResult(again, info);
		assertEquals("新群名", text(info.getWindow().getDecorView(), R.id.group_name));
		assertEquals(List.of("新群名"), groupNames(me.id));

		info.findViewById(R.id.group_notdisturb).performClick();
		// Each tap flips the server's allowdisturb, first to 1 and then back to 0.
		assertTrue(idle(() -> allowdisturb(g) == 1));
		info.findViewById(R.id.group_notdisturb).performClick();
		assertTrue(idle(() -> allowdisturb(g) == 0));

		row(grid, 2).findViewById(R.id.memberPic).performClick();
		MemberPickActivity pick = open(MemberPickActivity.class).get();
		tab(pick, R.id.choose_center, 2);
		ListView rows = pick.findViewById(R.id.myMemberList);
		CheckBox already = row(rows, 0).findViewById(R.id.selectBox);
		// pal, already a member, is shown ticked and cannot be unticked.
		assertTrue(already.isChecked() && !already.isEnabled());
		tick(rows, 1);
		click(pick, R.id.add_member);
		assertTrue(idle(() -> pick.isFinishing() && members(g).equals(Set.of(me.id, pal.id, fresh.id))));
		// The grid reloads on resume, and the new member appears before the empty add cell.
		settings.pause().resume();
		assertTrue(idle(() -> texts(grid, R.id.memberName).equals(List.of("韩主", "杨员", "朱新", ""))));

		// Removing the grid's second cell, pal, leaves me and fresh both on the server and in the
		// grid.
		removeMember(grid, 1);
		assertTrue(idle(() -> members(g).equals(Set.of(me.id, fresh.id))));
		assertTrue(idle(() -> texts(grid, R.id.memberName).equals(List.of("韩主", "朱新", ""))));
	}

	static int allowdisturb(int groupid) {
		// Reads allowdisturb from the first element of the group's info.
		return data("get.chat.groupinfo", "groupid", groupid).get(0).getAsJsonObject().get("allowdisturb").getAsInt();
	}

	@Test
	public void aMemberMayNeitherRemoveOthersNorThemself() {
		M owner = new M("秦主");
		M me = new M("尤员");
		int g = group(owner.id, "规则群", me.id);
		GroupInfoActivity info = settings(openChat(signIn(me), "规则群", 2)).get();
		assertEquals("退出群", text(info.getWindow().getDecorView(), R.id.group_del));
		GridView grid = info.findViewById(R.id.memberlist);
		removeMember(grid, 0);
		// Removing the owner is refused by a toast that needs a wait, while removing oneself below
		// is refused at once.
		assertTrue(idle(() -> "只有群主可以移除成员".equals(ShadowToast.getTextOfLatestToast())));
		removeMember(grid, 1);
		assertEquals("您不能对自己进行此操作。", ShadowToast.getTextOfLatestToast());
		assertEquals(Set.of(owner.id, me.id), members(g));

		// Removing me on the server first makes the leave request fail with a not-a-member toast.
		data("set.chat.userdel", "groupid", g, "userid", me.id);
		click(info, R.id.group_del);
		confirmDialog();
		assertTrue(idle(() -> "该用户不是群成员".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse("a refused leave keeps the settings open", info.isFinishing());
	}

	@Test
	public void leavingAndDissolvingCloseTheConversationAndDropTheGroup() {
		M me = new M("许退");
		M pal = new M("何群");
		int mine = group(me.id, "我的群", pal.id);
		int theirs = group(pal.id, "他的群", me.id);
		// A note in each group puts both groups on the home screen's recent list.
		note(mine, pal.id, "在吗");
		note(theirs, pal.id, "开会");
		ActivityController<HomeActivity> home = signIn(me);
		ListView recent = home.get().findViewById(R.id.messageList);
		assertTrue(idle(() -> texts(recent, R.id.home_patient_name).containsAll(List.of("我的群", "他的群"))));
		ActivityController<GroupListActivity> list = openGroupList(home);
		ListView groups = list.get().findViewById(R.id.groupList);
		assertTrue(idle(() -> count(groups) == 2));
		home.pause();

		for (String name : List.of("他的群", "我的群")) {
			home.resume(); // back on the home screen, which shows what its cache now holds
			int at = texts(recent, R.id.home_patient_name).indexOf(name);
			recent.performItemClick(row(recent, at), at, at);
			home.pause();
			GroupChatActivity chat = open(GroupChatActivity.class).get();
			// Because of &&, the extend button is clicked only once the count reads (2), and again
			// on each poll until an intent is recorded.
			assertTrue(idle(() -> text(chat.getWindow().getDecorView(), R.id.memberNum).equals("(2)")
					&& chat.findViewById(R.id.group_extend).performClick()
					&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
			// tapped as the settings come up, before their own load of the members can answer
			GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
			// The owner's button dissolves the group and a member's leaves it; the label shows
			// which.
			assertEquals(name.equals("我的群") ? "解散群" : "退出群", text(info.getWindow().getDecorView(), R.id.group_del));
			click(info, R.id.group_del);
			confirmDialog();
			assertTrue(idle(info::isFinishing));
			// Handing back the settings' result finishes the chat.
			returnResult(info, chat);
			assertTrue(chat.isFinishing());
		}
		// Mine is handled last, so the latest toast is the dissolve message.
		assertEquals("群已解散", ShadowToast.getTextOfLatestToast());
		// Leaving theirs leaves pal as its only member, and mine no longer appears among pal's
		// groups.
		assertEquals(Set.of(pal.id), members(theirs));
		assertEquals(List.of(), groupNames(pal.id).stream().filter("我的群"::equals).toList());

		home.resume();
		assertEquals(0, count(recent));
		list.pause().resume();
		// With no groups, the list reloads empty and shows the no-groups toast.
		assertTrue(idle(() -> "你还没有加入任何群".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, count(groups));
	}
}
