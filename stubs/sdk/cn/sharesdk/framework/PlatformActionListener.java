/*
 * Stand-in for ShareSDK (not served by any registry): the outcome of a platform action, as
 * activity/LoginActivity receives it. action 8 = fetch the user's profile (showUser).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
