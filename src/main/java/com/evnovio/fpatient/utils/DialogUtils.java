/*
 * Opens ShowMsgActivity with the flag and message in Bundle extras under the keys "showOrNot" and
 * "msg_content", which that screen must read with the same names.
 */
package com.evnovio.fpatient.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evnovio.fpatient.ui.common.ShowMsgActivity;

public class DialogUtils {
    /**
     * 跳转到ShowMsg页面
     *
     * @param context
     * @param showOrNot
     *  传给ShowMsg页面的显示标志
     * @param msg_content
     *  消息内容
     */
    public static void showMsg(Context context, boolean showOrNot, String msg_content) {
        Intent intent = new Intent(context, ShowMsgActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showOrNot", showOrNot);
        bundle.putString("msg_content", msg_content);
        intent.putExtras(bundle);
        // Without FLAG_ACTIVITY_NEW_TASK, the context should be an Activity; Android rejects this
        // start from other contexts.
        context.startActivity(intent);
    }
}
