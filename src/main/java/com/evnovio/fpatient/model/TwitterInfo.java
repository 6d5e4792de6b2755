/*
 * Serializable so TwitterAdapter can pass a tapped item to the edit screen as an Intent extra; it
 * has no setters.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 医生说说（get.doctor.shuoshuo）。
 */
public class TwitterInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int doctorid;
	private String content;

	public int getId() {
		return id;
	}

	public int getDoctorid() {
		return doctorid;
	}

	public String getContent() {
		return content;
	}
}
