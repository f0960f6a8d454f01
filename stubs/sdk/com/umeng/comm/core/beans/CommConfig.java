/*
 * Stand-in for the Umeng community SDK (not served by any registry): the community state of this
 * process: who is signed in and the unread message counts.
 */
package com.umeng.comm.core.beans;

import java.util.HashMap;
import java.util.Map;

public class CommConfig {

    private static final CommConfig config = new CommConfig();

    /** The signed-in user; a user without id when no one is signed in. */
    public CommUser loginedUser = new CommUser();
    /** Unread message counts by kind of message. */
    public Map<String, Integer> mMessageCount = new HashMap<String, Integer>();

    public static CommConfig getConfig() {
        return config;
    }
}
