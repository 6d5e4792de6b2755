/*
 * Adds only a getter for the name field inherited from VersionRet.
 */
package com.evnovio.fpatient.model;

/**
 * get.mobile.version 的结果，字段同 VersionRet。
 */
public class UpgradeVersion extends VersionRet {

	public String getName() {
		return name;
	}
}
