/*
 * Stand-in for the Umeng community SDK (not served by any registry): sign-in state and a unit
 * conversion, as the app's community screens and settings use them.
 */
package com.umeng.comm.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;

public class CommonUtils {

    /** Whether CommConfig holds a signed-in user. */
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(CommConfig.getConfig().loginedUser.id);
    }

    /** Forgets the signed-in user. */
    public static void logout() {
        CommConfig.getConfig().loginedUser = new CommUser();
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
