/*
 * Stand-in for the Umeng community SDK (not served by any registry): the loader behind a
 * community fragment.
 */
package com.umeng.comm.ui.imagepicker.presenter;

import android.content.Context;

import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.impl.CommunitySDK;

public abstract class BaseFragmentPresenter {

    protected CommunitySDK mCommunitySDK;

    /** Called by the fragment once it has a context, before any load. */
    public void attach(Context context) {
        mCommunitySDK = CommunityFactory.getCommSDK(context);
    }

    /** Loads the first page afresh. */
    public abstract void loadDataFromServer();

    /** Loads what was saved locally. There is no local database here, so there is nothing to load. */
    public void loadDataFromDB() {
    }

    /** Loads the next page. */
    public abstract void loadMoreData();
}
