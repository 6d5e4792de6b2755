package com.evnovio.fpatient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.login.activity.LoginActivity;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: the replacement server, waiting on the main looper, and a second client. */
public final class TestSupport {
	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	private static Object app;

	/** The screens shown now, between onResume and onPause. */
	private static final List<Activity> SHOWN = new ArrayList<Activity>();

	private TestSupport() {
	}

	/** Starts stubs' server once per JVM, outside Robolectric's class loader. */
	public static void startServer() {
		try {
			ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("start").invoke(null);
			if (app != RuntimeEnvironment.getApplication()) {
				// A new test is a new app process: HttpManager's request queue, kept in a static, must not
				// carry over requests whose replies went to the last test's main looper.
				app = RuntimeEnvironment.getApplication();
				// Nor its screens still shown: a home screen's minute timer, whose handler runs on this
				// test's main looper, would write its list into this test's user's cache.
				for (Activity screen : new ArrayList<Activity>(SHOWN)) {
					try {
						new Instrumentation().callActivityOnPause(screen); // its fragments pause first
					} catch (IllegalArgumentException gone) {
						// their receivers went with the last test's app
					}
				}
				SHOWN.clear();
				((Application) app).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
					public void onActivityResumed(Activity screen) {
						SHOWN.add(screen);
					}

					public void onActivityPaused(Activity screen) {
						SHOWN.remove(screen);
					}

					public void onActivityCreated(Activity screen, Bundle state) {
					}

					public void onActivityStarted(Activity screen) {
					}

					public void onActivityStopped(Activity screen) {
					}

					public void onActivitySaveInstanceState(Activity screen, Bundle state) {
					}

					public void onActivityDestroyed(Activity screen) {
					}
				});
				Field manager = HttpManager.class.getDeclaredField("s_Manager");
				manager.setAccessible(true);
				if (manager.get(null) != null) {
					((HttpManager) manager.get(null)).getQueue().stop();
					manager.set(null, null);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String smsCode(String mobile) {
		try {
			return (String) ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer")
					.getMethod("smsCode", String.class).invoke(null, mobile);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds; false when it did not within the time. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	/** Calls the server as another device would and answers the reply's JSON. */
	public static String call(String method, Map<String, Object> params) {
		try {
			URL url = new URL("http://127.0.0.1:20080/api?method=" + method + "&params="
					+ URLEncoder.encode(new Gson().toJson(params), "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Map<String, Object> params(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** A mobile number no other test uses. */
	public static String newMobile() {
		return "139" + String.format("%08d", SEQ.incrementAndGet());
	}

	/** Registers a member through the server's own sign-up methods and answers its userId. */
	public static int newMember(String mobile, String password, String realname, int usertype) {
		startServer();
		call("set.sms.sendcode", params("mobile", mobile, "type", "register"));
		String reply = call("set.member.register", params("mobile", mobile, "password", password,
				"code", smsCode(mobile), "usertype", usertype));
		int userId = new Gson().fromJson(reply, Reply.class).data[0].userId;
		call("update.member.information", params("memberid", userId, "realname", realname));
		return userId;
	}

	/** Signs in through LoginActivity's own views and answers the HomeActivity it opens, set up. */
	public static HomeActivity signIn(String mobile, String password) {
		return signInHome(mobile, password).get();
	}

	/** As signIn, answering the HomeActivity's controller: pause() and resume() it as a user leaves and comes back. */
	public static ActivityController<HomeActivity> signInHome(String mobile, String password) {
		startServer();
		SocketClient.destroy(true); // as signing out does: else the last test's socket thread reads this one's socket too
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		ShadowActivity shadow = shadowOf(login);
		while (shadow.getNextStartedActivity() != null) {
			// started activities are queued app-wide: drop what earlier steps left
		}
		login.findViewById(R.id.login_btn).performClick();
		if (!idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000)) {
			throw new AssertionError("sign-in opened nothing; toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent = shadow.getNextStartedActivity();
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}

	/** Builds and shows the screen the app started last, which must be the given one. */
	public static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getSimpleName() + " but the app started " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static class Reply {
		Row[] data;
	}

	private static class Row {
		int userId;
	}
}
