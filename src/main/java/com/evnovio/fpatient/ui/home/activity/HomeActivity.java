/*
 * Hosts the app's four main tabs (home, contacts, me and settings) as fragments switched by a
 * RadioGroup. Each fragment is created on its first selection and is hidden or shown after that,
 * so it keeps its state. At start the activity loads the area list into FPatientApplication. It
 * also keeps the static isHome flag up to date from home-key and screen events. onCreate must
 * build mHomeListenUtils and screenLsitener before it starts them.
 */
package com.evnovio.fpatient.ui.home.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.AreaInfo;
import com.evnovio.fpatient.model.CityInfo;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.StateMessage;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.me.activity.DataTools;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.HomeListenUtils;
import com.evnovio.fpatient.utils.ScreenListener;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends Activity {
	private RadioGroup radioGroup;
	private FragmentManager fragmentManager;
	private HomeFragment homeFragment;
	private ContactsFragment contactsFragment;
	private SettingsFragment settingsFragment;
	private MeFragment meFragment;
	ScreenListener screenLsitener;
	private HomeListenUtils mHomeListenUtils;
	/**
	 * Set true on a home-key press or when the screen turns off. Set false in onResume, on screen
	 * on and on unlock. It is public static, so other classes can read it without a reference to
	 * the activity.
	 */
	public static boolean isHome = false;

	public static UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		fragmentManager = getFragmentManager();
		// After a recreation the fragments restored from saved state are found again by their tags.
		homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
		contactsFragment = (ContactsFragment) fragmentManager.findFragmentByTag("contacts");
		meFragment = (MeFragment) fragmentManager.findFragmentByTag("me");
		settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("settings");
		radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
		// The listener is attached before radioGroup.check below, so that check fires
		// setTabSelection and the home tab is added; in the reverse order no fragment would be
		// shown.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setTabSelection(checkedId);
					}
				});
		// Default Selection
		radioGroup.check(R.id.home_rb);
		initData();
		// initHomeListen must run first, because start() is called on the object it creates;
		// onResume, which follows onCreate, calls start and initScreen again.
		initHomeListen();
		mHomeListenUtils.start();
		screenLsitener = new ScreenListener(this);
		initScreen();
	}

	/**
	 * checkedId is the checked RadioButton id, not a position. An id outside these four cases hides
	 * every fragment and shows none.
	 */
	private void setTabSelection(int checkedId) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding every fragment that exists leaves only the one chosen below visible. For example,
		// going from home to me for the first time hides home and adds a new MeFragment tagged
		// "me".
		hideFragments(transaction);
		switch (checkedId) {
		case R.id.home_rb:
			// Null on first selection or when nothing was restored; the tag given to add is what
			// onCreate's findFragmentByTag uses after recreation.
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.content, homeFragment, "home");
			} else {
				transaction.show(homeFragment);
			}
			break;
		case R.id.contacts_rb:
			if (contactsFragment == null) {
				contactsFragment = new ContactsFragment();
				transaction.add(R.id.content, contactsFragment, "contacts");
			} else {
				transaction.show(contactsFragment);
			}
			break;
		case R.id.me_rb:
			if (meFragment == null) {
				meFragment = new MeFragment();
				transaction.add(R.id.content, meFragment, "me");
			} else {
				transaction.show(meFragment);
			}
			break;
		case R.id.settings_rb:
			if (settingsFragment == null) {
				settingsFragment = new SettingsFragment();
				transaction.add(R.id.content, settingsFragment, "settings");
			} else {
				transaction.show(settingsFragment);
			}
			break;
		}
		transaction.commit();
	}

	/**
	 * Fragments that have never been selected are still null and are skipped.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (contactsFragment != null) {
			transaction.hide(contactsFragment);
		}
		if (meFragment != null) {
			transaction.hide(meFragment);
		}
		if (settingsFragment != null) {
			transaction.hide(settingsFragment);
		}
	}

	/**
	 * Sends "get.area.list" with area 15. A top-level state of -1, or a network error, shows the
	 * area_loadfailed toast. Any other state stores the city list and the grouped area list in
	 * FPatientApplication.
	 */
	private void initData() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("area", 15);
		String method = "get.area.list";
		HttpManager httpManager = HttpManager.getInstance(this);
		httpManager.request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MyResponse<StateMessage> resp = GsonUtils.toResponse(
								response, StateMessage.class);
						StateMessage sm = resp.getTopData();
						if (sm.getState() == -1) {
							ToastUtils.showToast(R.string.area_loadfailed);
						} else {
							// The same response text is parsed a second time, this time as a list
							// of CityInfo instead of the status.
							MyResponse<CityInfo> info = GsonUtils.toResponse(
									response, CityInfo.class);
							List<CityInfo> data = info.getData();
							FPatientApplication.setData(data);
							List<List<AreaInfo>> areaData = DataTools
									.getAreaList(data);
							FPatientApplication.setArea_data(areaData);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.area_loadfailed);
					}
				});
	}

	/**
	 * Only a short home-key press changes isHome; a long press does nothing.
	 */
	private void initHomeListen() {
		mHomeListenUtils = new HomeListenUtils(this);
		mHomeListenUtils
				.setHomeKeyPressLitener(new HomeListenUtils.OnHomeKeyPressLitener() {
					@Override
					public void onHomeKeyPress() {
						isHome = true;
					}

					@Override
					public void onHomeKeyLongPress() {
					}
				});
	}

	/**
	 * Screen off sets isHome true; screen on or unlock sets it false.
	 */
	public void initScreen() {
		screenLsitener
				.begin(new ScreenListener.ScreenStateListener() {
					// 用户解锁
					@Override
					public void onUserPresent() {
						isHome = false;
					}

					// 监听到屏幕开启
					@Override
					public void onScreenOn() {
						isHome = false;

					}

					// 监听到屏幕关闭
					@Override
					public void onScreenOff() {
						isHome = true;

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the screen listener set up by begin(); the home-key listener is stopped in
		// onPause instead.
		screenLsitener.unregisterListener();
		System.out.println("AAAAAAA");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A resumed activity is in the foreground, so any earlier home or screen-off state is
		// cleared.
		isHome = false;
		mHomeListenUtils.start();
		initScreen();
	}

	@Override
	protected void onPause() {
		// Home-key listening stops before the pause finishes and starts again in onResume.
		mHomeListenUtils.stop();
		super.onPause();
	}

}
