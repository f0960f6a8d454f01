/*
 * Stand-in for the Umeng community SDK (not served by any registry): the community settings
 * screen that activity/GeneralSettingsActivity opens (extra "type_class": the opener's class
 * name). The community has no settings here, so the screen shows only its title.
 */
package com.umeng.comm.ui.imagepicker.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.comm.core.utils.ResFinder;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResFinder.initContext(this);
        TextView title = new TextView(this);
        title.setText(ResFinder.getString("umeng_comm_setting"));
        setContentView(title);
    }
}
