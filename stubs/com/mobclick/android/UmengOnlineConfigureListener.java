/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android), which no registry serves:
 * the callback that MobclickAgent.updateOnlineConfig calls once online parameters arrive.
 */
package com.mobclick.android;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
