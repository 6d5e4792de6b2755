/*
 * Holds process-wide state. onCreate stores the instance and creates the location client, whose
 * single callback forwards each fix to every listener added through addLocationListener, in the
 * order added. The user, the city list and the per-city area lists are static fields with plain
 * get and set. Every caller therefore sees the same references until they are replaced, and each
 * is null until its setter runs.
 */
package com.evnovio.fpatient.application;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.evnovio.fpatient.model.AreaInfo;
import com.evnovio.fpatient.model.CityInfo;
import com.evnovio.fpatient.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用全局：当前登录用户、城市及区域列表、定位服务。
 */
public class FPatientApplication extends Application {
	private static FPatientApplication instance;
	private static UserInfo userInfo;
	private static List<CityInfo> data;
	private static List<List<AreaInfo>> area_data;

	public LocationClient mLocationClient;
	private List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance works for code that runs later, such as NetworkUtils.
		instance = this;
		mLocationClient = new LocationClient(this);
		// 每次定位结果交给所有已注册的监听者
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				for (LocationListener listener : mLocationListeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public static FPatientApplication getInstance() {
		return instance;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo user) {
		userInfo = user;
	}

	public static List<CityInfo> getData() {
		return data;
	}

	public static void setData(List<CityInfo> cities) {
		data = cities;
	}

	public static List<List<AreaInfo>> getArea_data() {
		return area_data;
	}

	public static void setArea_data(List<List<AreaInfo>> areas) {
		area_data = areas;
	}

	/**
	 * A listener added twice is called twice per fix; removeLocationListener drops one occurrence.
	 */
	public void addLocationListener(LocationListener listener) {
		mLocationListeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		mLocationListeners.remove(listener);
	}

	/** 定位结果监听 */
	public interface LocationListener {
		void onReceiveLocation(BDLocation location);
	}
}
