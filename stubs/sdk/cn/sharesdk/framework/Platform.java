/*
 * Stand-in for ShareSDK (not served by any registry): one sign-in/share service, as
 * activity/LoginActivity and the share customizers use it. The sign-in services are not rebuilt:
 * a platform never holds an account, and showUser reports that none is available.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    /** The action code of showUser, as the listeners read it. */
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Whether a signed-in account is held; never, here. */
    public boolean isValid() {
        return false;
    }

    /** Forgets the signed-in account; there is none to forget. */
    public void removeAccount() {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Whether sign-in may go through the service's own app; there is no sign-in here. */
    public void SSOSetting(boolean disabled) {
    }

    /** Fetches a user's profile (null = the signed-in one): reports that no account is available. */
    public void showUser(String account) {
        // ShareSDK signs in and reports the profile via onComplete; this stub only ever calls
        // onError, and nothing without a listener.
        if (listener != null) {
            listener.onError(this, ACTION_USER_INFOR, new Exception(
                    "The " + name + " sign-in service is a stand-in: no account is available"));
        }
    }

    public PlatformDb getDb() {
        return db;
    }

    /** What one share sends, keyed by field name. */
    public static class ShareParams {

        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<String, Object>(params);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }
    }
}
