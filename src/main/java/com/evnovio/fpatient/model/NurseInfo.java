/*
 * Read-only caregiver profile: all seven fields are Strings with getters only. Being Serializable
 * lets it travel in an Intent extra or Bundle, and its fields stay null until filled.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 护工（get.hg.infomation）。
 */
public class NurseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String icon;
	private String sex;
	private String old;
	private String tel;
	private String info;
	private String des;

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getSex() {
		return sex;
	}

	public String getOld() {
		return old;
	}

	public String getTel() {
		return tel;
	}

	public String getInfo() {
		return info;
	}

	public String getDes() {
		return des;
	}
}
