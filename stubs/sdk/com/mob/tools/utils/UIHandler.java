/*
 * Stand-in for Mob's UIHandler (not served by any registry): hands a message to a callback on the
 * main thread, as activity/LoginActivity uses it from the sign-in listener.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

    /** Posts msg to the main looper, where callback.handleMessage receives it. */
    public static boolean sendMessage(Message msg, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendMessage(msg);
    }

    /** Posts an empty message with the given what to the main looper, for callback. */
    public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }
}
