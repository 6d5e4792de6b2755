package com.evnovio.fpatient.model;

/**
 * set.member.send 的结果：state 为新消息的 msgid。
 */
public class SendResult extends RespRet {
	private static final long serialVersionUID = 1L;
}
