/*
 * Stand-in for the WeChat SDK's share call (IWXAPI.sendReq in com.tencent.mm.sdk.openapi), which
 * no registry serves. It does not reach WeChat: it keeps the last request (a Bundle with "title",
 * "description" and "picture") in lastReq, where a test can read what was shared.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXAPI {
	public static Bundle lastReq;

	public static void sendReq(Bundle req) {
		lastReq = req;
	}
}
