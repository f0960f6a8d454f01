/*
 * Stand-in for ShareSDK's OnekeyShare module (not served by any registry): lets the caller adjust
 * what is shared to one platform, as activity/ShareAppActivity does.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
