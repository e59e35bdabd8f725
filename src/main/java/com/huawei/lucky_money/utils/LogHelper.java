package com.huawei.lucky_money.utils;

import android.util.Log;

/** Writes the service's log lines to android.util.Log at the level each method names. */
public final class LogHelper {
    private LogHelper() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
