/*
 * Read-only project record of four String fields, Serializable so it can be passed between screens
 * in an Intent or Bundle.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 项目（get.project.infomation）。
 */
public class ProjectInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String picture;
	private String info;
	private String des;

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getInfo() {
		return info;
	}

	public String getDes() {
		return des;
	}
}
