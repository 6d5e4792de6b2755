/*
 * Read-only institution record of four String fields, Serializable so it can be passed between
 * screens in an Intent or Bundle.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 医疗机构（get.org.info）。
 */
public class OrgInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String picture;
	private String level;
	private String officeorg;

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getLevel() {
		return level;
	}

	public String getOfficeorg() {
		return officeorg;
	}
}
