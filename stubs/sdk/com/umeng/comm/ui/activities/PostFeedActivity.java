/*
 * Stand-in for the Umeng community SDK (not served by any registry): the new-post screen. A text
 * field and a post button; posting puts the text into the in-memory community as a feed of the
 * signed-in user and closes the screen.
 */
package com.umeng.comm.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.utils.ResFinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PostFeedActivity extends Activity {

    private EditText textEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResFinder.initContext(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        textEdit = new EditText(this);
        textEdit.setHint(ResFinder.getString("umeng_comm_post_feed_edittext_tips"));
        layout.addView(textEdit, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button postButton = new Button(this);
        postButton.setText(ResFinder.getString("umeng_comm_post"));
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postFeed();
            }
        });
        layout.addView(postButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
    }

    private void postFeed() {
        String text = textEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        FeedItem feed = new FeedItem();
        feed.id = UUID.randomUUID().toString();
        feed.text = text;
        feed.creator = CommConfig.getConfig().loginedUser;
        feed.publishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        CommunityFactory.getCommSDK(this).postFeed(feed);
        finish();
    }
}
