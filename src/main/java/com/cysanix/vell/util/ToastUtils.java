/*
 * Shows short toasts through the Context from GlobalPreferences and shows nothing when that
 * Context is null. The int overload shows a message only when getMessage returns a non-null string
 * for the code.
 */
package com.cysanix.vell.util;

import android.content.Context;
import android.widget.Toast;

import com.cysanix.vell.global.GlobalPreferences;

/**
 * 
 * Toast UI를 담당하는 유틸
 */
public class ToastUtils {
    private static final String TAG = "ToastUtils";

    public static void showToast(String msg) {
        Context context = GlobalPreferences.getContext();
        if(context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int errorCode) {
        String msg = ToastUtils.getMessage(errorCode);
        if (msg != null) {
            showToast(msg);
        }
    }

    /**
     * Logs the code through Ln.d and returns null.
     */
    public static String getMessage(int errorCode) {
        Ln.d("ToastUtils getMessage is called, : " + errorCode);
        return null;
    }
}
