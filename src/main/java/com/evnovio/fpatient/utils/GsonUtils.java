/*
 * Turns server JSON into a MyResponse through one shared Gson instance.
 */
package com.evnovio.fpatient.utils;

import com.evnovio.fpatient.model.MyResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Gson解析工具。
 */
public class GsonUtils {
	private static final Gson gson = new Gson();

	/** 把服务器返回的json解析为MyResponse，data中每一项按cls解析 */
	public static <T> MyResponse<T> toResponse(String json, Class<T> cls) {
		// Builds the type MyResponse<cls> at run time, because T is erased and Gson needs the full
		// type to build the data items.
		return gson.fromJson(json, TypeToken.getParameterized(MyResponse.class, cls).getType());
	}
}
