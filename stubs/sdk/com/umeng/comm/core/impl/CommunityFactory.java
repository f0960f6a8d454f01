/*
 * Stand-in for the Umeng community SDK (not served by any registry): hands out the one community
 * of this process.
 */
package com.umeng.comm.core.impl;

import android.content.Context;

public class CommunityFactory {

    private static final CommunitySDK communitySDK = new CommunitySDK();

    public static CommunitySDK getCommSDK(Context context) {
        return communitySDK;
    }
}
