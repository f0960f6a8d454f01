/*
 * Stand-in for the Umeng community SDK (not served by any registry): the search screen. A search
 * field over a list of the in-memory community's feeds whose text contains what was typed.
 */
package com.umeng.comm.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.adapters.FeedAdapter;

public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResFinder.initContext(this);
        final FeedAdapter adapter = new FeedAdapter(this);
        EditText keywordEdit = new EditText(this);
        keywordEdit.setSingleLine();
        keywordEdit.setHint(ResFinder.getString("umeng_comm_search_hint"));
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getDataSource().clear();
                if (s.length() > 0) {
                    adapter.getDataSource().addAll(CommunityFactory.getCommSDK(SearchActivity.this).searchFeeds(s.toString()));
                }
                adapter.notifyDataSetChanged();
            }
        });
        ListView resultList = new ListView(this);
        resultList.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(keywordEdit, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(resultList, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout);
    }
}
