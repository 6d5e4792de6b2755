/*
 * Shows short toasts through the application context, so callers need no activity; one overload
 * takes text and the other a string resource id.
 */
package com.evnovio.fpatient.utils;

import android.widget.Toast;

import com.evnovio.fpatient.application.FPatientApplication;

/**
 * Toast信息显示。
 */
public class ToastUtils {
    public static void showToast(CharSequence content) {
        Toast.makeText(FPatientApplication.getInstance(), content, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        Toast.makeText(FPatientApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
