/*
 * Stand-in for ShareSDK (not served by any registry): start and stop of the share/sign-in SDK.
 * The stand-in's platforms need no set-up, so both calls do nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
