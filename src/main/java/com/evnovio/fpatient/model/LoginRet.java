/*
 * Keeps the logged-in user's account record: Gson fills the public fields from a response, and the
 * same fields can then be written to and read back from the private SharedPreferences file "login"
 * or from an Android Bundle. Every transfer goes through the KEY_ constants, so each save and its
 * matching load stay paired only while they use the same key and type per field. Loading fills
 * absent keys with -1 for ints and an empty string for strings, so reading before any save gives
 * userid -1.
 */
package com.evnovio.fpatient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LoginRet extends RespRet {
	private static final long serialVersionUID = 2290494779761624011L;
	
	/**
	 * These keys serve both the preference file and the Bundle, so changing one value makes data
	 * saved under the old key read back as the default.
	 */
	public static String KEY_USERID = "userid";
	public static String KEY_ICON = "icon";
	public static String KEY_USERNAME = "username";
	public static String KEY_REALNAME = "realname";
	public static String KEY_GENDER = "gender";
	public static String KEY_GROUPID = "groupid";
	public static String KEY_EMAIL = "email";
	public static String KEY_MOBILE = "mobile";
	public static String KEY_OTHERCONTACT = "others";
	public static String KEY_LASTLOGINTIME = "lastlogintime";
	public static String KEY_LASTLOGINSN = "lastloginsn";
	public static String KEY_STATE = "state";
	public static String KEY_ADDTIME = "addtime";
	public static String KEY_ISRECEIVESMS = "isreceivesms";
	public static String KEY_GROWTHVALUE = "growthvalue";
	public static String KEY_LASTIP = "lastip";
	/**
	 * The stored key is the exact string "hostpital"; saved hospital values are found only under
	 * that spelling.
	 */
	public static String KEY_HOSPITAL = "hostpital";
	public static String KEY_DEPARTMENT = "department";
	/**
	 * KEY_JOBTITLE is the key used for the isopenmobile field in every save and load.
	 */
	public static String KEY_JOBTITLE = "isopenmobile";
	public static String KEY_VISIBLE = "visible";
	
	/**
	 * Gson sets these by field name, so their spelling and case must match the JSON keys.
	 */
	public int userid;
	public String icon;
	public String userName;
	public String RealName;
	public int Gender;
	public int GroupId;
	public String Email;
	public String Mobile;
	public String OtherContact;
	public String LastLoginTime;
	public String LastLoginSN;
	public int State;
	public String AddTime;
	public int IsReceiveSms;
	public int growthvalue;
	public String LastIP;
	public String hospital;
	public String department;
	public int isopenmobile;
	public int visible;
	
	@Override
	public String toString() {
		// Prints only the base-class text and userid.
		return "LoginRet: " + super.toString() + ", userId=" + userid;
	}
	
	/**
	 * Writes every field into the caller's editor without committing; the caller must commit or
	 * apply, as savePreference(Context) does. A null string field is stored as a removal of its
	 * key, so it reads back as an empty string.
	 */
	public void savePreference(SharedPreferences.Editor editor) {
		editor.putInt(KEY_USERID, userid);
		editor.putString(KEY_ICON, icon);
		editor.putString(KEY_USERNAME, userName);
		editor.putString(KEY_REALNAME, RealName);
		editor.putInt(KEY_GENDER, Gender);
		editor.putInt(KEY_GROUPID, GroupId);
		editor.putString(KEY_EMAIL, Email);
		editor.putString(KEY_MOBILE, Mobile);
		editor.putString(KEY_OTHERCONTACT, OtherContact);
		editor.putString(KEY_LASTLOGINTIME, LastLoginTime);
		editor.putString(KEY_LASTLOGINSN, LastLoginSN);
		editor.putInt(KEY_STATE, State);
		editor.putString(KEY_ADDTIME, AddTime);
		editor.putInt(KEY_ISRECEIVESMS, IsReceiveSms);
		editor.putInt(KEY_GROWTHVALUE, growthvalue);
		editor.putString(KEY_LASTIP, LastIP);
		editor.putString(KEY_HOSPITAL, hospital);
		editor.putString(KEY_DEPARTMENT, department);
		editor.putInt(KEY_JOBTITLE, isopenmobile);
		editor.putInt(KEY_VISIBLE, visible);
		
	}

	/**
	 * Builds a fresh Bundle with the same keys and types as the preference file, for loadExtras to
	 * read back.
	 */
	public Bundle toExtras() {
		Bundle b = new Bundle();
		b.putInt(KEY_USERID, userid);
		b.putString(KEY_ICON, icon);
		b.putString(KEY_USERNAME, userName);
		b.putString(KEY_REALNAME, RealName);
		b.putInt(KEY_GENDER, Gender);
		b.putInt(KEY_GROUPID, GroupId);
		b.putString(KEY_EMAIL, Email);
		b.putString(KEY_MOBILE, Mobile);
		b.putString(KEY_OTHERCONTACT, OtherContact);
		b.putString(KEY_LASTLOGINTIME, LastLoginTime);
		b.putString(KEY_LASTLOGINSN, LastLoginSN);
		b.putInt(KEY_STATE, State);
		b.putString(KEY_ADDTIME, AddTime);
		b.putInt(KEY_ISRECEIVESMS, IsReceiveSms);
		b.putInt(KEY_GROWTHVALUE, growthvalue);
		b.putString(KEY_LASTIP, LastIP);
		b.putString(KEY_HOSPITAL, hospital);
		b.putString(KEY_DEPARTMENT, department);
		b.putInt(KEY_JOBTITLE, isopenmobile);
		b.putInt(KEY_VISIBLE, visible);
		return b;
	}
	
	/**
	 * Overwrites every field, so keys missing from the Bundle reset those fields to -1 or ""
	 * instead of keeping earlier values; a key present with a null string also reads as "".
	 */
	public void loadExtras(Bundle b) {
		userid = b.getInt(KEY_USERID, -1);
		icon = b.getString(KEY_ICON, "");
		userName = b.getString(KEY_USERNAME, "");
		RealName = b.getString(KEY_REALNAME, "");
		Gender = b.getInt(KEY_GENDER, -1);
		GroupId = b.getInt(KEY_GROUPID, -1);		
		Email = b.getString(KEY_EMAIL, "");
		Mobile = b.getString(KEY_MOBILE, "");
		OtherContact = b.getString(KEY_OTHERCONTACT, "");
		LastLoginTime = b.getString(KEY_LASTLOGINTIME, "");
		LastLoginSN = b.getString(KEY_LASTLOGINSN, "");
		State = b.getInt(KEY_STATE, -1);
		AddTime = b.getString(KEY_ADDTIME, "");
		IsReceiveSms = b.getInt(KEY_ISRECEIVESMS, -1);
		growthvalue = b.getInt(KEY_GROWTHVALUE, -1);
		LastIP = b.getString(KEY_LASTIP, "");
		hospital = b.getString(KEY_HOSPITAL, "");
		department = b.getString(KEY_DEPARTMENT, "");
		isopenmobile = b.getInt(KEY_JOBTITLE, -1);
		visible = b.getInt(KEY_VISIBLE, -1);
	}
	
	/**
	 * commit writes synchronously and blocks the calling thread until the file is saved.
	 */
	public void savePreference(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		savePreference(e);
		e.commit();
	}

	/**
	 * Each read uses the same key and type as the matching write in savePreference(Editor);
	 * reading a key stored under another type throws ClassCastException.
	 */
	public void loadPreference(SharedPreferences sp) {
		userid = sp.getInt(KEY_USERID, -1);
		icon = sp.getString(KEY_ICON, "");
		userName = sp.getString(KEY_USERNAME, "");
		RealName = sp.getString(KEY_REALNAME, "");
		Gender = sp.getInt(KEY_GENDER, -1);
		GroupId = sp.getInt(KEY_GROUPID, -1);		
		Email = sp.getString(KEY_EMAIL, "");
		Mobile = sp.getString(KEY_MOBILE, "");
		OtherContact = sp.getString(KEY_OTHERCONTACT, "");
		LastLoginTime = sp.getString(KEY_LASTLOGINTIME, "");
		LastLoginSN = sp.getString(KEY_LASTLOGINSN, "");
		State = sp.getInt(KEY_STATE, -1);
		AddTime = sp.getString(KEY_ADDTIME, "");
		IsReceiveSms = sp.getInt(KEY_ISRECEIVESMS, -1);
		growthvalue = sp.getInt(KEY_GROWTHVALUE, -1);
		LastIP = sp.getString(KEY_LASTIP, "");
		hospital = sp.getString(KEY_HOSPITAL, "");
		department = sp.getString(KEY_DEPARTMENT, "");
		isopenmobile = sp.getInt(KEY_JOBTITLE, -1);
		visible = sp.getInt(KEY_VISIBLE, -1);
	}

	/**
	 * Opens the same "login" file that savePreference(Context) writes, so the file name must match
	 * in both methods.
	 */
	public void loadPreference(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		loadPreference(sp);
	}

}
