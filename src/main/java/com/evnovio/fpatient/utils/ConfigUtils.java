/*
 * Wraps one private SharedPreferences file, named by PREF_NAME and opened from the application
 * context, as shared key-value storage, for example the login flag and saved credentials. Each
 * getter opens the file and reads with a fixed default: -1 for int and long, null for String,
 * false for boolean. If the stored value has another type, the getter logs the ClassCastException
 * and returns that default. Each writer edits one key and writes it with commit and then apply.
 */
package com.evnovio.fpatient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnovio.fpatient.application.FPatientApplication;

/**
 * SharedPreferences操作。
 */
public class ConfigUtils {
    private static final String TAG = ConfigUtils.class.getSimpleName();

    private static final String PREF_NAME = "patient_config";

    /**
     * Returned both for a missing key and for a type mismatch, so callers cannot tell a stored -1
     * from an absent one.
     */
    private static final int DEFAULT_INT = -1;

    /**
     * 获取配置文件中的指定数值。
     *
     * @param key
     * @return
     */
    public static int getInt(String key) {
        int result = DEFAULT_INT;

        SharedPreferences sharedPreferences = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // A key saved through put(String, boolean) and read here throws ClassCastException, so
            // the result stays -1.
            result = sharedPreferences.getInt(key, DEFAULT_INT);
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * 获取指定的字符串值。
     *
     * @param key
     * @return
     */
    public static String getString(String key) {
        String result = null;

        SharedPreferences sharedPreferences = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // Null when the key is missing, so callers that transform the result must expect null.
            result = sharedPreferences.getString(key, null);
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * 获取指定的布尔值。
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        boolean result = false;

        SharedPreferences sharedPreferences = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sharedPreferences.getBoolean(key, false);
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * 获取指定的长整型值。
     *
     * @param key
     * @return
     */
    public static long getLong(String key) {
        // Uses the same -1 convention as getInt.
        long result = -1;

        SharedPreferences sharedPreferences = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sharedPreferences.getLong(key, -1);
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * 保存指定的数值。
     *
     * @param key
     * @param value
     */
    public static void put(String key, int value) {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The overload is chosen by the static type of value, so put("login", false) stores a
        // boolean that only getBoolean reads back.
        editor.putInt(key, value);
        // commit blocks the calling thread until the file is written, so the value is stored
        // before put returns.
        editor.commit();
        editor.apply();
        
    }

    /**
     * 保存指定的字符串值。
     *
     * @param key
     * @param value
     */
    public static void put(String key, String value) {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * 保存指定的布尔值。
     *
     * @param key
     * @param value
     */
    public static void put(String key, boolean value) {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * 保存指定的长整型值。
     *
     * @param key
     * @param value
     */
    public static void put(String key, long value) {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * 清除所有。
     */
    public static void clear() {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in this file, including the login flag and saved credentials.
        editor.clear();
        editor.commit();
        editor.apply();
    }

    /**
     * 删除指定的key。
     *
     * @param key
     */
    public static void remove(String key) {
        SharedPreferences sp = FPatientApplication.getInstance()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // The contains check skips opening an editor when the key is already absent.
        if (sp.contains(key)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.commit();
            editor.apply();
        }
    }
}
