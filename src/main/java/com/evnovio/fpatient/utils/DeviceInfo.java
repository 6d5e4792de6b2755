/*
 * Caches the device identifier from the telephony service in a static field, querying it on the
 * first call and again whenever the cached value is empty; synchronization keeps concurrent
 * callers from querying at the same time.
 */
package com.evnovio.fpatient.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evnovio.fpatient.application.FPatientApplication;

/**
 * 设备信息获取与存储。
 */
public abstract class DeviceInfo {
	private static String IMEI = "";
	
	/**
	 * 获取设备的IMEI。
	 * 
	 * @return
	 */
	public static synchronized String getIMEI() {
		if (TextUtils.isEmpty(IMEI)) {
			TelephonyManager tm=(TelephonyManager)FPatientApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = tm.getDeviceId();
		}
		
		return IMEI;
	}
}
