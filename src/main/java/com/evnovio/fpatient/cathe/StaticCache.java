package com.evnovio.fpatient.cathe;

import com.evnovio.fpatient.model.vo.SearchListItem;

import java.util.Vector;

/**
 * 静态变量，用于存储App中的全局变量
 * 
 */
public final class StaticCache {
	
	/** App搜索数据列表 */
	public static Vector<SearchListItem> searchList = new Vector<SearchListItem>();
	
}
