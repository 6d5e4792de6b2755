/*
 * Adds no fields, so it carries exactly GroupListRet's fields and serial form.
 */
package com.evnovio.fpatient.model;

/**
 * 单个群组的信息（get.chat.groupinfo），字段同 GroupListRet。
 */
public class GroupInfoRet extends GroupListRet {
	private static final long serialVersionUID = 1L;
}
