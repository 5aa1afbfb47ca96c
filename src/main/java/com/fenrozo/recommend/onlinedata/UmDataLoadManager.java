/*
 * Pulls the recommendation string from Umeng online parameters under the key recommendInfo and
 * decides what to keep. loadRecommendData is the entry point: it reads the value and checks it
 * with UmDataParser.isUmStringLegal. It then either stores the value in RecommendConfig with
 * recommending on and starts background image caching, or switches recommending off and resets the
 * stored info. The class holds no state of its own; results live in RecommendConfig and the image
 * cache.
 */
package com.fenrozo.recommend.onlinedata;

import android.content.Context;
import android.text.TextUtils;

import com.fenrozo.recommend.config.RecommendConfig;
import com.fenrozo.recommend.util.Log;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengOnlineConfigureListener;

import org.json.JSONObject;

public class UmDataLoadManager {

    private static final String TAG = UmDataLoadManager.class.getSimpleName();
    /**
     * 默认出错的UM字符串，在默认情况下，我们不对它进行存储
     */
    private final static String DEFAULT_UM_ERROR_STRING = "";

    public static final String UM_KEY = "recommendInfo";

    /**
     * 从UM配置项中取得在线参数配置
     *
     * @param context 上下文
     * @return 在线参数字符串
     */
    private static String loadUmData(final Context context) {
        // The value is read before updateOnlineConfig asks for fresh data, so this run uses
        // whatever is available at the moment of the call; the listener below only logs what
        // arrives.
        String umString = MobclickAgent.getConfigParams(context, UM_KEY);
        MobclickAgent.updateOnlineConfig(context);
        MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {

            @Override
            public void onDataReceived(JSONObject data) {
                // 网络数据到达时的回调
                Log.d(TAG, " [loadUmData].[onDataReceived] Umeng data had updated, the data is :" + data.toString());
            }
        });
        Log.d(TAG, " [loadUmData] The Umeng data is : umString = " + umString);

        return umString;

    }

    /**
     * 负责加载UM数据。关于加载UM数据，分两种情况。<br>
     * 1：当加载的数据合法时，我们将获取的数据保存到配置项中，然后再加载图片，缓存到本地。<br>
     * 2：当加载的数据不合法时，我们关闭推荐，并丢弃这些数据。<br>
     */
    public static void loadRecommendData(Context context) {
        String umengString = loadUmData(context);

        if (!TextUtils.isEmpty(umengString) && UmDataParser.isUmStringLegal(umengString)) {
            // The string is stored before the image task starts, and the task parses it again on
            // its own thread.
            Log.d(TAG, " [loadRecommendData] all the data is legal, so we will save these data and to download the pic from these data");

            // 将所有的推荐数据放入配置信息中保存
            saveLegalRecommendData(context, umengString);

            // 加载数据中的图片项，并且将图片保存到本地
            loadRecommendPic(umengString);

        } else if (DEFAULT_UM_ERROR_STRING.equals(umengString)) {// 获取umeng数据时出现未知错误，在这种情况下我们不处理
            Log.d(TAG, " [loadRecommendData] an unknow error occurs when get data from Umeng, so we do nothing this case.");

        } else {
            // Reached for any other string that fails the check, e.g. a blank "   ", "{}" or "[]".
            Log.d(TAG, " [loadRecommendData] some data is illegal, so we will turn off recommend toggle and discard these data");

            // 关闭推荐信息
            RecommendConfig.getInstance(context).setIsShouldRecommend(false);

            // 数据不合法，将配置项置为默认未推荐项并保存
            saveIllegalRecommendData(context);
        }

    }

    /**
     * 将所有合法的服务器 数据都保存到本地
     *
     * @param context 上下文
     * @param legalString 获取到的所有推荐项
     */
    private static void saveLegalRecommendData(Context context, String legalString) {
        RecommendConfig.getInstance(context).setIsShouldRecommend(true);
        RecommendConfig.getInstance(context).setRecommendInfo(legalString);

    }

    /**
     * 服务器数据不合法时，关闭推荐并将推荐信息置为默认值
     *
     * @param context 上下文
     */
    private static void saveIllegalRecommendData(Context context) {
        RecommendConfig.getInstance(context).setIsShouldRecommend(false);
        // Replaces any previously saved legal string, so stored items don't outlive the
        // switch-off.
        RecommendConfig.getInstance(context).setRecommendInfo(RecommendConfig.VALUES_DEFAULT_RECOMMEND_INFO);

    }

    /**
     * 加载推荐说明中的图片，以下载地址为文件名将得到的图片保存到本地SD目录下
     */
    private static void loadRecommendPic(String umengString) {
        // execute returns at once, so loadRecommendData finishes before any image is cached.
        new RecommendPicLoaderAsyn(umengString).execute();
    }

}
