/*
 * Stand-in for the Umeng community SDK (not served by any registry): finds the app's resources by
 * name (Resources.getIdentifier in the app's package), so the community code needs no R class.
 */
package com.umeng.comm.core.utils;

import android.content.Context;

public class ResFinder {

    private static Context appContext;

    /** Must run before the other calls; the community screens call it when they are created. */
    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getLayout(String name) {
        return getResId(name, "layout");
    }

    public static int getId(String name) {
        return getResId(name, "id");
    }

    public static String getString(String name) {
        return appContext.getString(getResId(name, "string"));
    }

    private static int getResId(String name, String type) {
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }
}
