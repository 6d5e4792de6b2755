/*
 * Robolectric tests of the app start. With no saved login, the welcome screen hands off to login
 * and finishes. After a member is registered on the stub server and signs in through the login
 * views, home shows its first tab with the member's name, and the login state is saved.
 */
package com.evnovio.fpatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.activity.HomeFragment;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;
import com.evnovio.fpatient.ui.welcome.activity.WelcomeActivity;
import com.evnovio.fpatient.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start without a saved login, and the sign-in itself. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

	@Test
	public void welcomeWithoutSavedLoginOpensLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances the main looper's clock 2 seconds so a delayed start posted by the welcome
		// screen runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void signInEndsOnHomeTab() {
		String mobile = TestSupport.newMobile();
		// The last argument is the usertype sent with registration.
		int userId = TestSupport.newMember(mobile, "pw1234", "李华", 0);
		HomeActivity home = TestSupport.signIn(mobile, "pw1234");

		assertEquals(userId, FPatientApplication.getUserInfo().getUserId());
		assertTrue(ConfigUtils.getBoolean("login"));
		// The saved value has a "mobile" prefix, e.g. 13900000001 is stored as mobile13900000001.
		assertEquals("mobile" + mobile, ConfigUtils.getString("mobile"));
		assertEquals(R.id.home_rb, ((RadioGroup) home.findViewById(R.id.rg_tab)).getCheckedRadioButtonId());
		// The fragment in the content container must be a HomeFragment and visible.
		Fragment shown = home.getFragmentManager().findFragmentById(R.id.content);
		assertTrue(shown instanceof HomeFragment && shown.isVisible());
		assertEquals("李华", ((TextView) shown.getView().findViewById(R.id.realname)).getText().toString());
	}
}
