/*
 * Decides whether recommendations should be shown by combining network state with the two settings
 * in RecommendConfig, and logs the reason for each outcome.
 */
package com.fenrozo.recommend.config;

import android.content.Context;

import com.fenrozo.recommend.download.DownloadManager;
import com.fenrozo.recommend.util.Log;

public class RecommendConfigManager {
	private static final String TAG = RecommendConfigManager.class
			.getSimpleName();

	/**
	 * Returns true only when some network is connected, the toggle is on, and the stored info
	 * differs from the sentinel. The network check comes first, so when offline the preferences
	 * are never read.
	 */
	public static boolean isShouldShowRecommend(Context context) {
		boolean isShouldShowRecommend = false;
		if (!DownloadManager.isNetworkAvailable(context)) {
			Log.d(TAG, " [isShouldShowRecommend] no network , so will not show recommend info. ");
			return isShouldShowRecommend;
		}

		if (RecommendConfig.getInstance(context).isShouldRecommend()) {
			Log.d(TAG,
					" [initRecommendData] the remcomend toggle is on, so will try to show recommend.");
			String json = RecommendConfig.getInstance(context)
					.getRecomendInfo();
			// Compares against the sentinel rather than testing for emptiness, because
			// setRecommendInfo stores empty input as the sentinel.
			if(!RecommendConfig.VALUES_DEFAULT_RECOMMEND_INFO.equals(json)){
				isShouldShowRecommend = true;
				Log.d(TAG,
						" [isShouldShowRecommend] the recommend infor is legal, so will show recommend afater seconds");
			}else {
				isShouldShowRecommend = false;
				Log.d(TAG,
						" [isShouldShowRecommend] the recomend toggle is on, but the recommend info is illegal,so will not show remcommend info");
			}
		} else {
			isShouldShowRecommend = false;
			Log.d(TAG,
					" [isShouldShowRecommend] the recommend toggle is off, so will not show recommend info.");
		}

		return isShouldShowRecommend;
	}
}
