/*
 * Writes a message to logcat at debug level under the tag "Debug".
 */
package org.cocos2dx.cpp.utils;

public class Debug {
    public static final String TAG = "Debug";

    public static void Log(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
