package com.evnovio.fpatient.model;

/**
 * 发往 socket 服务器的信号：sn 为设备号，type "10" 为心跳，"1" 为请求未读消息。
 */
public class SocketSignal {
	private String sn;
	private String type;

	public SocketSignal(String sn, String type) {
		this.sn = sn;
		this.type = type;
	}
}
