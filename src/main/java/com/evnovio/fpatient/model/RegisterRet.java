package com.evnovio.fpatient.model;

public class RegisterRet extends RespRet {
	private static final long serialVersionUID = 1L;
}
