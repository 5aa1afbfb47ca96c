/*
 * Caches the image of each recommended app on a background thread, ahead of display. It parses the
 * string with UmDataParser.parserUmString and saves each image through ImageManager under "." plus
 * the URL's hashCode, which is the name RecommendPicDecodeAsyn looks up later; results are only
 * logged.
 */
package com.fenrozo.recommend.onlinedata;

import android.os.AsyncTask;

import com.fenrozo.recommend.util.ImageManager;
import com.fenrozo.recommend.util.Log;

import java.util.List;

public class RecommendPicLoaderAsyn extends AsyncTask<Void, Void, Void> {
    private static final String TAG = RecommendPicLoaderAsyn.class.getSimpleName();

    /**
     * UM 推荐数据字符串
     */
    String mUmString = "";

    public RecommendPicLoaderAsyn(String umString) {
        mUmString = umString;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only items parsed before the first malformed one come back, and bad JSON gives an empty
        // list, which ends the task here.
        List<RecommendItem> recommendItems = UmDataParser.parserUmString(mUmString);
        if (recommendItems == null || recommendItems.size() == 0) {
            return null;
        }

        // 下载所有推荐项的图片
        for (int index = 0; index < recommendItems.size(); index++) {
            // A failed download is logged and the loop moves on to the next item.
            boolean downloadStatus = downloadRecommendPic(recommendItems.get(index).getAppRecommendImageUrl());
            Log.d(TAG, " [doInBackground] to get app: " + recommendItems.get(index).getAppName()
                    + (downloadStatus ? "Successfully" : "Failed"));

        }

        return null;
    }

    /**
     * 根据所给的资源定位器将得到的图片保存在固定的sd卡目录下
     *
     * @param recommendPicUrl 图片地址
     * @return 是否保存成功
     */
    private boolean downloadRecommendPic(String recommendPicUrl) {
        return ImageManager.getInstance().saveBitmap(recommendPicUrl, ImageManager.CACHE_PIC_PREFIX + recommendPicUrl.hashCode());
    }

}
