/*
 * Parses a server reply in two stages: fromJson reads the envelope (verification flag, total,
 * error and the raw data array) with one shared Gson, and getDataList or getDataOne later turns
 * data into typed records. When the first parse fails, fromJson retries with RespNoData, so a
 * reply whose data is not an array still yields its flags, with data left null.
 */
package com.evnovio.fpatient.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Resp {
	public static final String TAG = "Resp";

	public boolean verification;
	public int total;
	public String error;
	public JsonArray data;
	public static Gson gson = new Gson();

	public static Resp fromJson(String json) {
		Resp resp = null;
		Log.d(TAG, "=====> json: " + json);
		try {
			// If both this parse and the retry fail, resp stays null, so callers must check the
			// result for null.
			resp = gson.fromJson(json, Resp.class);
		} catch (Exception e) {
			Log.e(TAG, "=====> parse json error", e);
			// retry without the data array
			RespNoData respnd = null;
			try {
				respnd = gson.fromJson(json, RespNoData.class);
			} catch (Exception ex) {
				Log.e(TAG, "=====> try parse json without data error", ex);
			}
			if (respnd != null) {
				resp = new Resp();
				resp.verification = respnd.verification;
				resp.total = respnd.total;
				resp.error = respnd.error;
			}
		}
		return resp;
	}

	/**
	 * Returns a List of cls built from data, or null when data is null or cls has no branch;
	 * supporting another record type means adding a branch here, and callers must cast the result
	 * themselves.
	 */
	public Object getDataList(Class<?> cls) {
		Object list = null;
		if (data == null) {
			list = null;
		} else {
			Type listType = null;
			// Matching uses equals, so a subclass of a listed class finds no branch and gets null.
			if (RespRet.class.equals(cls)) {
				listType = new TypeToken<List<RespRet>>() {
				}.getType();
			} else if (LoginRet.class.equals(cls)) {
				listType = new TypeToken<List<LoginRet>>() {
				}.getType();
			} else if (RegisterRet.class.equals(cls)) {
				listType = new TypeToken<List<RegisterRet>>() {
				}.getType();
			} else if (QRSceneRet.class.equals(cls)) {
				listType = new TypeToken<List<QRSceneRet>>() {
				}.getType();
			} else if (VersionRet.class.equals(cls)) {
				listType = new TypeToken<List<VersionRet>>() {
				}.getType();
			} else if (InfoRet.class.equals(cls)) {
				listType = new TypeToken<List<InfoRet>>() {
				}.getType();
			} else if (FastReply.class.equals(cls)) {
				listType = new TypeToken<List<FastReply>>() {
				}.getType();
			} else if (RespAddDayArrayge.class.equals(cls)) {
				listType = new TypeToken<List<RespAddDayArrayge>>() {
				}.getType();
			} else if (TwitterInfo.class.equals(cls)) {
				listType = new TypeToken<List<TwitterInfo>>() {
				}.getType();
			} 
			if (listType != null) {
				list = gson.fromJson(data, listType);
			}
		}
		return list;
	}

	public Object getDataOne(Class<?> cls) {
		Object obj = null;
		// Takes only the first element; an empty array, null data or an unlisted class gives null.
		List<?> list = (List<?>) getDataList(cls);
		if (list != null && list.size() > 0) {
			obj = list.get(0);
		}

		return obj;
	}

	@Override
	public String toString() {
		return "Resp: verification=" + verification + ", total=" + total
				+ ", error=" + error;
	}

	/**
	 * Has the same three fields as Resp without data, so Gson skips the data key, whatever its
	 * shape, during the retry.
	 */
	public class RespNoData {
		public boolean verification;
		public int total;
		public String error;
	}

}
