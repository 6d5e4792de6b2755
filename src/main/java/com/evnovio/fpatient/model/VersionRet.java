/*
 * Holds an app version record, read from the data array through
 * Resp.getDataList(VersionRet.class), and can write it to the private SharedPreferences file
 * "version". savePreference(Context) opens that file, fills it through savePreference(Editor) and
 * commits.
 */
package com.evnovio.fpatient.model;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionRet {

	public int versionid;
	public String versions;
	public String name;
	public String bewrite;
	public boolean isupdate;
	public String urltype;
	public String url;

	@Override
	public String toString() {
		return "VersionRet: versionid=" + versionid + "versions=" + versions
				+ "name=" + name + "bewrite=" + bewrite + "isupdate="
				+ isupdate + "urltype=" + urltype + "url=" + url;
	}

	/**
	 * Uses literal key strings rather than shared constants, and writes without committing;
	 * savePreference(Context) commits.
	 */
	public void savePreference(SharedPreferences.Editor editor) {
		editor.putInt("versionid", versionid);
		editor.putString("versions", versions);
		editor.putString("name", name);
		editor.putString("bewrite", bewrite);
		editor.putBoolean("isupdate", isupdate);
		editor.putString("urltype", urltype);
		editor.putString("url", url);

	}

	public void savePreference(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		savePreference(e);
		e.commit();
	}

	public void loadPreference(SharedPreferences sp) {

	}

	public void loadPreference(Context ctx) {

	}

}
