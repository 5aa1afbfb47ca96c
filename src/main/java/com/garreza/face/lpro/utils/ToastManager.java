package com.garreza.face.lpro.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 创建提示用的Toast
 */
public class ToastManager
{
    /**
     * Builds the toast without showing it; the caller calls show().
     */
    public static Toast createToast(Context context, String text, int duration)
    {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        return Toast.makeText(context, text, duration);
    }
}
