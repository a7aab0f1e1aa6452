/*
 * Writes app log messages to Android's Log under one fixed tag, putting the caller's tag in front
 * of each message. Debug calls and two-argument error calls can also show a Toast, and those error
 * calls can append the text to a log through CommonUtils. The display and record switches are
 * static, so the instance setters change behaviour for every caller of the static methods.
 */
package com.melmefen.www.utils;

import android.util.Log;
import android.widget.Toast;

/**
 * 
 * @Description: TODO(日志管理)
 * 
 */
public class LogUtils {

    /**
     * Compile-time master switch read by every logging method; if it is false, each method returns
     * before writing anything.
     */
    private static final boolean LOGGER = true;
    /**
     * TAG
     */
    private static final String TAG = "LogUtils";
    /**
     * 是否显示日志log(LOGGER为true是才有意义)
     */
    private static boolean SHOW_LOG = false;
    /**
     * 是否记录error log(LOGGER为true是才有意义)
     */
    private static boolean RECORD_LOG = true;

    /**
     * @return
     * @Description: TODO(获取是否显示日志log状态)
     */
    public boolean getShowLogState() {
        return SHOW_LOG;
    }

    /**
     * @return
     * @Description: TODO(获取是否记录error log状态)
     */
    public boolean getRecordLogState() {
        return RECORD_LOG;
    }

    /**
     * @param showLogState
     * @Description: TODO(设置是否显示日志Log状态)
     */
    public void setShowLogState(boolean showLogState) {
        SHOW_LOG = showLogState;
    }

    /**
     * @param recordLogState
     * @Description: TODO(设置是否记录error log状态)
     */
    public void setRecordLogState(boolean recordLogState) {
        RECORD_LOG = recordLogState;
    }

    public static void v(String tag, String msg) {
        if (!LOGGER) {
            return;
        }
        // Example: v("Net", "ok") writes "Net-->ok" at verbose level under the tag LogUtils, so
        // the caller's tag is found only in the message text.
        Log.v(TAG, tag + "-->" + msg);
    }

    public static void d(String tag, String msg) {
        if (!LOGGER) {
            return;
        }
        Log.d(TAG, tag + "-->" + msg);
        if (SHOW_LOG) {
            // The Toast shows only msg, without the tag, and uses CommonUtils.context as its
            // context.
            Toast.makeText(CommonUtils.context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void i(String tag, String msg) {
        if (!LOGGER) {
            return;
        }
        Log.i(TAG, tag + "-->" + msg);
    }

    public static void c(String tag, String msg) {
        if (!LOGGER) {
            return;
        }
        // Logs at info level exactly as i does.
        Log.i(TAG, tag + "-->" + msg);
    }

    public static void e(String tag, String msg) {
        if (!LOGGER) {
            return;
        }
        Log.e(TAG, tag + "-->" + msg);
        if (SHOW_LOG) {
            Toast.makeText(CommonUtils.context, msg, Toast.LENGTH_SHORT).show();
        }
        if (RECORD_LOG) {
            // The recorded line carries a prefix, e.g. e("Net", "timeout") appends
            // "ERROR:Net-->timeout".
            CommonUtils.appendLog("ERROR:" + tag + "-->" + msg);
        }
    }

    public static void e(String tag, String msg, Throwable tb) {
        if (!LOGGER) {
            return;
        }
        // Hands the throwable to Log.e for a stack trace, but unlike the two-argument form it
        // neither toasts nor records.
        Log.e(TAG, tag + "-->" + msg, tb);
    }

}
