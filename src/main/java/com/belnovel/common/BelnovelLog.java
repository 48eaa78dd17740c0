/*
 * Static helpers that send every message to android.util.Log under one tag. Only i and w pass
 * through format, which runs String.format with the US locale when arguments are given; d and e
 * log the message as it is.
 */
package com.belnovel.common;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's one logger. Every message goes to {@link Log} under the same tag.
 */
public final class BelnovelLog {

    private static final String TAG = "Belnovel";

    private BelnovelLog() {
    }

    /**
     * Never formats, so a '%' in the message is kept, and a null message is logged as the text
     * "null".
     */
    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        // The throwable must not be null, since getMessage is called on it; its stack trace goes
        // to Log as the third argument.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Formats only when arguments are given, so a message holding a '%' is logged as it is. A null
     * message (such as an exception's missing message) is logged as "null", since Log rejects null.
     */
    private static String format(String format, Object... args) {
        if (format == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(Locale.US, format, args);
    }
}
