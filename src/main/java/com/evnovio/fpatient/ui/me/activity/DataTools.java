/*
 * Static helpers that turn a list of server records into a parallel list of one field per record.
 * They cover history add times, notes and image lists, each city's area list, and area or city
 * names. Each result has the input's size and order, so index i in one result matches index i in
 * another built from the same input. An empty input gives an empty list.
 */
package com.evnovio.fpatient.ui.me.activity;

import com.evnovio.fpatient.model.AreaInfo;
import com.evnovio.fpatient.model.CityInfo;
import com.evnovio.fpatient.model.HistoryRet;
import com.evnovio.fpatient.model.NetworkImageRet;

import java.util.ArrayList;
import java.util.List;

public class DataTools {

	/**
	 * 从病历信息列表中获取时间列表
	 */
	public static List<String> getHistoryTimes(List<HistoryRet> rets)
	{
		List<String> dates = new ArrayList<String>();
		// Values are added exactly as the getters return them, null included, so every position
		// lines up with the input.
		for (int i = 0; i < rets.size(); i++) {
			HistoryRet ret = rets.get(i);
			dates.add(ret.getAddtime());
		}
		return dates;
	}
	
	/**
	 * 从病历信息列表中获取文字内容
	 */
	public static List<String> getHistoryNotes(List<HistoryRet> rets)
	{
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < rets.size(); i++) {
			HistoryRet ret = rets.get(i);
			contents.add(ret.getNotes());
		}
		return contents;
	}
	
	/**
	 * 从病历信息列表中获取图片列表
	 */
	public static List<List<NetworkImageRet>> getHistoryPics(List<HistoryRet> rets)
	{
		List<List<NetworkImageRet>> pics = new ArrayList<List<NetworkImageRet>>();
		for (int i = 0; i < rets.size(); i++) {
			HistoryRet ret = rets.get(i);
			pics.add(ret.getImgs());
		}
		return pics;
	}
	
	/**
	 * 从城市列表中获取各城市的区域列表
	 */
	public static List<List<AreaInfo>> getAreaList(List<CityInfo> cities)
	{
		List<List<AreaInfo>> areas = new ArrayList<List<AreaInfo>>();
		// Each element is that city's own area list as returned by getAreas, one per city.
		for (int i = 0; i < cities.size(); i++) {
			areas.add(cities.get(i).getAreas());
		}
		return areas;
	}
	
	/**
	 * 从区域列表中获取区域名称列表
	 */
	public static List<String> getAreaNameList(List<AreaInfo> areas)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < areas.size(); i++) {
			names.add(areas.get(i).getName());
		}
		return names;
	}
	
	/**
	 * 从城市列表中获取城市名称列表
	 */
	public static List<String> getCityNameList(List<CityInfo> cities)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cities.size(); i++) {
			names.add(cities.get(i).getName());
		}
		return names;
	}
	
}
