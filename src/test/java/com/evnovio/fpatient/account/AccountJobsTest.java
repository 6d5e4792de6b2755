/*
 * Drives the account screens end to end under Robolectric against a test server, and checks what
 * each step leaves behind: the toast shown, the next activity started, the saved "login" flag in
 * ConfigUtils, the user held by FPatientApplication and the static state of SocketClient. Each
 * test makes its own member with a fresh mobile through TestSupport and often changes server state
 * directly with call(...). It then works the UI with clicks and typed text. startApp rebuilds
 * WelcomeActivity to see where a restart lands, and tab selects a HomeActivity tab and hands back
 * the view of its visible fragment. SocketClient and FPatientApplication keep static state across
 * steps, so tests clear it before a restart.
 */
package com.evnovio.fpatient.account;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.ui.common.ShowMsgActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowOrgActivity;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.login.activity.RegisterConfirmActivity;
import com.evnovio.fpatient.ui.login.activity.ResetPasswordActivity;
import com.evnovio.fpatient.ui.me.activity.AlterPassActivity;
import com.evnovio.fpatient.ui.welcome.activity.WelcomeActivity;
import com.evnovio.fpatient.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start, sign-in, register, reset, experience mode, change password and sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Runs before each test: starts the test server and destroys any socket a previous test left,
	 * since SocketClient's timer and message list are static.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
		SocketClient.destroy(true);
	}

	@Test
	public void savedSignInSignsInByItselfAndStartsTheSocket() {
		String mobile = TestSupport.newMobile();
		int userId = TestSupport.newMember(mobile, "pw1234", "王五", 0);
		// Queues a text from member 1 to the new user before signing in, so the socket has a
		// message to push; pushedFromDoctor1 looks for it by the user id "1".
		call("set.member.send", params("memberid", 1, "userid", userId, "msgtype", "text", "content", "你好"));
		TestSupport.signIn(mobile, "pw1234");
		// The first sign-in must start the socket and receive that message.
		assertTrue(idleUntil(AccountJobsTest::pushedFromDoctor1, 10000));
		// Stops the socket, empties the received messages and drops the in-memory user, so the
		// next start can only sign in from the saved credentials.
		SocketClient.destroy(true);
		SocketClient.socketMessages.clear();
		FPatientApplication.setUserInfo(null);

		// The restart must land on HomeActivity with the same user id and receive the push again,
		// which shows the saved sign-in also restarted the socket.
		startApp(HomeActivity.class);
		assertEquals(userId, FPatientApplication.getUserInfo().getUserId());
		assertTrue(idleUntil(AccountJobsTest::pushedFromDoctor1, 10000));
	}

	private static boolean pushedFromDoctor1() {
		// Loops over a toArray snapshot instead of the live list; answers true on the first
		// message whose user id is the string "1", and false when no message matches or the list
		// is empty.
		for (SocketMessage m : SocketClient.socketMessages.toArray(new SocketMessage[0])) {
			if ("1".equals(m.getUserId())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void refusedSavedSignInOrNoNetworkLeavesTheStart() {
		String mobile = TestSupport.newMobile();
		int userId = TestSupport.newMember(mobile, "pw1234", "赵六", 0);
		TestSupport.signIn(mobile, "pw1234");
		// Changes the password on the server without going through the app, so the saved
		// credentials stop working.
		call("update.member.modifypwd", params("userid", userId, "oldpwd", "pw1234", "newpwd", "other9"));

		// A restart then has its saved sign-in refused: it lands on LoginActivity with the
		// server's error toast, and the saved flag is cleared.
		startApp(LoginActivity.class);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(ConfigUtils.getBoolean("login"));

		// Sets the saved flag again so the next start tries a saved sign-in, this time with no
		// active network.
		ConfigUtils.put("login", true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances the main looper 3 seconds so the welcome screen's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(str(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		// With no network the welcome screen closes and starts no next screen.
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPassword() {
		String mobile = TestSupport.newMobile();
		TestSupport.newMember(mobile, "pw1234", "孙七", 0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty form is refused one field at a time: first the phone number, then, once a
		// number is typed, the password.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(str(R.string.phone_num_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, mobile);
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(str(R.string.input_password), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_password, "wrong1");
		login.findViewById(R.id.login_btn).performClick();
		// The two earlier refusals make the toast count 2, so a third toast means the server has
		// answered the wrong password.
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 3, 10000));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused sign-in must not set the saved flag.
		assertFalse(ConfigUtils.getBoolean("login"));
	}

	@Test
	public void registerWithSmsCodeCompleteProfileThenSignIn() {
		String mobile = TestSupport.newMobile();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Switches the same activity to its register form, so the reg_ views are found on login.
		login.findViewById(R.id.register_btn).performClick();
		type(login, R.id.reg_phone_num, mobile);
		login.findViewById(R.id.reg_get_code).performClick();
		assertTrue(idleUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000));
		String code = TestSupport.smsCode(mobile);
		// Changes only the first digit of the real code: a 9 becomes 0 and anything else becomes
		// 9, e.g. 123456 becomes 923456 and 987654 becomes 087654, so the typed code always
		// differs from the real one.
		type(login, R.id.reg_verify_code, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		type(login, R.id.reg_password, "pw5678");
		type(login, R.id.reg_password_again, "pw5678");
		login.findViewById(R.id.reg_next).performClick();
		assertTrue(idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A wrong code must keep the user on the form.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.reg_verify_code, code);
		login.findViewById(R.id.reg_next).performClick();
		assertTrue(idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		// The right code moves on to RegisterConfirmActivity, where the profile is filled in.
		RegisterConfirmActivity confirm = TestSupport.next(RegisterConfirmActivity.class);
		type(confirm, R.id.reg_realname, "周八");
		type(confirm, R.id.reg_hospital, "第一医院");
		type(confirm, R.id.reg_email, "z8@example.com");
		confirm.findViewById(R.id.reg_submit).performClick();
		assertTrue(idleUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null, 10000));
		TestSupport.next(ShowMsgActivity.class);
		// After the confirmation message, 3 seconds of looper time must bring the flow to
		// LoginActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestSupport.next(LoginActivity.class);

		// Signing in with the new password must return the profile values typed on the confirm
		// screen.
		TestSupport.signIn(mobile, "pw5678");
		assertEquals("周八", FPatientApplication.getUserInfo().getRealName());
		assertEquals("第一医院", FPatientApplication.getUserInfo().getHospital());
		assertEquals("z8@example.com", FPatientApplication.getUserInfo().getEmail());
	}

	@Test
	public void forgottenPasswordIsResetWithSmsCode() {
		String mobile = TestSupport.newMobile();
		TestSupport.newMember(mobile, "old111", "吴九", 0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Switches to the reset form on the same activity.
		login.findViewById(R.id.login_forgot_pwd).performClick();
		type(login, R.id.retr_phone_num, mobile);
		login.findViewById(R.id.retr_get_code).performClick();
		// Waits until the tips view exists; it must then name the mobile the code was sent to.
		assertTrue(idleUntil(() -> login.findViewById(R.id.retr_tips) != null, 10000));
		assertTrue(((TextView) login.findViewById(R.id.retr_tips)).getText().toString().contains(mobile));
		type(login, R.id.retr_verify_code, TestSupport.smsCode(mobile));
		login.findViewById(R.id.retr_confirm).performClick();

		// A correct code opens ResetPasswordActivity, where the new password is set.
		ResetPasswordActivity reset = TestSupport.next(ResetPasswordActivity.class);
		type(reset, R.id.retr_password, "new222");
		type(reset, R.id.retr_password_again, "new222");
		reset.findViewById(R.id.retr_submit).performClick();
		assertTrue(idleUntil(() -> shadowOf(reset).peekNextStartedActivity() != null, 10000));
		assertEquals(str(R.string.change_pwd_ok), ShadowToast.getTextOfLatestToast());
		TestSupport.next(LoginActivity.class);

		// The server must now refuse the old password, seen as state -1 in its answer, while the
		// new one signs in.
		assertTrue(call("set.member.login", params("username", mobile, "password", "old111")).contains("\"state\":-1"));
		TestSupport.signIn(mobile, "new222");
	}

	@Test
	public void experienceModeBrowsesAndLeavesFromHomeMeOrSettings() {
		// Runs the whole flow once for each of the three tabs, each time from a new LoginActivity,
		// because leaving experience mode finishes HomeActivity.
		for (int tab : new int[] {R.id.home_rb, R.id.me_rb, R.id.settings_rb}) {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.have_a_try_btn).performClick();
			assertTrue(login.isFinishing());
			HomeActivity home = TestSupport.next(HomeActivity.class);
			// Experience mode signs no one in.
			assertNull(FPatientApplication.getUserInfo());
			// On the home tab it first opens an organisation screen, to show that browsing works
			// without a user.
			if (tab == R.id.home_rb) {
				home.findViewById(R.id.home_hospital).performClick();
				TestSupport.next(ShowOrgActivity.class);
			}
			// Each tab must show an exp_mode control; clicking it returns to LoginActivity and
			// closes home.
			View exp = tab(home, tab).findViewById(R.id.exp_mode);
			assertTrue(exp.isShown());
			exp.performClick();
			TestSupport.next(LoginActivity.class);
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void changedPasswordIsUsedByTheNextStart() {
		String mobile = TestSupport.newMobile();
		TestSupport.newMember(mobile, "pw1234", "郑十", 0);
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");
		tab(home, R.id.me_rb).findViewById(R.id.reset_pass).performClick();
		AlterPassActivity alter = TestSupport.next(AlterPassActivity.class);
		// Checked with no wait, so a wrong original password is refused before any server reply.
		type(alter, R.id.original_Password, "nope00");
		alter.findViewById(R.id.alter_submit).performClick();
		assertEquals(str(R.string.pass_input_mistake), ShadowToast.getTextOfLatestToast());

		type(alter, R.id.original_Password, "pw1234");
		type(alter, R.id.input_pass, "pw9999");
		type(alter, R.id.input_pass_again, "pw9999");
		// Submit is clicked twice before the looper runs; the test only requires that the screen
		// then closes.
		alter.findViewById(R.id.alter_submit).performClick();
		alter.findViewById(R.id.alter_submit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(idleUntil(alter::isFinishing, 10000));

		// Clears the socket and the in-memory user so the restart signs in with the saved
		// credentials. It reaches the user only if the saved password now matches the changed one.
		SocketClient.destroy(true);
		FPatientApplication.setUserInfo(null);
		startApp(HomeActivity.class);
		assertEquals(mobile, FPatientApplication.getUserInfo().getMobile());
	}

	@Test
	public void signOutClearsSavedSignInAndStopsTheSocket() {
		String mobile = TestSupport.newMobile();
		int userId = TestSupport.newMember(mobile, "pw1234", "钱一", 0);
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");
		// A non-null timer shows the socket is running after sign-in.
		assertTrue(SocketClient.timer != null);
		tab(home, R.id.settings_rb).findViewById(R.id.set_logout).performClick();
		assertTrue(idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
		TestSupport.next(LoginActivity.class);
		assertEquals(str(R.string.logout_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(ConfigUtils.getBoolean("login"));
		// Sign-out must stop the socket timer and clear the saved flag, and the server must report
		// the user offline.
		assertNull(SocketClient.timer);
		assertTrue(call("get.user.infomation", params("doctorid", 1, "userid", userId)).contains("\"online\":0"));

		// With the flag cleared, a restart must land on LoginActivity.
		startApp(LoginActivity.class);
	}

	/** Starts the app at WelcomeActivity and answers the screen it opens, which must be the given one. */
	private static <T extends Activity> T startApp(Class<T> screen) {
		// Discards every activity start already recorded on the application, so later checks see
		// only what the welcome screen starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// drop what earlier steps started
		}
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs 2 seconds of looper time for the welcome screen's delay, then waits for real
		// replies such as a saved sign-in before a next screen appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 10000));
		assertTrue(welcome.isFinishing());
		return TestSupport.next(screen);
	}

	/** Clicks a tab of HomeActivity and answers the view of the fragment it shows. */
	private static View tab(HomeActivity home, int tab) {
		home.findViewById(tab).performClick();
		// Runs pending main-looper work so the fragment change from the click is applied before
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : home.getFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f.getView();
			}
		}
		throw new AssertionError("no tab shown");
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Reads the app's own string resources, so assertions match the texts the screens use.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
