/*
 * Thin wrappers over Android's Log at debug, info and error level. String.valueOf turns a null
 * message into the text null.
 */
package org.galnedor.galnedor.std.util;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
