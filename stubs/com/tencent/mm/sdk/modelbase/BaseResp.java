/*
 * Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase), which no registry
 * serves: the answer WeChat gives a share or sign-in. It travels to the callback activity as a
 * Serializable extra of the Intent that starts it (see WXCallbackActivity).
 */
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public class BaseResp implements Serializable {
	private static final long serialVersionUID = 1L;

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;
}
