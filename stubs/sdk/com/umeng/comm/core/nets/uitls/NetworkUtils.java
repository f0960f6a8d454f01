/*
 * Stand-in for the Umeng community SDK (not served by any registry): the check a feed answer goes
 * through before it is shown (the package name is spelled as the app imports it).
 */
package com.umeng.comm.core.nets.uitls;

import com.umeng.comm.core.nets.responses.FeedsResponse;

public class NetworkUtils {

    /** Whether the answer leaves nothing to show: no answer, an error, or no feeds. */
    public static boolean handleResponseAll(FeedsResponse response) {
        return response == null || response.errCode != 0 || response.result.isEmpty();
    }
}
