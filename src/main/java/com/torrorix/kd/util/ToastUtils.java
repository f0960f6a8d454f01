/*
 * Shows long toasts through one shared Toast, reusing it so each new text replaces the last.
 */
package com.torrorix.kd.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 自定义Toast工具类
 */
public class ToastUtils {

    public static Toast toast = null;

    public static void show(Context context, String text) {
        if (toast == null) {
            // The application context keeps the static toast from holding the caller's context.
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 300);
        } else {
            toast.setText(text);
        }

        toast.show();
    }
}
