package com.evnovio.fpatient.utils;

import android.text.TextUtils;

import java.util.List;

/**
 * List工具。
 */
public class ListUtils {

	/** 以逗号连接列表中的字符串，如 [a, b] 得到 "a,b" */
	public static String listToString(List<String> list) {
		return TextUtils.join(",", list);
	}
}
