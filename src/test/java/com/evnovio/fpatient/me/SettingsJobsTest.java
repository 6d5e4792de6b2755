/*
 * Robolectric tests of the settings tab, each driven against the stub server: settingsTab signs in
 * a fresh member and opens the tab, the test taps one entry, and TestSupport.next hands back the
 * screen that opened. Each expected value is read from the server itself, either by calling the
 * same API method the screen uses or, for feedback, by reading the server's stored list through
 * reflection. The field home is filled by settingsTab, so settingsTab must run first in every
 * test.
 */
package com.evnovio.fpatient.me;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.settings.activity.AboutUsActivity;
import com.evnovio.fpatient.ui.settings.activity.FeedbackActivity;
import com.evnovio.fpatient.ui.settings.activity.UpgradeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The settings tab (about, feedback, new version). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The signed-in home screen; later tests read string resources from it as well as clicking its
	 * views.
	 */
	private HomeActivity home;

	/** A new member signed in, on the settings tab; answers the member's id. */
	private int settingsTab() {
		String mobile = TestSupport.newMobile();
		int id = TestSupport.newMember(mobile, "pw1234", "孙七", 0);
		home = TestSupport.signIn(mobile, "pw1234");
		home.findViewById(R.id.settings_rb).performClick();
		// The settings content appears after the tab switch rather than at once, so the test waits
		// for the about row before any test clicks it.
		idleUntil(() -> home.findViewById(R.id.set_about) != null, 10000);
		return id;
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	private static JsonObject first(String reply) {
		// Server replies are a JSON object whose "data" array holds the results; these tests only
		// need the first entry.
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
	}

	/** The feedback the server keeps (it has no method to read it back). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> storedFeedback() throws Exception {
		// The server class is loaded through the system class loader, and its static STORE field
		// is read, so the test sees the same Store instance the app talks to.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
		Field store = server.getDeclaredField("STORE");
		store.setAccessible(true);
		Object s = store.get(null);
		// The Store's save method keeps every request parameter as a string, so entries here hold
		// strings such as "0", not numbers.
		Field feedback = s.getClass().getDeclaredField("feedback");
		feedback.setAccessible(true);
		return (List<Map<String, Object>>) feedback.get(s);
	}

	@Test
	public void aboutShowsTheServersText() {
		settingsTab();
		home.findViewById(R.id.set_about).performClick();
		AboutUsActivity about = TestSupport.next(AboutUsActivity.class);
		TextView content = (TextView) about.findViewById(R.id.about_content);
		// The about text is HTML; Html.fromHtml gives the plain text the TextView is expected to
		// show.
		String info = first(call("get.about.info", params())).get("info").getAsString();
		String expected = Html.fromHtml(info).toString();
		assertTrue(idleUntil(() -> text(content).equals(expected), 10000));
		// Confirms the compared text is the seeded about text, so the equality above is not met by
		// two empty strings.
		assertTrue(expected.contains("400-000-0000"));
	}

	@Test
	public void feedbackIsSentAndStored() throws Exception {
		int id = settingsTab();
		home.findViewById(R.id.set_feedback).performClick();
		FeedbackActivity screen = TestSupport.next(FeedbackActivity.class);
		((EditText) screen.findViewById(R.id.feedback_text)).setText("希望能按科室查找医生 " + id);
		screen.findViewById(R.id.header_right).performClick();
		assertTrue(idleUntil(screen::isFinishing, 10000));
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// userid was stored as a string, hence String.valueOf(id); get() fails the test if no
		// entry from this member exists.
		Map<String, Object> stored = storedFeedback().stream()
				.filter(f -> String.valueOf(id).equals(f.get("userid"))).findFirst().get();
		assertEquals("希望能按科室查找医生 " + id, stored.get("feedback"));
		// The app sends type 0 with each feedback; save keeps it as the string "0".
		assertEquals("0", stored.get("type"));
	}

	@Test
	public void feedbackRefusesEmptyTextAndNoMember() throws Exception {
		settingsTab();
		home.findViewById(R.id.set_feedback).performClick();
		FeedbackActivity screen = TestSupport.next(FeedbackActivity.class);
		int before = storedFeedback().size();
		// Tapping send with the text box still empty must only show the toast.
		screen.findViewById(R.id.header_right).performClick();
		assertEquals(home.getString(R.string.feedback_is_null), ShadowToast.getTextOfLatestToast());

		// Clearing the user info makes the next screen run as a guest; the guest screen is built
		// directly, not reached through home.
		FPatientApplication.setUserInfo(null);
		FeedbackActivity guest = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) guest.findViewById(R.id.feedback_text)).setText("体验模式的反馈");
		guest.findViewById(R.id.header_right).performClick();
		assertEquals(home.getString(R.string.not_login), ShadowToast.getTextOfLatestToast());
		// The condition never holds, so this only pauses to let any queued request or finish take
		// effect before the checks below.
		idleUntil(() -> false, 300);
		assertFalse(screen.isFinishing() || guest.isFinishing());
		assertEquals(before, storedFeedback().size());
	}

	@Test
	public void upgradeShowsTheServersVersion() {
		settingsTab();
		home.findViewById(R.id.set_upgrade).performClick();
		UpgradeActivity screen = TestSupport.next(UpgradeActivity.class);
		TextView tips = (TextView) screen.findViewById(R.id.new_version_tips);
		String name = first(call("get.mobile.version", params("mobiletype", 1))).get("name").getAsString();
		// The tip is the have_new_version string followed by the name of the version the server
		// lists for mobiletype 1.
		assertTrue(idleUntil(() -> text(tips).equals(home.getString(R.string.have_new_version) + name), 10000));
		assertTrue(screen.findViewById(R.id.btn_upgrade).isEnabled());
	}
}
