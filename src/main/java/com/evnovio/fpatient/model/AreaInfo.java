/*
 * Read-only id and name; CityInfo extends it to add areas.
 */
package com.evnovio.fpatient.model;

/**
 * 区域：编号及名称。
 */
public class AreaInfo {
	private int areaid;
	private String name;

	public int getAreaid() {
		return areaid;
	}

	public String getName() {
		return name;
	}
}
