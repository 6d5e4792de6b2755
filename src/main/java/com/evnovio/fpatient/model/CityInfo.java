/*
 * Inherits id and name from AreaInfo and adds the city's area list.
 */
package com.evnovio.fpatient.model;

import java.util.List;

/**
 * 城市：编号、名称及其下的区域列表（get.area.list）。
 */
public class CityInfo extends AreaInfo {
	private List<AreaInfo> areas;

	public List<AreaInfo> getAreas() {
		return areas;
	}
}
