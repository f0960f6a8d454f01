/*
 * Stand-in for ShareSDK's WeChat platform (not served by any registry): the WeChat sign-in that
 * activity/LoginActivity offers. The sign-in service is not rebuilt; see Platform.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public Wechat(Context context) {
        super("Wechat");
    }
}
