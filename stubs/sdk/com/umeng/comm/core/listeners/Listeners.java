/*
 * Stand-in for the Umeng community SDK (not served by any registry): the callback types the
 * community fragments and presenters use.
 */
package com.umeng.comm.core.listeners;

import android.view.View;

import com.umeng.comm.core.utils.CommonUtils;

public class Listeners {

    /** A result code from a screen or a load (for a load: how many feeds were added). */
    public interface OnResultListener {
        void onResult(int status);
    }

    /** Start and answer of a data request. */
    public interface FetchListener<T> {
        void onStart();

        void onComplete(T response);
    }

    /** A FetchListener that does nothing at the start. */
    public static abstract class SimpleFetchListener<T> implements FetchListener<T> {
        @Override
        public void onStart() {
        }
    }

    /**
     * A click that needs a signed-in community user: doAfterLogin runs only for one. The
     * community sign-in screen is not rebuilt, so for no one signed in the click does nothing.
     */
    public static abstract class LoginOnViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (CommonUtils.isLogin(v.getContext())) {
                doAfterLogin(v);
            }
        }

        protected abstract void doAfterLogin(View v);
    }
}
