/*
 * Stand-in for the Umeng update SDK (not served by any registry): the update check that
 * fragment/MoreFragment starts. There is no update service behind it, so every check answers,
 * through the caller's listener, that no new version exists.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Answers update type 1: no new version. */
    private static final int NO_UPDATE = 1;

    private static UmengUpdateListener updateListener;

    /** Whether a new version may be fetched as a patch; there is never a new version here. */
    public static void setDeltaUpdate(boolean delta) {
    }

    /** Whether a found update pops up its own dialog; none is ever found here. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    /** Checks for a new version now: reports to the listener that there is none. */
    public static void forceUpdate(Context context) {
        // Here the listener is called at once, on the caller's thread, before forceUpdate returns;
        // the Umeng agent answers later, after its network check.
        if (updateListener != null) {
            updateListener.onUpdateReturned(NO_UPDATE, null);
        }
    }

    /** Offers the found update to the user; with no update ever found, nothing is shown. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
