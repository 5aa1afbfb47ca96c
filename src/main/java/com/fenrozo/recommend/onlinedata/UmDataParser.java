/*
 * Reads the recommendation JSON used by the loader and decoder classes. isUmStringLegal only
 * checks that the top level is a non-empty JSON array and never looks inside the elements.
 * parserUmString builds a RecommendItem from five string keys of each element and stops at the
 * first error. A legal string can therefore still yield fewer items than the array holds, or none.
 */
package com.fenrozo.recommend.onlinedata;

import android.text.TextUtils;

import com.fenrozo.recommend.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmDataParser {

    private static final String TAG = UmDataParser.class.getSimpleName();

    private static final String ITEM_APP_NAME = "appName";

    private static final String ITEM_APP_PACKAGENAME = "appPackageName";

    private static final String ITEM_APP_DETAILS = "appDetail";

    private static final String ITEM_APP_DOWNLOAD_URL = "appDownloadUrl";

    /**
     * The key is spelled appCommendImageUrl, unlike the RecommendItem field it fills.
     */
    private static final String ITEM_APP_COMMEND_IMAGE_URL = "appCommendImageUrl";

    /**
     * 验证umstring是否合法：<br>
     * 只有非空、能解析为JSON数组且数组不为空时才视为合法。
     *
     * @param umstring UM 推荐数据字符串
     * @return 是否合法
     */
    public static boolean isUmStringLegal(String umstring) {
        boolean result = false;

        // The trimmed check turns whitespace-only input into false before any parsing.
        if (!TextUtils.isEmpty(umstring) && !TextUtils.isEmpty(umstring.trim())) {

            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = new JSONArray(umstring);

            } catch (JSONException e) {
                Log.d(TAG, " [isUmStringLegal] parser the umstring exception, so we treat this string as illegal string.");
                return result;
            }

            // Any parseable array counts, e.g. "[1]" is legal though it holds no object, while
            // "[]" falls to the length check below.
            result = true;
            if (jsonArray.length() == 0) {
                // 数组为空时视为不合法
                Log.d(TAG, " [isUmStringLegal] parser the umstring successfully, but the jsonarrary length is 0, so we treat this string as legal string.");
                result = false;

            }
        }

        return result;
    }

    /**
     * 解析推荐项数据，遇到解析错误时返回已解析的部分
     *
     * @param recommendString UM 推荐数据字符串
     * @return 推荐项列表
     */
    public static List<RecommendItem> parserUmString(String recommendString) {
        // The result is never null; unparseable input gives an empty list.
        List<RecommendItem> recommendItems = new ArrayList<RecommendItem>();

        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(recommendString);

        } catch (JSONException e) {
            return recommendItems;
        }

        JSONObject appJSONObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // A non-object element ends parsing, e.g. [{...}, 5, {...}] yields only the first
                // item.
                appJSONObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                return recommendItems;
            }

            RecommendItem recommendItem = new RecommendItem();
            try {
                // getString throws when a key is missing, and the item is added only after all
                // five setters, so a half-filled item never enters the list.
                recommendItem.setAppName(appJSONObject.getString(ITEM_APP_NAME));
                recommendItem.setAppPackageName(appJSONObject.getString(ITEM_APP_PACKAGENAME));
                recommendItem.setAppDetail(appJSONObject.getString(ITEM_APP_DETAILS));
                recommendItem.setAppRecommendImageUrl(appJSONObject.getString(ITEM_APP_COMMEND_IMAGE_URL));
                recommendItem.setAppDownloadUrl(appJSONObject.getString(ITEM_APP_DOWNLOAD_URL));

                recommendItems.add(recommendItem);

            } catch (JSONException e) {
                return recommendItems;
            }

        }

        return recommendItems;
    }
}
