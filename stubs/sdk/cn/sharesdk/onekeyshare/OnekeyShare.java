/*
 * Stand-in for ShareSDK's OnekeyShare module (not served by any registry): the one-call share used
 * by activity/ShareAppActivity and activity/RemoteControlDetailActivity. The platform grid is not
 * rebuilt: show() completes the share at once, building the ShareParams from what was set and
 * handing them to the caller's customize callback.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private ShareContentCustomizeCallback customizeCallback;
    private static HashMap<String, Object> lastShare;

    /** Signs in through web pages rather than the services' own apps; there is no sign-in here. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /** Shares what was set; no platform is picked, so it goes under the share board's own name. */
    public void show(Context context) {
        lastShare = new HashMap<String, Object>(params);
        Platform.ShareParams shareParams = new Platform.ShareParams(params);
        // ShareSDK runs the customizer for each platform the user picks; here it runs once,
        // synchronously, for a platform named OnekeyShare.
        Platform platform = new Platform("OnekeyShare") {
        };
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, shareParams);
        }
    }

    /** What the last share sent, keyed by field name (read back by tests). */
    public static HashMap<String, Object> getLastShare() {
        return lastShare;
    }
}
