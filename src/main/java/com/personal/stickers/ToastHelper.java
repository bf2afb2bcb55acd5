/*
 * Builds and shows a toast in one call, from either a string resource id or text.
 */
package com.personal.stickers;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示提示信息
 */
public class ToastHelper {
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
