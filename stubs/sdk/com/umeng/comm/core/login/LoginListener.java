/*
 * Stand-in for the Umeng community SDK (not served by any registry): the outcome of a sign-in or
 * sign-out, as fragment/MoreFragment reads it (stCode 200 = done).
 */
package com.umeng.comm.core.login;

import com.umeng.comm.core.beans.CommUser;

public interface LoginListener {

    void onStart();

    void onComplete(int stCode, CommUser userInfo);
}
