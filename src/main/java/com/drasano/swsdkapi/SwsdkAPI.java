/*
 * Writes the SDK's debug and error messages to the Android log, all under the single tag SwsdkAPI.
 */
package com.drasano.swsdkapi;

import android.util.Log;

/**
 * The SDK's log lines.
 */
public class SwsdkAPI {
    public static final String TAG = "SwsdkAPI";

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    public static void errorLog(String message) {
        Log.e(TAG, message);
    }
}
