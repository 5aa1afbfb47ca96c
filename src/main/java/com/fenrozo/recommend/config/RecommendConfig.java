/*
 * Keeps two recommendation settings in the app's default shared preferences behind a lazily
 * created singleton. One is an on/off flag that defaults to off. The other is an info string whose
 * unset or empty value is the sentinel VALUES_DEFAULT_RECOMMEND_INFO. Writes use commit, so they
 * are saved before the setter returns.
 */
package com.fenrozo.recommend.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class RecommendConfig {

	private static RecommendConfig sRecommendConfig;

	private static final String KEY_IS_SHOULD_SHOW_RECOMMEND = "is_should_show_recommend";
	public static final String KEY_RECOMMEND_INFO = "recommend_info";
	public static final String VALUES_DEFAULT_RECOMMEND_INFO = "remommend_info";
	private static final boolean VALUES_DEFAULT_IS_SHOULD_SHOW_RECOMMEND = false;

	private SharedPreferences mSharedPreferences;

	private RecommendConfig(Context context) {
		if (null == mSharedPreferences) {
			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Only the first call's context picks the preferences; contexts passed later are ignored.
	 */
	public static RecommendConfig getInstance(Context context) {
		if (null == sRecommendConfig) {
			sRecommendConfig = new RecommendConfig(context);
		}

		return sRecommendConfig;
	}

	public boolean isShouldRecommend() {
		return mSharedPreferences.getBoolean(KEY_IS_SHOULD_SHOW_RECOMMEND,
				VALUES_DEFAULT_IS_SHOULD_SHOW_RECOMMEND);
	}

	public void setIsShouldRecommend(boolean isShouldRecommend) {
		mSharedPreferences.edit()
				.putBoolean(KEY_IS_SHOULD_SHOW_RECOMMEND, isShouldRecommend)
				.commit();
	}

	public String getRecomendInfo() {
		return mSharedPreferences.getString(KEY_RECOMMEND_INFO,
				VALUES_DEFAULT_RECOMMEND_INFO);
	}

	public void setRecommendInfo(String recommendInfo) {
		// Null or empty input is stored as the sentinel, which RecommendConfigManager reads as
		// having no usable info.
		if (TextUtils.isEmpty(recommendInfo)) {
			mSharedPreferences.edit()
					.putString(KEY_RECOMMEND_INFO, VALUES_DEFAULT_RECOMMEND_INFO)
					.commit();
		} else {
			mSharedPreferences.edit().putString(KEY_RECOMMEND_INFO, recommendInfo)
					.commit();
		}
	}
}
