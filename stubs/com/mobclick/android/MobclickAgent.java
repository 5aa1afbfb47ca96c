/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android), which no registry serves.
 * Crash reports, the update check and session analytics do nothing here. The online parameters
 * are a small working replacement: a JSON object of parameters fetched over HTTP from the address
 * in the JVM system property "umeng.online.config.url" (unset: no fetch) and kept in the app's
 * SharedPreferences.
 */
package com.mobclick.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public class MobclickAgent {
    public static final String CONFIG_URL_PROPERTY = "umeng.online.config.url";
    private static final String PREFERENCES_NAME = "mobclick_online_config";

    private static UmengOnlineConfigureListener sListener;

    public static void onError(Context context) {
    }

    public static void update(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
        sListener = listener;
    }

    /** The kept value of the parameter, "" when there is none. */
    public static String getConfigParams(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    /** Fetches the parameters off the main thread, keeps them, then tells the listener. */
    public static void updateOnlineConfig(Context context) {
        final String url = System.getProperty(CONFIG_URL_PROPERTY);
        if (url == null || url.length() == 0) {
            return;
        }
        final SharedPreferences preferences = preferences(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject data = new JSONObject(fetch(url));
                    SharedPreferences.Editor editor = preferences.edit();
                    for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                        String key = keys.next();
                        editor.putString(key, data.optString(key));
                    }
                    editor.commit();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (sListener != null) {
                                sListener.onDataReceived(data);
                            }
                        }
                    });
                } catch (Exception e) {
                    android.util.Log.w("MobclickAgent", "online config fetch failed: " + e);
                }
            }
        }).start();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String fetch(String url) throws Exception {
        InputStream is = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len = is.read(buf); len != -1; len = is.read(buf)) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
