/*
 * Stand-in for ShareSDK's QQ/QZone platform (not served by any registry): the QQ sign-in that
 * activity/LoginActivity offers. The sign-in service is not rebuilt; see Platform.
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public QZone(Context context) {
        super("QZone");
    }
}
