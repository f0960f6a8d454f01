/*
 * Stand-in for the Umeng analytics SDK (not served by any registry): the page and session
 * statistics calls the app makes. Nothing is sent or recorded.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** An activity came to the front. */
    public static void onResume(Context context) {
    }

    /** An activity left the front. */
    public static void onPause(Context context) {
    }

    /** A fragment page named pageName became visible. */
    public static void onPageStart(String pageName) {
    }

    /** The fragment page named pageName was left. */
    public static void onPageEnd(String pageName) {
    }

    /** Whether activities are timed on their own (the app switches it off to time pages instead). */
    public static void openActivityDurationTrack(boolean track) {
    }
}
