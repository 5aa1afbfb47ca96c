/*
 * Attaches a decoded image to each recommended item in the background and hands the surviving list
 * to a listener. For each item it tries the cached file and downloads it through ImageManager when
 * no file exists. It removes the item when the download, or the decode of the saved file, fails.
 * The list passed to the constructor is changed in place and is the same object delivered to
 * onDecodeFinish.
 */
package com.fenrozo.recommend.picmanager;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenrozo.recommend.onlinedata.RecommendItem;
import com.fenrozo.recommend.util.ImageManager;

import java.util.List;

/**
 * 解码各项推荐信息的图片资源，必要时从服务器下载，无法取得图片的推荐项会被移除
 */
public class RecommendPicDecodeAsyn extends AsyncTask<Void, Void, List<RecommendItem>> {
    private OnRecommendPicDecodeListener mRecommendPicDecodeListener;
    private List<RecommendItem> mRecommendItems;

    public RecommendPicDecodeAsyn(List<RecommendItem> recommendItems,
            OnRecommendPicDecodeListener recommendPicDecodeListener) {
        mRecommendPicDecodeListener = recommendPicDecodeListener;
        mRecommendItems = recommendItems;
    }

    @Override
    protected List<RecommendItem> doInBackground(Void... params) {

        for (int index = 0; index < mRecommendItems.size(); index++) {
            RecommendItem tempRecommendItem = mRecommendItems.get(index);

            // The name carries no "." because getRecommendCacheBitmap adds it; a file that exists
            // but won't decode is deleted there, so the next check finds it missing and downloads
            // it again.
            Bitmap bitmapCache = ImageManager.getInstance().getRecommendCacheBitmap(tempRecommendItem.getAppRecommendImageUrl().hashCode() + "");
            if (null != bitmapCache) {// 图片不为空，说明已有缓存的图片，直接加载即可
                mRecommendItems.get(index).setAppRecommendBitmap(bitmapCache);

                // 防止图片没保存好，我们保存之前，需要判断图片是否已经存在
            } else if (!ImageManager.getInstance().isRecommendFileExist(ImageManager.CACHE_PIC_PREFIX + tempRecommendItem.getAppRecommendImageUrl().hashCode())) {
                boolean isDownSuccessfully = ImageManager.getInstance().saveBitmap(tempRecommendItem.getAppRecommendImageUrl(), ImageManager.CACHE_PIC_PREFIX
                        + tempRecommendItem.getAppRecommendImageUrl().hashCode());
                if (!isDownSuccessfully) {
                    // Removing shifts later items left, so index-- revisits this slot; e.g.
                    // dropping index 2 of 5 leaves the former index 3 at 2.
                    mRecommendItems.remove(tempRecommendItem);
                    index--;

                } else {
                    Bitmap recheckBitmapCache = ImageManager.getInstance().getRecommendCacheBitmap(tempRecommendItem.getAppRecommendImageUrl().hashCode() + "");
                    if (null == recheckBitmapCache) {
                        mRecommendItems.remove(tempRecommendItem);
                        index--;

                    } else {
                        mRecommendItems.get(index).setAppRecommendBitmap(recheckBitmapCache);

                    }
                }

            }

        }

        return mRecommendItems;

    }

    /**
     * onPostExecute runs on the UI thread; with no listener the result is dropped.
     */
    @Override
    protected void onPostExecute(List<RecommendItem> result) {
        super.onPostExecute(result);

        if (mRecommendPicDecodeListener != null) {
            mRecommendPicDecodeListener.onDecodeFinish(result);
        }
    }

    public interface OnRecommendPicDecodeListener {
        public void onDecodeFinish(List<RecommendItem> recommendItems);
    }

}
