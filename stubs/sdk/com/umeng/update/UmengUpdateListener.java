/*
 * Stand-in for the Umeng update SDK (not served by any registry): the answer to an update check,
 * as fragment/MoreFragment reads it.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    /**
     * @param updateType 0 = a new version exists, 1 = none, 2 = no Wi-Fi, 3 = timed out
     * @param updateInfo the new version when there is one
     */
    void onUpdateReturned(int updateType, UpdateResponse updateInfo);
}
