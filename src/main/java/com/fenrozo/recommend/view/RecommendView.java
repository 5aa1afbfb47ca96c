/*
 * Shows a rotating banner of recommended apps. On construction, if the configuration allows it and
 * the stored recommendation string passes validation, the string is parsed into items whose
 * pictures are decoded asynchronously. When decoding finishes with at least two items, a full-size
 * ImageView is added and a handler message swaps in the next picture, with an animation, at each
 * switch interval. Tapping the image queues the shown item's download link and starts the download
 * service. Window attach and detach resume and pause the rotation.
 */
package com.fenrozo.recommend.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrozo.recommend.animation.AnimationManager;
import com.fenrozo.recommend.config.RecommendConfig;
import com.fenrozo.recommend.config.RecommendConfigManager;
import com.fenrozo.recommend.download.DownloadManager;
import com.fenrozo.recommend.onlinedata.RecommendItem;
import com.fenrozo.recommend.onlinedata.UmDataLoadManager;
import com.fenrozo.recommend.onlinedata.UmDataParser;
import com.fenrozo.recommend.picmanager.RecommendPicDecodeAsyn;
import com.fenrozo.recommend.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecommendView extends LinearLayout {

    private static final String TAG = RecommendView.class.getSimpleName();

    private ImageView mRecommendImageView;

    /**
     * Interval between picture switches in milliseconds; the default is 5 * 1000 = 5000.
     */
    private long mSwitchRecommendPicTime = DEFAULT_SWITCH_PIC_TIME * SWITCH_PIC_TIME_UNIT;
    private List<RecommendItem> mRecommendItems = new ArrayList<RecommendItem>();
    private OnClickListener mOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Uses the same modulo as the handler, so the click targets the picture on screen. The
            // list has at least two items here, because this listener is only installed after that
            // check.
            int currentRecommendItemIndex = mLastShowIndex % mRecommendItems.size();
            RecommendItem currentItem = mRecommendItems.get(currentRecommendItemIndex);
            Log.d(TAG, " [onClick] the recomend itam's name is " + currentItem.getAppName());
            onRecommendItemClick(currentItem);
        }
    };

    public RecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRecommendData();
    }

    public RecommendView(Context context) {
        super(context);
        initRecommendData();
    }
    
    /**
     * Accepts 5 to 30 seconds inclusive and silently ignores other values; for example, 10 becomes
     * 10000 ms. A message already queued keeps its old delay, and only later scheduling uses the
     * new value.
     */
    public void setSwithRecommendPictTime(int switchTime) {
        if (switchTime < MIN_SWITCH_PIC_TIME || switchTime > MAX_SWITCH_PIC_TIME) {
            return;
        } else {
            mSwitchRecommendPicTime = switchTime * SWITCH_PIC_TIME_UNIT;
        }
    }

    private void initRecommendData() {
        // Log is initialised first because the later steps log through it.
        Log.init(getContext());
        if (RecommendConfigManager.isShouldShowRecommend(getContext())
                && UmDataParser.isUmStringLegal(RecommendConfig.getInstance(getContext()).getRecomendInfo())) {
            initData();
        }
        // Called on every construction, whether or not the stored data was used above.
        UmDataLoadManager.loadRecommendData(getContext());
    }

    private void initRecommendView() {
        mRecommendImageView = new ImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRecommendImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(mRecommendImageView, layoutParams);
    }

    private void initData() {
        Log.d(TAG, " [initData] begin to init recommend data");
        List<RecommendItem> recommendPictures = UmDataParser.parserUmString(RecommendConfig.getInstance(getContext()).getRecomendInfo());
        RecommendPicDecodeAsyn recommendPicAsyn = new RecommendPicDecodeAsyn(recommendPictures, mDecodeListener);
        recommendPicAsyn.execute();
    }
    
    private boolean isRecommendNumberEnoughToShow() {
        // True only for two or more items; null, empty and single-item lists are all rejected.
        return !(mRecommendItems == null || mRecommendItems.size() == 0 || mRecommendItems.size() == 1);
    }

    private void startRecommend() {
        if (!isRecommendNumberEnoughToShow()) {
            Log.d(TAG, " [startRecommend] There no legal recommend item to recommend.");
            return;
        }

        Log.d(TAG, " [startRecommend] is time to shwo recommend now and the total item number is  " + mRecommendItems.size());
        // The ImageView stays blank until the first message arrives one interval later.
        initRecommendView();
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_RECOMMEND_VIEW, mSwitchRecommendPicTime);
        mRecommendImageView.setOnClickListener(mOnClickListener);
        // clicks are enabled once the first picture has been shown
        mRecommendImageView.setClickable(false);
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * initData passes it to the decoder. The decoded list may be null, and startRecommend then
     * stops early.
     */
    private RecommendPicDecodeAsyn.OnRecommendPicDecodeListener mDecodeListener = new RecommendPicDecodeAsyn.OnRecommendPicDecodeListener() {

        @Override
        public void onDecodeFinish(List<RecommendItem> recommendPictures) {
            Log.d(TAG, " [onDecodeFinish] Decode recommend app items finish. The recommend item number is null ? " + (recommendPictures == null));
            mRecommendItems = recommendPictures;
            startRecommend();
        }

    };

    private static final long SWITCH_PIC_TIME_UNIT = 1000;
    private static final int DEFAULT_SWITCH_PIC_TIME = 5;
    private static final int MIN_SWITCH_PIC_TIME = 5;
    private static final int MAX_SWITCH_PIC_TIME = 30;
    private static final int MSG_REFRESH_RECOMMEND_VIEW = 20;

    /**
     * Counts ticks and is incremented before each display, so with 3 items the order shown is 1,
     * 2, 0, 1 and so on.
     */
    int mLastShowIndex = 0;
    /**
     * Created without an explicit Looper, so messages are handled on the thread that constructs
     * the view.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_REFRESH_RECOMMEND_VIEW:
                Log.d(TAG, " [handleMessage] receive the message to refresh the recommend views.");
                mLastShowIndex++;
                int currentRecommendItemIndex = mLastShowIndex % mRecommendItems.size();
                mRecommendImageView.setImageBitmap(mRecommendItems.get(currentRecommendItemIndex).getAppRecommendBitmap());
                AnimationManager animationManager = new AnimationManager();
                mRecommendImageView.startAnimation(animationManager.getAnimation());
                // Clears any duplicate message, so only one switch stays pending and the rotation
                // keeps a single cadence.
                mHandler.removeMessages(MSG_REFRESH_RECOMMEND_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_RECOMMEND_VIEW, mSwitchRecommendPicTime);
                mRecommendImageView.setClickable(true);
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Goes on rotating after a detach, once the rotation has started.
        if (mRecommendImageView != null && !mHandler.hasMessages(MSG_REFRESH_RECOMMEND_VIEW)) {
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_RECOMMEND_VIEW, mSwitchRecommendPicTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the rotation, so the pending message no longer holds the view and its pictures.
        mHandler.removeMessages(MSG_REFRESH_RECOMMEND_VIEW);
        super.onDetachedFromWindow();
    }

    private void onRecommendItemClick(RecommendItem recommendItem) {
        DownloadManager manager = DownloadManager.getInstance(getContext());
        manager.appendDownloadLink(recommendItem.getAppDownloadUrl(), true);
        manager.startDownloadService();
    }

}
