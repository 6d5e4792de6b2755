/*
 * Builds request addresses and screens reply bodies before parsing.
 */
package com.evnovio.fpatient.network.http;

import com.evnovio.fpatient.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 请求地址及返回内容处理。
 */
public class HttpParamTools {

	/** 接口地址：{server_url}api?method=方法名&params=URL编码后的json参数 */
	public static String getUrl(String method, String params) throws UnsupportedEncodingException {
		// Only params is encoded, so {} becomes %7B%7D. server_url must end with a slash, because
		// api is appended to it directly.
		return CommonUtils.getStringMetaValue("server_url") + "api?method=" + method
				+ "&params=" + URLEncoder.encode(params, "UTF-8");
	}

	/** 取出返回内容中的json，不是json时返回"" */
	public static String getJson(String response) {
		// Whitespace at both ends is trimmed first, so "  [1] " returns "[1]" and "<html>" returns
		// "".
		String json = response == null ? "" : response.trim();
		return json.startsWith("{") || json.startsWith("[") ? json : "";
	}
}
