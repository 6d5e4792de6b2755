/*
 * Receives WeChat callbacks through the Umeng WeChat callback activity, logging creation and each
 * response's fields under the Moon tag.
 */
package com.evnovio.fpatient.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Moon", "-------- on crete ------");
        // The base class does its own creation handling after the log entry.
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResp(BaseResp baseResp) {
        // Writes the response's error code, error text, open id and transaction as four debug
        // lines.
        Log.d("Moon", "share1: " + baseResp.errCode);
        Log.d("Moon", "share2: " + baseResp.errStr);
        Log.d("Moon", "share3: " + baseResp.openId);
        Log.d("Moon", "share4: " + baseResp.transaction);

    }
}
