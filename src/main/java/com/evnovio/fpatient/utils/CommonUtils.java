/*
 * Reads the app's manifest meta-data, converts text to and from Base64, and holds the image folder
 * path. Both meta-data readers ask the package manager for the app's own info with meta-data on
 * every call. They fall back to null or false when the key is empty, the meta-data is missing or
 * the lookup fails. The Base64 helpers use UTF-8 and NO_WRAP, so encoded output has no line
 * breaks.
 */
package com.evnovio.fpatient.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evnovio.fpatient.application.FPatientApplication;

import java.io.File;
import java.nio.charset.Charset;

/**
 * 常用函数。
 */
public class CommonUtils {
	private static final String TAG = CommonUtils.class.getSimpleName();

	/** 获取sdcard路径; without a mounted card, the app's own files folder */
	private static String getSDCardPath() {
		File sdcardDir = null;
		// 判断SDCard是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// External storage is used only when its state is exactly MEDIA_MOUNTED; read-only or
		// absent cards fall back to internal files.
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		} else {
			sdcardDir = FPatientApplication.getInstance().getFilesDir();
		}
		return sdcardDir.toString();
	}

	/**
	 * Computed once at class load from the storage state at that moment, and it ends with a
	 * separator so file names can be appended directly.
	 */
	public static String imagePath = getSDCardPath() + File.separator
			+ "image" + File.separator;

	/**
	 * 获取AndroidMainfest.xml中Meta字符串。
	 *
	 * @param metaKey
	 * @return
	 */
	public static String getStringMetaValue(String metaKey) {
		if (TextUtils.isEmpty(metaKey)) {
			return null;
		}

		String metaValue = null;
		try {
			Bundle metaData = null;
			ApplicationInfo ai = FPatientApplication.getInstance().getPackageManager()
					.getApplicationInfo(FPatientApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) {
				metaData = ai.metaData;
			}
			if (metaData != null) {
				// An absent key yields null.
				metaValue = metaData.getString(metaKey, null);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}

		return metaValue;
	}

	/**
	 * 获取AndroidMainfest.xml中Meta布尔值。
	 *
	 * @param metaKey
	 * @return
	 */
	public static boolean getBooleanMetaValue(String metaKey) {
		if (TextUtils.isEmpty(metaKey)) {
			return false;
		}

		boolean metaValue = false;
		try {
			Bundle metaData = null;
			ApplicationInfo ai = FPatientApplication.getInstance().getPackageManager()
					.getApplicationInfo(FPatientApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) {
				metaData = ai.metaData;
			}
			if (metaData != null) {
				// An absent key yields the default, false.
				metaValue = metaData.getBoolean(metaKey,false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}

		return metaValue;
	}

	/**
	 * base64编码
	 *
	 * @param data
	 * @return String
	 */
	public static String setBase64(String data) {
		byte[] bstr;
		bstr = data.getBytes(Charset.forName("UTF-8"));
		return Base64.encodeToString(bstr, Base64.NO_WRAP);
	}

	/**
	 * base64解码
	 *
	 * @param data
	 * @return String
	 */
	public static String getBase64(String data) {
		String result = null;
		if (data != null) {
			try {
				// Malformed Base64 is caught and gives null, and null input also gives null.
				result = new String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());
			}
		}
		return result;
	}
}
