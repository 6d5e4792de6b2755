/*
 * Holds one quick-reply text with its int id and string doctorid, read from a response's data
 * array through Resp.getDataList(FastReply.class).
 */
package com.evnovio.fpatient.model;

public class FastReply extends RespRet {

	private static final long serialVersionUID = 7867284043814750794L;

	public int id;
	public String doctorid;
	public String content;
}
