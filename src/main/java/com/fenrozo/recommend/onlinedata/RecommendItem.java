/*
 * Holds one recommended app as parsed by UmDataParser.parserUmString, plus the decoded Bitmap that
 * RecommendPicDecodeAsyn attaches later. The string fields start as empty strings and the bitmap
 * as null; the setters store whatever they are given.
 */
package com.fenrozo.recommend.onlinedata;

import android.graphics.Bitmap;

/**
 * 推荐项数据
 */
public class RecommendItem {

    /** 推荐图片bitmap 数据 */
    Bitmap appRecommendBitmap;
    /** 推荐应用名称 */
    String appName = "";
    /** 推荐应用包名 */
    String appPackageName = "";
    /** 推荐应用详情 */
    String appDetail = "";
    /** 推荐应用下载地址 */
    String appDownloadUrl = "";
    /** 推荐图片的地址 */
    String appRecommendImageUrl = "";

    public RecommendItem() {

    }

    /**
     * Null until RecommendPicDecodeAsyn finds or downloads the cached image for this item.
     */
    public Bitmap getAppRecommendBitmap() {
        return appRecommendBitmap;
    }

    public void setAppRecommendBitmap(Bitmap appRecommendBitmap) {
        this.appRecommendBitmap = appRecommendBitmap;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppDetail() {
        return appDetail;
    }

    public void setAppDetail(String appDetail) {
        this.appDetail = appDetail;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public void setAppDownloadUrl(String appDownloadUrl) {
        this.appDownloadUrl = appDownloadUrl;
    }

    /**
     * Its hashCode, behind the "." prefix, names the cache file, e.g. a hash of 42 gives ".42".
     */
    public String getAppRecommendImageUrl() {
        return appRecommendImageUrl;
    }

    public void setAppRecommendImageUrl(String appRecommendImageUrl) {
        this.appRecommendImageUrl = appRecommendImageUrl;
    }

}
