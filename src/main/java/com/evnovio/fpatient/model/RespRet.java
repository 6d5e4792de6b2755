/*
 * Base result type that several replies extend, read through getters only.
 */
package com.evnovio.fpatient.model;

import java.io.Serializable;

/**
 * 操作结果：state为1表示成功，-1表示失败，msg为提示信息。
 */
public class RespRet implements Serializable {
	private static final long serialVersionUID = 1L;

	private int state;
	private String msg;

	public int getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		// For example, state 1 with no msg prints as state=1, msg=null.
		return "state=" + state + ", msg=" + msg;
	}
}
