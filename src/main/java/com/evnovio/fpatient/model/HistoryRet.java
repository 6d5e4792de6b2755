/*
 * Read-only record of a time string, note text and image list; each is null until filled.
 */
package com.evnovio.fpatient.model;

import java.util.List;

/**
 * 病历（get.member.history）：addtime 形如 "yyyy-MM-dd HH:mm"。
 */
public class HistoryRet {
	private String addtime;
	private String notes;
	private List<NetworkImageRet> imgs;

	public String getAddtime() {
		return addtime;
	}

	public String getNotes() {
		return notes;
	}

	public List<NetworkImageRet> getImgs() {
		return imgs;
	}
}
