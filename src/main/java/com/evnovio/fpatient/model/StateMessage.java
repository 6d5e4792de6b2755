/*
 * Adds nothing to RespRet; it is a separate type with the same two fields.
 */
package com.evnovio.fpatient.model;

/**
 * 请求状态：与RespRet相同的state、msg。
 */
public class StateMessage extends RespRet {
	private static final long serialVersionUID = 1L;
}
