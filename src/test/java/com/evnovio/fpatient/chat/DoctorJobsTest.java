/*
 * Robolectric tests that sign a new patient in, open a chat with a doctor from the contacts tab,
 * and then reach the doctor's profile, posts, consulting schedule and appointment form from the
 * chat's title, avatar and "more" menu. Before each test, setUp starts the test server and
 * destroys the socket client. Then chatWith creates the patient, files a friend request to the
 * doctor through a server call, signs in and opens the chat, and records the patient's id in me.
 * The helpers menu and edit are the steps each later screen is reached through. Assertions wait
 * with idleUntil, because every screen fills in from server responses rather than at once.
 */
package com.evnovio.fpatient.chat;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.newMember;
import static com.evnovio.fpatient.TestSupport.newMobile;
import static com.evnovio.fpatient.TestSupport.next;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.chat.ConsultScheduleActivity;
import com.evnovio.fpatient.ui.chat.DoctorHomeActivity;
import com.evnovio.fpatient.ui.chat.DoctorInfoActivity;
import com.evnovio.fpatient.ui.chat.EditActivity;
import com.evnovio.fpatient.ui.chat.EditTwitterActivity;
import com.evnovio.fpatient.ui.chat.StartOrderActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A doctor's profile, posts, consulting schedule and appointments, reached from the chat. */
@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest {
	/**
	 * Id of the patient made by the latest chatWith; valid only after that call, and overwritten
	 * when a test calls chatWith a second time.
	 */
	private int me;

	@Before
	public void setUp() {
		// Runs before every test, so each one begins from the same server and socket-client state.
		TestSupport.startServer();
		SocketClient.destroy(true);
	}

	/** A new patient, friend of the doctor, signed in and chatting with the doctor (opened from the contacts tab). */
	private ChatActivity chatWith(int doctor, String name) {
		String mobile = newMobile();
		me = newMember(mobile, "pw1234", "王芳", 0);
		// Only this one-way request is filed here, from the patient to the doctor.
		call("set.member.friend", params("userid", me, "friendid", doctor, "usertype", 0));
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");
		home.findViewById(R.id.contacts_rb).performClick();
		// The condition is never true, so this waits out its full limit of 100 before the list is
		// read.
		idleUntil(() -> false, 100);
		ListView list = (ListView) home.findViewById(R.id.myContactsList);
		// The tab's list has three fixed rows at the top and an invite row at the end, which makes
		// 4 rows with no friends. One friend adds a letter header and a name row, giving 6, so
		// "more than 5" means the friends have loaded.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() > 5, 10000));
		// There is no break, so every row whose name matches is clicked; the caller relies on the
		// name being unique among the contacts.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.contact_name))) {
				row.performClick();
			}
		}
		// Answers the chat screen that the row's click started.
		return next(ChatActivity.class);
	}

	/** Picks an entry of the chat's "more" menu and answers the screen it opens. */
	private static <T extends Activity> T menu(ChatActivity chat, int item, Class<T> screen) {
		// The extend button opens a popup, and the latest popup window recorded by the
		// application's shadow is the one read here. Item 0 opens the posts, 1 the schedule and 2
		// the appointment form, as the tests use them.
		chat.findViewById(R.id.extend_btn).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) popup.findViewById(R.id.lv_popup_list);
		// The position and the id passed are both the item index.
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		return next(screen);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Reads from the activity's decor view, so any view in its window can be found.
	 */
	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static void checkProfile(DoctorInfoActivity info) {
		// Only the name is waited for. The other fields are read at once, so they must be filled
		// in by the same update that sets the name.
		assertTrue(idleUntil(() -> "赵明".equals(text(info, R.id.doc_realname)), 10000));
		assertEquals("西湖区人民医院", text(info, R.id.doc_hospital));
		assertEquals("内科", text(info, R.id.doc_depart));
		assertEquals("主任医师", text(info, R.id.doc_job));
		assertEquals("zhaoming@example.com", text(info, R.id.doc_email));
	}

	@Test
	public void doctorProfileOpensFromTheTitleAndTheAvatarWithItsIntroduction() {
		ChatActivity chat = chatWith(1, "赵明");
		chat.findViewById(R.id.chat_title).performClick();
		DoctorInfoActivity info = next(DoctorInfoActivity.class);
		checkProfile(info);
		info.findViewById(R.id.doc_introduce_open).performClick();
		// The introduction opens as an alert dialog, and the dialog's message is what is compared.
		assertEquals("从医二十年，擅长高血压、糖尿病等慢性病的诊治。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The doctor (member 1) sends a text to the new patient. Because the patient is new, the
		// chat should then hold exactly this one row.
		call("set.member.send", params("memberid", 1, "userid", me, "msgtype", "text", "content", "请讲"));
		ListView rows = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000));
		// The avatar on the doctor's message row must open the same profile that the title opens.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_userhead).performClick();
		checkProfile(next(DoctorInfoActivity.class));
	}

	@Test
	public void postsLoadAPageAtATimeAndAnEditShowsWhenTheyLoadAgain() {
		ChatActivity chat = chatWith(1, "赵明");
		DoctorHomeActivity posts = menu(chat, 0, DoctorHomeActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.home_listview);
		// The first page holds 5 posts.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
		assertTrue(idleUntil(() -> "赵明".equals(text(posts, R.id.doctor_name)), 10000));
		assertEquals("内科", text(posts, R.id.doctor_department));
		assertEquals(View.VISIBLE, list.getVisibility());
		posts.findViewById(R.id.schedule_choose_left).performClick();
		// The count going from 5 to 6 means that the left tap loaded one more post.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 6, 10000));

		// Position 5 is the post that the second load added.
		View oldest = list.getAdapter().getView(5, null, list);
		String before = text(oldest, R.id.tContent);
		oldest.performClick();
		EditTwitterActivity edit = next(EditTwitterActivity.class);
		EditText field = (EditText) edit.findViewById(R.id.edittwitter);
		assertEquals(before, field.getText().toString());
		// A fresh mobile number makes the text differ from anything the post held before, so the
		// last check can only pass through this edit.
		String changed = "门诊改到周四 & " + newMobile();
		field.setText(changed);
		edit.findViewById(R.id.header_right).performClick();
		// Saving finishes the edit screen only after the server answers, so the test waits for it
		// before reading the toast.
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		DoctorHomeActivity again = menu(chat, 0, DoctorHomeActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.home_listview);
		assertTrue(idleUntil(() -> list2.getAdapter().getCount() == 5, 10000));
		// This time the right tap is used, and it must also bring in the sixth post after the
		// first page of 5.
		again.findViewById(R.id.schedule_choose_right).performClick();
		assertTrue(idleUntil(() -> list2.getAdapter().getCount() == 6, 10000));
		assertEquals(changed, text(list2.getAdapter().getView(5, null, list2), R.id.tContent));
	}

	private static boolean marked(Activity screen, int id) {
		// A half-day counts as marked only when its image was created from the simile_btn_after
		// drawable.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.simile_btn_after;
	}

	@Test
	public void scheduleMarksTheHalfDaysOnDutyAndNoneWithoutASchedule() {
		ChatActivity chat = chatWith(1, "赵明");
		ConsultScheduleActivity schedule = menu(chat, 1, ConsultScheduleActivity.class);
		// Monday morning is the first on-duty slot. Its mark shows that the schedule has arrived,
		// so the rest are checked without waiting.
		assertTrue(idleUntil(() -> marked(schedule, R.id.monday_am), 10000));
		// Five on-duty half-days and nine off-duty half-days cover all 14 half-days of the week.
		int[] onDuty = { R.id.monday_am, R.id.tuesday_pm, R.id.wednesday_am, R.id.friday_am, R.id.friday_pm };
		int[] off = { R.id.monday_pm, R.id.tuesday_am, R.id.wednesday_pm, R.id.thursday_am, R.id.thursday_pm,
				R.id.saturday_am, R.id.saturday_pm, R.id.sunday_am, R.id.sunday_pm };
		for (int id : onDuty) {
			assertTrue(marked(schedule, id));
		}
		for (int id : off) {
			assertFalse(marked(schedule, id));
		}

		// A new doctor (usertype 2) with no schedule; chatWith then also makes a new patient and
		// replaces me.
		int doctor = newMember(newMobile(), "pw1234", "周医生", 2);
		ConsultScheduleActivity none = menu(chatWith(doctor, "周医生"), 1, ConsultScheduleActivity.class);
		assertTrue(idleUntil(() -> ShadowToast.showedToast(none.getString(R.string.schedule_null)), 10000));
		assertFalse(marked(none, R.id.monday_am));
	}

	/** Edits one line of the form in chat/EditActivity and hands the result back. */
	private static void edit(StartOrderActivity order, int row, String value) {
		order.findViewById(row).performClick();
		EditActivity edit = next(EditActivity.class);
		((EditText) edit.findViewById(R.id.editView)).setText(value);
		edit.findViewById(R.id.confirm).performClick();
		shadowOf(order).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	@Test
	public void appointmentNeedsNameAndMobileAndIsBookedWithThem() {
		ChatActivity chat = chatWith(1, "赵明");
		StartOrderActivity order = menu(chat, 2, StartOrderActivity.class);
		order.findViewById(R.id.sendOrder).performClick();
		// An empty form must fail and leave the screen open.
		assertTrue(idleUntil(() -> ShadowToast.showedToast("预约失败。"), 10000));
		assertFalse(order.isFinishing());

		edit(order, R.id.re_order_name, "王芳");
		assertEquals("王芳", text(order, R.id.order_name));
		// showedToast matches any toast shown so far, so the toasts are cleared first; otherwise
		// the first failure would satisfy the next check.
		ShadowToast.reset();
		order.findViewById(R.id.sendOrder).performClick();
		assertTrue(idleUntil(() -> ShadowToast.showedToast("预约失败。"), 10000));
		assertFalse(order.isFinishing());

		edit(order, R.id.re_order_mobile, "13811112222");
		assertEquals("13811112222", text(order, R.id.order_mobile));
		order.findViewById(R.id.choose_male).performClick();
		// With a name, a mobile and a gender chosen, booking succeeds and the screen finishes.
		order.findViewById(R.id.sendOrder).performClick();
		assertTrue(idleUntil(order::isFinishing, 10000));
		assertEquals("预约成功，请等待医生确认", ShadowToast.getTextOfLatestToast());
	}
}
