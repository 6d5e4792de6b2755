/*
 * Generic reply envelope: public status fields plus a list typed by T. GroupChatActivity uses
 * getData for lists and getTopData for single records.
 */
package com.evnovio.fpatient.model;

import java.util.List;

/**
 * 服务器返回的数据包，结构同Resp，data按T解析。
 */
public class MyResponse<T> {
	public boolean verification;
	public int total;
	public String error;
	private List<T> data;

	public List<T> getData() {
		return data;
	}

	/** 返回第一条数据，没有数据时为null */
	public T getTopData() {
		return data == null || data.isEmpty() ? null : data.get(0);
	}
}
