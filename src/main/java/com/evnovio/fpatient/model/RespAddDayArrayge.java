/*
 * Adds nothing to RespRet, so it parses to state and msg only.
 */
package com.evnovio.fpatient.model;

public class RespAddDayArrayge extends RespRet {
	private static final long serialVersionUID = 1L;
}
