/*
 * One image address; HistoryRet holds a list of these.
 */
package com.evnovio.fpatient.model;

/**
 * 网络图片地址。
 */
public class NetworkImageRet {
	private String img;

	public String getImg() {
		return img;
	}
}
