/*
 * Stand-in for ShareSDK (not served by any registry): the signed-in account a platform keeps.
 * The stand-in's platforms never sign anyone in, so it stays empty and every getter gives null.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

    private final HashMap<String, String> account = new HashMap<String, String>();

    public String getUserId() {
        return account.get("userID");
    }

    public String getUserName() {
        return account.get("nickname");
    }

    public String getUserIcon() {
        return account.get("icon");
    }

    public String getUserGender() {
        return account.get("gender");
    }
}
