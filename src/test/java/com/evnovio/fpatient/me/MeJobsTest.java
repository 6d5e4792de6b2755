/*
 * Drives the me tab and the screens it opens under Robolectric against a running backend. Each
 * test creates a member, optionally sets profile fields on the server, signs in and switches to
 * the me tab, then acts through the UI and compares the screens with the record that
 * get.member.information returns. The fields home and homeScreen hold the latest signed-in
 * HomeActivity and its controller; signIn replaces both, and edit and back rely on them. Child
 * screens are taken with TestSupport.next, and their results are handed back explicitly through
 * back(), because nothing else delivers them here. Picture flows fake the gallery and the crop app
 * by answering their intents and writing the cropped file.
 */
package com.evnovio.fpatient.me;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.common.ShowMsgActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.MyInfoActivity;
import com.evnovio.fpatient.ui.me.activity.AddImgMenuActivity;
import com.evnovio.fpatient.ui.me.activity.AddMedicalRecordActivity;
import com.evnovio.fpatient.ui.me.activity.EditActivity;
import com.evnovio.fpatient.ui.me.activity.MyMedicalRecordActivity;
import com.evnovio.fpatient.ui.me.activity.MyNotificationActivity;
import com.evnovio.fpatient.ui.me.activity.PortraitMenuActivity;
import com.evnovio.fpatient.ui.welcome.activity.WelcomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/** The me tab (profile, edits, switches, portrait, medical records, notifications). */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

	/**
	 * Set by signIn; edit() hands EditActivity results back to this activity.
	 */
	private HomeActivity home;
	/**
	 * Lets tests cycle the home screen through pause, stop, restart and resume to check what is
	 * reloaded.
	 */
	private ActivityController<HomeActivity> homeScreen;

	/** A new member with the given fields, signed in, on the me tab; answers the tab's view. */
	private View meTab(String mobile, Object... fields) {
		int id = TestSupport.newMember(mobile, "pw1234", "王芳", 0);
		// Puts memberid and the new id in front of the caller's pairs, e.g. fields ("usersex", 1)
		// become ["memberid", id, "usersex", 1].
		Object[] p = new Object[fields.length + 2];
		p[0] = "memberid";
		p[1] = id;
		System.arraycopy(fields, 0, p, 2, fields.length);
		call("update.member.information", params(p));
		return signIn(mobile);
	}

	private View signIn(String mobile) {
		homeScreen = TestSupport.signInHome(mobile, "pw1234");
		home = homeScreen.get();
		// Switches to the me tab and waits for its name field; if the wait times out, findViewById
		// returns null and getRootView throws, failing the test there.
		home.findViewById(R.id.me_rb).performClick();
		idleUntil(() -> home.findViewById(R.id.patient_realname) != null, 10000);
		return home.findViewById(R.id.patient_realname).getRootView();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void back(Activity caller, Activity screen) {
		// Passes the screen's own start intent, result code and result intent, so the caller's
		// onActivityResult sees what the screen set when it finished.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Clicks a field, types the value into EditActivity and confirms. */
	private void edit(View me, int field, String value) {
		me.findViewById(field).performClick();
		EditActivity edit = TestSupport.next(EditActivity.class);
		((EditText) edit.findViewById(R.id.editView)).setText(value);
		edit.findViewById(R.id.confirm).performClick();
		// Confirm saves through the server first, so finishing is awaited rather than expected at
		// once.
		assertTrue(idleUntil(edit::isFinishing, 10000));
		back(home, edit);
	}

	/** Starts the app again: answers the HomeActivity its sign-in with the saved mobile and password opens. */
	private static HomeActivity startApp() {
		SocketClient.destroy(true); // a new start is a new process: the last one's socket is gone
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Moves the clock two seconds ahead, past the welcome screen's delay before it signs in
		// with the saved credentials.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(idleUntil(welcome::isFinishing, 10000));
		return TestSupport.next(HomeActivity.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheMembersFields() {
		String mobile = TestSupport.newMobile();
		// Sets sex, email, phone visibility and nearby visibility on the server before sign-in, so
		// the tab must show them all.
		View me = meTab(mobile, "usersex", 1, "email", "wf@example.com", "isopenmobile", 1, "visible", 1);
		assertEquals("王芳", text(me, R.id.patient_realname));
		assertEquals("男", text(me, R.id.patient_gender));
		assertEquals(mobile, text(me, R.id.patient_phone));
		assertEquals("wf@example.com", text(me, R.id.patient_email));
		assertTrue(((CheckBox) me.findViewById(R.id.phone_visible_switch)).isChecked());
		CheckBox nearby = (CheckBox) me.findViewById(R.id.nearby_visible_switch);
		// The nearby switch follows visible only after an asynchronous fetch, hence the wait.
		assertTrue("get.member.information's visible", idleUntil(nearby::isChecked, 10000));

		home.findViewById(R.id.home_rb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.head_image).performClick();
		MyInfoActivity info = TestSupport.next(MyInfoActivity.class);
		View v = info.getWindow().getDecorView();
		assertEquals("王芳", text(v, R.id.my_realname));
		assertEquals("男", text(v, R.id.my_gender));
		assertEquals(mobile, text(v, R.id.my_phone));
		assertEquals("wf@example.com", text(v, R.id.my_email));
		assertTrue(((CheckBox) v.findViewById(R.id.my_phone_switch)).isChecked());
		// Turning phone visibility off on the info screen must show on the me tab once home has
		// gone through stop and resume.
		v.findViewById(R.id.my_tel_open_or_no_view).performClick();
		homeScreen.pause().stop().restart().start().resume();
		assertFalse(((CheckBox) me.findViewById(R.id.phone_visible_switch)).isChecked());
	}

	@Test
	public void editNameEmailAndMobile() {
		String mobile = TestSupport.newMobile(), mobile2 = TestSupport.newMobile(), mobile3 = TestSupport.newMobile();
		View me = meTab(mobile);
		edit(me, R.id.patient_realname, "李四");
		// A successful edit toasts 修改成功.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		edit(me, R.id.patient_email, "ls@example.com");
		edit(me, R.id.patient_phone, mobile2);
		assertEquals("李四", text(me, R.id.patient_realname));
		assertEquals("ls@example.com", text(me, R.id.patient_email));
		assertEquals(mobile2, text(me, R.id.patient_phone));

		// After a restart, the mobile is changed from the info screen instead of the me tab.
		startApp().findViewById(R.id.head_image).performClick();
		MyInfoActivity info = TestSupport.next(MyInfoActivity.class);
		info.findViewById(R.id.my_tel_view).performClick();
		EditActivity edit = TestSupport.next(EditActivity.class);
		((EditText) edit.findViewById(R.id.editView)).setText(mobile3);
		edit.findViewById(R.id.confirm).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		back(info, edit);
		// A name edit left with back yields RESULT_CANCELED and no data; the shown name must stay
		// as it was.
		info.onActivityResult(Constants.CODE_ME_REALNAME, Activity.RESULT_CANCELED, null); // left with back
		assertEquals("李四", text(info.getWindow().getDecorView(), R.id.my_realname));
		startApp();
		// Signing in with the newest mobile proves the info screen's change reached the server
		// together with the earlier edits.
		me = signIn(mobile3);
		assertEquals("李四", text(me, R.id.patient_realname));
		assertEquals("ls@example.com", text(me, R.id.patient_email));
		assertEquals(mobile3, text(me, R.id.patient_phone));
	}

	@Test
	public void emptyEditTakenMobileAndBack() {
		String mobile = TestSupport.newMobile();
		View me = meTab(mobile, "email", "wf@example.com");
		int id = FPatientApplication.getUserInfo().getUserId();
		// An empty name keeps the old name on screen, while the server stores an empty RealName.
		edit(me, R.id.patient_realname, "");
		assertEquals("王芳", text(me, R.id.patient_realname));
		assertEquals("", info(id).get("RealName").getAsString());

		me.findViewById(R.id.patient_phone).performClick();
		EditActivity taken = TestSupport.next(EditActivity.class);
		((EditText) taken.findViewById(R.id.editView)).setText("13900000001");
		taken.findViewById(R.id.confirm).performClick();
		assertTrue(idleUntil(() -> home.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(taken.isFinishing());
		assertEquals(mobile, text(me, R.id.patient_phone));

		me.findViewById(R.id.patient_email).performClick();
		EditActivity edit = TestSupport.next(EditActivity.class);
		((EditText) edit.findViewById(R.id.editView)).setText("new@example.com");
		// Leaving through goBack discards the typed email, both on screen and on the server.
		edit.goBack(null);
		back(home, edit);
		assertEquals("wf@example.com", text(me, R.id.patient_email));
		assertEquals("wf@example.com", info(id).get("Email").getAsString());

		me = signIn(mobile);
		// After a fresh sign-in, the empty stored name shows the empty_value placeholder.
		assertEquals(home.getString(R.string.empty_value), text(me, R.id.patient_realname));
	}

	/** The member's record on the server (get.member.information). */
	private static JsonObject info(int id) {
		// Takes data[0] of the reply; field names such as RealName, Email, Gender, visible,
		// isopenmobile and icon are read from it.
		return JsonParser.parseString(call("get.member.information", params("userid", id))).getAsJsonObject()
				.getAsJsonArray("data").get(0).getAsJsonObject();
	}

	/** Looks around as viewer from one place (which records viewer's place): whether id shows nearby. */
	private static boolean nearby(int viewer, int id) {
		// The search is made at fixed coordinates, which also records the viewer's place there; up
		// to 50 results are scanned as text.
		String reply = call("get.search.user", params("userid", viewer, "type", 0, "lng", 116.4, "lat", 39.9,
				"pageSize", 50, "pageIndex", 1));
		// The trailing comma keeps ids from matching by prefix, e.g. id 12 does not match
		// "userid":123,.
		return reply.contains("\"userid\":" + id + ",");
	}

	@Test
	public void genderAndSwitchesAreSentAndKept() {
		View me = meTab(TestSupport.newMobile(), "visible", 1);
		int id = FPatientApplication.getUserInfo().getUserId();
		CheckBox phone = (CheckBox) me.findViewById(R.id.phone_visible_switch);
		CheckBox near = (CheckBox) me.findViewById(R.id.nearby_visible_switch);
		// Nearby is on, and another member searching from the same place must find this one.
		assertTrue(idleUntil(near::isChecked, 10000));
		int other = TestSupport.newMember(TestSupport.newMobile(), "pw1234", "赵六", 0);
		nearby(id, other); // my phone's people nearby puts me at that place
		assertTrue(nearby(other, id));

		me.findViewById(R.id.patient_gender).performClick();
		// Item 1 of the gender dialog sets 男 on screen and Gender 1 on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("男", text(me, R.id.patient_gender));
		phone.performClick();
		// Switching nearby off first opens a message screen with invisible_content; then visible
		// becomes 0 on the server and the other member no longer finds this one.
		near.performClick();
		ShowMsgActivity msg = TestSupport.next(ShowMsgActivity.class);
		assertEquals(home.getString(R.string.invisible_content), text(msg.getWindow().getDecorView(), R.id.msg_content));
		assertTrue(idleUntil(() -> info(id).get("visible").getAsInt() == 0, 10000));
		JsonObject stored = info(id);
		assertEquals(1, stored.get("Gender").getAsInt());
		// The phone switch click is stored as isopenmobile 1.
		assertEquals(1, stored.get("isopenmobile").getAsInt());
		assertFalse(nearby(other, id));
		homeScreen.pause().stop().restart().start().resume();
		// Only runs the looper for 300 ms so replies pending after resume can land before the
		// switch is checked.
		idleUntil(() -> false, 300);
		assertTrue(phone.isChecked());
		assertEquals(1, info(id).get("isopenmobile").getAsInt());
	}

	/** In a picture menu: the gallery, then the crop app writes its picture where it was told. */
	private static byte[] pickPicture(Activity menu) throws Exception {
		menu.findViewById(R.id.pick_image).performClick();
		// The first intent must be a gallery pick; answering it with a content Uri makes the menu
		// start a crop.
		Intent pick = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(menu).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent carries the output location where the menu expects the picture file.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A few fixed bytes plus one taken from the menu's hashCode, so pictures from different
		// menus usually differ and the second upload can be told from the first.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', (byte) menu.hashCode()};
		Files.write(new File(out.getPath()).toPath(), png);
		// The crop result carries no data; the menu reads the written file, uploads it and
		// finishes.
		shadowOf(menu).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(idleUntil(menu::isFinishing, 10000));
		return png;
	}

	@Test
	public void portraitIsUploadedSavedAndShown() throws Exception {
		View me = meTab(TestSupport.newMobile());
		int id = FPatientApplication.getUserInfo().getUserId();
		me.findViewById(R.id.patient_portrait_view).performClick();
		PortraitMenuActivity menu = TestSupport.next(PortraitMenuActivity.class);
		byte[] png = pickPicture(menu);
		back(home, menu);
		// The icon URL stored on the server must be the one shown in the portrait and must serve
		// back exactly the written bytes.
		String url = info(id).get("icon").getAsString();
		assertEquals(url, ((NetworkImageView) me.findViewById(R.id.patient_portrait)).getImageURL());
		assertEquals(home.getString(R.string.upload_image_ok), ShadowToast.getTextOfLatestToast());
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}

		// A second upload from the info screen must store a new URL and show it there.
		home.findViewById(R.id.home_rb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.head_image).performClick();
		MyInfoActivity myInfo = TestSupport.next(MyInfoActivity.class);
		myInfo.findViewById(R.id.my_portrait_view).performClick();
		menu = TestSupport.next(PortraitMenuActivity.class);
		pickPicture(menu);
		back(myInfo, menu);
		String url2 = info(id).get("icon").getAsString();
		assertFalse(url.equals(url2));
		assertEquals(url2, ((NetworkImageView) myInfo.findViewById(R.id.my_portrait)).getImageURL());
	}

	/** A started screen, built under a controller so the test can leave it and come back. */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// Takes the next started intent, checks its target and builds that screen under a
		// controller, so the test can stop it and restart it later.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The view showing the given text, under root. */
	private static View withText(View root, String text) {
		// Returns the first view whose text matches; with no match, get(0) throws.
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void medicalRecordAddedWithPictureShowsInTheList() throws Exception {
		View me = meTab(TestSupport.newMobile());
		me.findViewById(R.id.re_medical_record_title).performClick();
		ActivityController<MyMedicalRecordActivity> records = open(MyMedicalRecordActivity.class);
		ListView list = (ListView) records.get().findViewById(R.id.medical_record_list);
		withText(records.get().getWindow().getDecorView(), "添加").performClick();
		// The list screen is paused and stopped while adding, so restarting it later has to reload
		// the list.
		records.pause().stop();
		AddMedicalRecordActivity add = TestSupport.next(AddMedicalRecordActivity.class);
		((EditText) add.findViewById(R.id.editContent)).setText("咳嗽三天，低烧");
		add.findViewById(R.id.add_picture_btn).performClick();
		AddImgMenuActivity menu = TestSupport.next(AddImgMenuActivity.class);
		pickPicture(menu);
		back(add, menu);
		NetworkImageView shown = (NetworkImageView) add.findViewById(R.id.myImage);
		// The chosen picture is shown from the server's files path before the record is saved.
		assertTrue(shown.getImageURL().startsWith("http://127.0.0.1:20080/files/"));
		add.findViewById(R.id.saveRecord).performClick();
		// Saving waits for the server's reply, so the screen must not be finishing right after the
		// click.
		assertFalse("finishes on the server's reply", add.isFinishing());
		assertTrue(idleUntil(add::isFinishing, 10000));
		assertEquals("病历已保存", ShadowToast.getTextOfLatestToast());

		// On return, the list must show the one new record dated today, with its text and picture.
		records.restart().start().resume();
		assertTrue(idleUntil(() -> list.getChildCount() == 1, 10000));
		View row = list.getChildAt(0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row, R.id.medical_time));
		assertEquals("咳嗽三天，低烧", text(row, R.id.medical_content));
		assertEquals(shown.getImageURL(), ((NetworkImageView) row.findViewById(R.id.myPicture)).getImageURL());
	}

	@Test
	public void notificationsFromTheMeTab() {
		View me = meTab(TestSupport.newMobile());
		me.findViewById(R.id.patient_notification_open).performClick();
		MyNotificationActivity screen = TestSupport.next(MyNotificationActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.notification_list);
		// The expected rows are fetched with get.message.list for userid 1 and usertype 0, and the
		// screen must list the same entries in the same order.
		JsonArray sent = JsonParser.parseString(call("get.message.list", params("userid", 1, "usertype", 0)))
				.getAsJsonObject().getAsJsonArray("data");
		assertTrue(idleUntil(() -> list.getChildCount() == sent.size(), 10000));
		for (int i = 0; i < sent.size(); i++) {
			JsonObject n = sent.get(i).getAsJsonObject();
			View row = list.getChildAt(i);
			assertEquals(n.get("message").getAsString(), text(row, R.id.notification_content));
			assertEquals(n.get("fromrealname").getAsString(), text(row, R.id.notification_sender));
			// addtime is in seconds, so it is scaled by 1000 before formatting as yyyy-MM-dd
			// HH:mm.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(n.get("addtime").getAsLong() * 1000)),
					text(row, R.id.notification_time));
			assertEquals("系统 (sys) notices are gray", screen.getColor(R.color.gray),
					((TextView) row.findViewById(R.id.notification_content)).getCurrentTextColor());
		}
	}

	@Test
	public void portraitCancelledOrNotUploadedChangesNothing() throws Exception {
		View me = meTab(TestSupport.newMobile());
		int id = FPatientApplication.getUserInfo().getUserId();
		me.findViewById(R.id.patient_portrait_view).performClick();
		PortraitMenuActivity menu = TestSupport.next(PortraitMenuActivity.class);
		menu.findViewById(R.id.pick_image).performClick();
		// A cancelled gallery pick starts no crop.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		menu.findViewById(R.id.pick_image).performClick();
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		// The crop succeeds but writes no file, so the upload fails with upload_image_failed and
		// the menu stays open.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(idleUntil(() -> home.getString(R.string.upload_image_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(menu.isFinishing());

		// Cancelling the menu leaves no icon on the server and no URL on the portrait.
		menu.findViewById(R.id.cancel_menu).performClick();
		back(home, menu);
		assertTrue(info(id).get("icon") == null || info(id).get("icon").isJsonNull());
		assertEquals(null, ((NetworkImageView) me.findViewById(R.id.patient_portrait)).getImageURL());
	}

	@Test
	public void emptyMedicalRecordAsksAndSavesNothing() {
		meTab(TestSupport.newMobile());
		int id = FPatientApplication.getUserInfo().getUserId();
		home.findViewById(R.id.re_medical_record_title).performClick();
		MyMedicalRecordActivity records = TestSupport.next(MyMedicalRecordActivity.class);
		assertTrue(idleUntil(() -> records.findViewById(R.id.noHistory).getVisibility() == View.VISIBLE, 10000));
		withText(records.getWindow().getDecorView(), "添加").performClick();
		AddMedicalRecordActivity add = TestSupport.next(AddMedicalRecordActivity.class);
		// Saving an empty record asks cancel_edit; confirming closes the screen and the server's
		// history stays an empty array.
		add.findViewById(R.id.saveRecord).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.cancel_edit), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> false, 300);
		assertTrue(add.isFinishing());
		assertEquals("[]", JsonParser.parseString(call("get.member.history", params("uid", id)))
				.getAsJsonObject().getAsJsonArray("data").toString());
	}
}
