/*
 * Forwards info and error messages, with their tag, straight to Android's Log.
 */
package com.obvara.common;

import android.util.Log;

public class LogWrapper {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
