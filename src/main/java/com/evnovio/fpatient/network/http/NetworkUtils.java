/*
 * Eager singleton that reaches the system connectivity service through the application instance.
 * It only works after FPatientApplication.onCreate has run.
 */
package com.evnovio.fpatient.network.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evnovio.fpatient.application.FPatientApplication;

/**
 * 网络状态。
 */
public class NetworkUtils {
	private static NetworkUtils s_Instance = new NetworkUtils();

	public static NetworkUtils instance() {
		return s_Instance;
	}

	/** 是否已连接网络 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) FPatientApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which is reported as not connected.
		return info != null && info.isConnected();
	}
}
