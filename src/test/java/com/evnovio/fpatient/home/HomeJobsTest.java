/*
 * Drives the home screen under Robolectric against a running backend reached through
 * TestSupport.call. Each test creates members, friendships and groups on the server, signs one
 * member in, and then checks the home tab's views and the intents it starts. Recent-chat rows
 * arrive asynchronously through the socket push after server calls, so checks poll with idleUntil
 * instead of asserting at once. setUp and tearDown reset the static socket and home-flag state so
 * that one test's connection, pushes or background flag never reach the next. Helpers create
 * members and groups and turn list rows into short strings that tests compare.
 */
package com.evnovio.fpatient.home;

import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.newMember;
import static com.evnovio.fpatient.TestSupport.newMobile;
import static com.evnovio.fpatient.TestSupport.next;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.GroupListRet;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.groupchat.GroupChatActivity;
import com.evnovio.fpatient.ui.home.activity.ContactsFragment;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.activity.HomeFragment;
import com.evnovio.fpatient.ui.home.activity.MeFragment;
import com.evnovio.fpatient.ui.home.activity.SettingsFragment;
import com.evnovio.fpatient.ui.home.showInfo.activity.MyInfoActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowNurseActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowOrgActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowProjectActivity;
import com.evnovio.fpatient.ui.me.activity.MyNotificationActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The home tab, its shortcuts, recent chats from the socket push and the background notification. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Mobile of the member created last; member() overwrites it, so a test copies it aside before
	 * creating a second member whose mobile would replace it.
	 */
	private String mobile;

	@Before
	public void setUp() {
		// SocketClient keeps static state across tests, so it is torn down and its queued messages
		// cleared; otherwise pushes received in an earlier test could show up in this one's
		// recent-chat list.
		SocketClient.destroy(true);
		SocketClient.socketMessages.clear();
	}

	@After
	public void tearDown() {
		// isHome is static and is set by the home-key broadcast in the background test; resetting
		// it keeps later tests from starting as if the app were in the background.
		HomeActivity.isHome = false;
	}

	/**
	 * Creates a member with the fixed password every sign-in here uses, returns the server's
	 * member id, and records the mobile for the next sign-in.
	 */
	private int member(String name, int usertype) {
		mobile = newMobile();
		return newMember(mobile, "pw1234", name, usertype);
	}

	/**
	 * Lets callers pass alternating keys and values, e.g. call("set.member.friend", "userid", 5,
	 * "friendid", 6) sends params("userid", 5, "friendid", 6).
	 */
	private static String call(String method, Object... keysAndValues) {
		return TestSupport.call(method, params(keysAndValues));
	}

	/** Two patients become friends: an invitation one way, then the other way. */
	private static void befriend(int a, int b) {
		call("set.member.friend", "userid", a, "friendid", b, "usertype", 0);
		call("set.member.friend", "userid", b, "friendid", a, "usertype", 0);
	}

	/** A group the owner creates with the members joined; answers its number. */
	private static int newGroup(int owner, String name, String joinuserids) {
		// Reads data[0].groupid from the reply; a reply without a data array throws here instead
		// of returning a number, which fails the test at setup.
		return JsonParser.parseString(call("set.chat.group", "userid", owner, "usertype", 0, "flag", 0, "name", name,
				"joinuserids", joinuserids)).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("groupid").getAsInt();
	}

	private static String joining(int member) {
		// Builds the joinuserids JSON for one patient with ids sent as strings, e.g. joining(42)
		// gives [{"id":"42","type":"0"}].
		return "[{\"id\":\"" + member + "\",\"type\":\"0\"}]";
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the view of the first added fragment of that class, or null when none of that type
	 * is attached yet.
	 */
	private static View tab(HomeActivity home, Class<? extends Fragment> type) {
		for (Fragment f : home.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		return null;
	}

	private static Intent started() {
		// Pops the next intent started through the application; null means nothing was started,
		// which the guest test asserts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Renders the row through the adapter and joins name, last message and unread badge with "|";
	 * the badge part is empty when it is not VISIBLE. Two unread texts whose last is 还在吗 give
	 * "<name>|还在吗|2".
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		View count = row.findViewById(R.id.home_patient_msg_count);
		return text(row, R.id.home_patient_name) + "|" + text(row, R.id.home_top_messgae) + "|"
				+ (count.getVisibility() == View.VISIBLE ? text(row, R.id.home_patient_msg_count) : "");
	}

	/**
	 * Shadow of the system notification service, used to count posted notifications and read them
	 * by id.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void tabsShowTheirFragmentKeepStateAndAreasLand() {
		member("周明", 0);
		// Clearing the cached province and area lists makes the wait below observe a fresh load
		// triggered by signing in.
		FPatientApplication.setData(null);
		FPatientApplication.setArea_data(null);
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");
		// Up to ten seconds for the area list to arrive; both lists are then checked by the name
		// at index 1.
		assertTrue(idleUntil(() -> FPatientApplication.getArea_data() != null, 10000));
		assertEquals("宁波市", FPatientApplication.getData().get(1).getName());
		assertEquals("江北区", FPatientApplication.getArea_data().get(1).get(1).getName());

		View homeView = tab(home, HomeFragment.class);
		int[] tabs = {R.id.contacts_rb, R.id.me_rb, R.id.settings_rb};
		Class<?>[] shown = {ContactsFragment.class, MeFragment.class, SettingsFragment.class};
		// After each tab click and a looper idle, exactly the matching fragment must be visible
		// and every other one hidden; the fragment's class name labels a failing assertion.
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (Fragment f : home.getFragmentManager().getFragments()) {
				assertEquals(f.getClass().getSimpleName(), shown[i].isInstance(f), f.isVisible());
			}
		}
		// Leaving the me tab and returning must keep four fragments and the very same view
		// instance, so tabs are shown and hidden rather than rebuilt.
		View meView = tab(home, MeFragment.class);
		home.findViewById(R.id.home_rb).performClick();
		home.findViewById(R.id.me_rb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, home.getFragmentManager().getFragments().size());
		assertSame(meView, tab(home, MeFragment.class));
		assertTrue(meView.isShown());
		assertFalse(homeView.isShown());

		// Saves the instance state and builds a second HomeActivity from it; still four fragments
		// means restoring adds no duplicate tab fragments.
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(home, state);
		ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup(state);
		assertEquals("a restored home keeps one fragment a tab", 4, again.get().getFragmentManager().getFragments().size());
		again.pause().stop().destroy(); // its tabs' replies still on the way come to no screen
	}

	@Test
	public void withoutServerAreaLoadFailsAndGuestCannotOpenMyInfo() {
		Application app = RuntimeEnvironment.getApplication();
		// Points the app's server_url meta-data at a port with no server behind it, so the area
		// request fails and its failure toast appears.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("server_url", "http://127.0.0.1:9/");
		// No user info means the screen runs as a guest.
		FPatientApplication.setUserInfo(null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String failed = app.getString(R.string.area_loadfailed);
		assertTrue(idleUntil(() -> ShadowToast.showedToast(failed), 10000));

		// As a guest, tapping the head image only toasts not_login and starts no activity.
		tab(home, HomeFragment.class).findViewById(R.id.head_image).performClick();
		assertEquals(app.getString(R.string.not_login), ShadowToast.getTextOfLatestToast());
		assertEquals(null, started());
	}

	@Test
	public void recentChatsComeFromThePushNewestFirstAndOpenTheirChat() {
		int me = member("周明", 0);
		String myMobile = mobile;
		// usersex 1 is what the home header must show as 男.
		call("update.member.information", "memberid", me, "usersex", 1);
		int friend = member("王芳", 0);
		befriend(me, friend);
		int group = newGroup(friend, "康复群", joining(me));
		HomeActivity home = TestSupport.signIn(myMobile, "pw1234");
		View view = tab(home, HomeFragment.class);
		assertEquals("周明", text(view, R.id.realname));
		assertEquals("男", text(view, R.id.usersex));
		ListView list = (ListView) view.findViewById(R.id.messageList);

		// First text from the friend: one row, last message shown, unread count 1; the second text
		// keeps one row and raises the count to 2.
		call("set.member.send", "memberid", friend, "userid", me, "msgtype", "text", "usertype", 0, "content", "你好");
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("王芳|你好|1"), 10000));
		call("set.member.send", "memberid", friend, "userid", me, "msgtype", "text", "usertype", 0, "content", "还在吗");
		assertTrue(idleUntil(() -> row(list, 0).equals("王芳|还在吗|2"), 10000));
		// Waits for the wall-clock second to change so the group note gets a later timestamp than
		// the friend's last text and must sort above it.
		long second = System.currentTimeMillis() / 1000;
		idleUntil(() -> System.currentTimeMillis() / 1000 > second, 2000);
		call("set.chat.note", "groupid", group, "userid", friend, "usertype", 0, "msgtype", "text", "content", "群里见");
		// The group note adds a second row at position 0, pushing the friend's row to position 1
		// with its count unchanged.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2 && row(list, 0).equals("康复群|群里见|1"), 10000));
		call("set.chat.note", "groupid", group, "userid", friend, "usertype", 0, "msgtype", "text", "content", "明天见");
		assertTrue(idleUntil(() -> row(list, 0).equals("康复群|明天见|2"), 10000));
		assertEquals("王芳|还在吗|2", row(list, 1));
		// Both rows' time labels must be relative, each either 刚刚 or a number of seconds followed
		// by 秒前.
		assertTrue((text(list.getAdapter().getView(0, null, list), R.id.home_time)
				+ text(list.getAdapter().getView(1, null, list), R.id.home_time)).matches("(刚刚|\\d+秒前){2}"));
		// While the app is in the foreground, incoming messages post no system notification.
		assertEquals(0, notifications().size());

		// Position 1 is the friend's row: it must open ChatActivity carrying that friend and
		// usertype 0.
		list.performItemClick(null, 1, 1);
		Intent chat = started();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend, ((FriendInfo) chat.getSerializableExtra("friend")).getUserid());
		assertEquals(0, chat.getIntExtra("usertype", -1));
		// Position 0 is the group row: it must open GroupChatActivity with that group's number and
		// name.
		list.performItemClick(null, 0, 0);
		Intent groupChat = started();
		assertEquals(GroupChatActivity.class.getName(), groupChat.getComponent().getClassName());
		GroupListRet info = (GroupListRet) groupChat.getSerializableExtra("groupInfo");
		assertEquals(group, info.getGroupid());
		assertEquals("康复群", info.getName());
	}

	@Test
	public void aDoctorAndAGroupOfOneNumberKeepARowEachAndOpenTheirOwnChat() {
		int me = member("周明", 0);
		String myMobile = mobile;
		int owner = member("王芳", 0);
		int doctor = member("葛大夫", 2);
		int group = 0;
		// Creates doctors or groups until a group number equals the doctor's member number, so a
		// friend row and a group row share one id. E.g. doctor 57, group 55: groups 56 and 57 are
		// created; if a group reached 58 first, doctors would be drawn until one is 58.
		while (group != doctor) { // member and group numbers are separate sequences: draw until they meet
			if (group > doctor) {
				doctor = member("葛大夫", 2);
			} else {
				group = newGroup(owner, "葛家群", "[]");
			}
		}
		// The friendship is set only from the signed-in member toward the doctor.
		call("set.member.friend", "userid", me, "friendid", doctor, "usertype", 0);
		// The group was created with nobody joined, so the signed-in member is added afterwards.
		call("set.chat.groupuser", "groupid", group, "joinuserids", joining(me));
		ListView list = (ListView) tab(TestSupport.signIn(myMobile, "pw1234"), HomeFragment.class).findViewById(R.id.messageList);

		call("set.member.send", "memberid", doctor, "userid", me, "msgtype", "text", "usertype", 2, "content", "下周三复查");
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("葛大夫|下周三复查|1"), 10000));
		call("set.chat.note", "groupid", group, "userid", owner, "usertype", 0, "msgtype", "text", "content", "群里通知：周三停诊");
		// The two rows may arrive in either order, so the doctor's index is found by its name
		// prefix rather than assumed.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2 && (row(list, 0).equals("葛家群|群里通知：周三停诊|1")
				|| row(list, 1).equals("葛家群|群里通知：周三停诊|1")), 10000));
		int doctorRow = row(list, 0).startsWith("葛大夫") ? 0 : 1;
		assertEquals("葛大夫|下周三复查|1", row(list, doctorRow));

		// Each row must open its own kind of chat even though both carry the same number.
		list.performItemClick(null, doctorRow, doctorRow);
		Intent chat = started();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(doctor, ((FriendInfo) chat.getSerializableExtra("friend")).getUserid());
		list.performItemClick(null, 1 - doctorRow, 1 - doctorRow);
		Intent groupChat = started();
		assertEquals(GroupChatActivity.class.getName(), groupChat.getComponent().getClassName());
		assertEquals(group, ((GroupListRet) groupChat.getSerializableExtra("groupInfo")).getGroupid());

		// Sends a reply from the doctor chat; afterwards the doctor row must lead with that reply
		// and the group row must show no unread badge.
		ChatActivity toDoctor = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		((EditText) toDoctor.findViewById(R.id.et_Content)).setText("好的");
		toDoctor.findViewById(R.id.btn_ExpressionSend).performClick();
		assertTrue(idleUntil(() -> row(list, 0).startsWith("葛大夫|好的|") && row(list, 1).equals("葛家群|群里通知：周三停诊|"), 10000));
	}

	@Test
	public void shortcutsOpenNotificationsMyInfoAndTheBrowsers() {
		member("周明", 0);
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");
		View view = tab(home, HomeFragment.class);

		// The bell shortcut opens the notification screen, whose list is expected to hold two
		// entries with 系统 as the first sender.
		view.findViewById(R.id.home_warn).performClick();
		MyNotificationActivity notes = next(MyNotificationActivity.class);
		ListView list = (ListView) notes.findViewById(R.id.notification_list);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
		assertEquals("系统", text(list.getAdapter().getView(0, null, list), R.id.notification_sender));

		// The head image opens the member's own info screen with name and mobile filled in.
		view.findViewById(R.id.head_image).performClick();
		MyInfoActivity info = next(MyInfoActivity.class);
		assertEquals("周明", text(info.getWindow().getDecorView(), R.id.my_realname));
		assertEquals(mobile, text(info.getWindow().getDecorView(), R.id.my_phone));

		int[] buttons = {R.id.home_hospital, R.id.home_plan, R.id.home_nurse};
		Class<?>[] screens = {ShowOrgActivity.class, ShowProjectActivity.class, ShowNurseActivity.class};
		// Each of the three shortcuts must start its own display screen, checked by class name.
		for (int i = 0; i < buttons.length; i++) {
			view.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
	}

	@Test
	public void messageInTheBackgroundPostsNotificationThatOpensHome() {
		int me = member("周明", 0);
		String myMobile = mobile;
		int friend = member("王芳", 0);
		befriend(me, friend);
		ActivityController<HomeActivity> home = TestSupport.signInHome(myMobile, "pw1234");
		// A close-system-dialogs broadcast with reason homekey stands for pressing Home; after
		// pause, isHome must be true.
		home.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		home.pause();
		assertTrue(HomeActivity.isHome);

		// A text arriving in the background must post one notification, read back by id 1, whose
		// content intent reopens HomeActivity.
		call("set.member.send", "memberid", friend, "userid", me, "msgtype", "text", "usertype", 0, "content", "在吗");
		assertTrue(idleUntil(() -> notifications().size() == 1, 10000));
		Notification n = notifications().getNotification(1);
		assertNotNull(n.contentIntent);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

		// Resuming clears isHome; the posted notification must then be gone, and a text from a
		// member who is not a friend must not post a new one.
		home.resume();
		assertFalse(HomeActivity.isHome);
		int other = member("李雷", 0);
		call("set.member.send", "memberid", other, "userid", me, "msgtype", "text", "usertype", 0, "content", "回来了");
		assertTrue(idleUntil(() -> notifications().size() == 0, 10000));
	}
}
