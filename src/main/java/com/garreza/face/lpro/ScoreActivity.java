/*
 * Shows a scanning screen for the photo left in FirstActiviy's static mCameraBitmap: the photo is
 * turned upright if needed, scored, and set as the background. Two chains of animations then run
 * side by side, each advanced by its own listener through an index field: a scan bar moving down
 * the screen in seven steps, and a needle swinging in three steps to the angle for the score. Each
 * chain lasts 5.5 seconds in total. When the needle stops, the score is shown, and a second later
 * the handler opens ShowCommentActivity with it; whatever result comes back, this screen closes.
 */
package com.garreza.face.lpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.face.lpro.utils.BreakTextUtil;
import com.garreza.face.lpro.utils.MathUtils;

public class ScoreActivity extends Activity
{
    private final String TAG = ScoreActivity.class.toString();
    /**general input request argument name*/
    public static final String BUNDLE_SCORE = "bundle_score";
    /**constant indicates message for showing the comment activity*/
    private final int MSG_SHOW_COMMENT_ACTIVITY = 0;

    /**the animations set*/
    private Animation[] mTranslationAnimation;
    /**the rotation animations*/
    private Animation[] mRotationAnimations;
    /**
     * The photo being scored; after onCreate it is portrait or square, since wider images are
     * rotated before use.
     */
    private Bitmap mCameraBitmap;
    // -------------------------------------------------------------------------
    // // * UI components

    // // screen width and height
    private int mScreenWidth;

    /**
     * Sets the scan bar's step size, which is a quarter of this height.
     */
    private int mScreenHeight;
    // // animate image
    private ImageView mScanBarImageView;
    // // needle image
    private ImageView mNeedleImageView;
    // // scan background image
    private ImageView mBackgroundImageView;
    private TextView mScoreTextView;

    /**
     * Position in mTranslationAnimation of the step now running; the listener increments it at
     * each step's end, and reaching 7 ends the chain.
     */
    private int mTranslationAnimationIndex;
    /**
     * Position in mRotationAnimations of the needle step now running; reaching 3 shows the score
     * and schedules the comment screen.
     */
    private int mRotateAnimationIndex;

    /**
     * Random score from scoreFaceUgly, at most two decimals and between 0 and 10; it sets the
     * needle's final angle, the text shown at the end and the extra handed to the comment screen.
     */
    private double mScore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        Display display = getWindowManager().getDefaultDisplay();

        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        // The photo comes from the other activity's static field; this screen reads no intent
        // extras.
        mCameraBitmap = FirstActiviy.mCameraBitmap;

        // Landscape photos are turned to portrait. rotateBitmap recycles its argument, so the
        // upright copy replaces FirstActiviy.mCameraBitmap too, for an onCreate after a rotation.
        if (mCameraBitmap.getWidth() > mCameraBitmap.getHeight())
        {
            mCameraBitmap = rotateBitmap(mCameraBitmap);
            FirstActiviy.mCameraBitmap = mCameraBitmap;
        }
        mScanBarImageView = (ImageView)findViewById(R.id.ScanBarImageView);
        mNeedleImageView = (ImageView)findViewById(R.id.needleImageView);
        mBackgroundImageView = (ImageView)findViewById(R.id.ScaneBgImageView);
        mScoreTextView = (TextView)findViewById(R.id.ScoreTextView);

        // Scoring must come before initRotationAnimations, because the needle's last step ends at
        // an angle derived from mScore.
        mScore = scoreFaceUgly(mCameraBitmap);
        mScoreTextView.setText("得分");
        mBackgroundImageView.setBackgroundDrawable(new BitmapDrawable(
                mCameraBitmap));

        initTranslationAnimation();
        initRotationAnimations(mScore, mNeedleImageView);
        // Both chains start from their first step; from here on the listeners advance them.
        mTranslationAnimationIndex = 0;
        mRotateAnimationIndex = 0;
        startTranslationAnimation();
        // The needle chain starts together with the scan bar, and both take 5500 ms: 4×1000 +
        // 3×500 for the bar, 1000 + 3000 + 1500 for the needle.
        mNeedleImageView.startAnimation(mRotationAnimations[mRotateAnimationIndex]);
    }

    // -------------------------------------------------------------------------
    // // *rotation animation
    private void initRotationAnimations(double score, ImageView iv)
    {
        // The needle swings to 90 degrees, sweeps across to -90, then turns to the score angle;
        // every step pivots on the point 3 dip right of and 46 dip below the needle view's
        // top-left corner.
        int size = 3;
        mRotationAnimations = new RotateAnimation[size];
        mRotationAnimations[0] = new RotateAnimation(0, 90,
                BreakTextUtil.dipToPixel(3), BreakTextUtil.dipToPixel(46));
        mRotationAnimations[0].setDuration(1000);

        mRotationAnimations[1] = new RotateAnimation(90, -90,
                BreakTextUtil.dipToPixel(3), BreakTextUtil.dipToPixel(46));
        mRotationAnimations[1].setDuration(3000);

        // maps a score of 0..10 onto the dial range -90..90 degrees
        mRotationAnimations[2] = new RotateAnimation(-90, (float)(18 * score - 90),
                BreakTextUtil.dipToPixel(3), BreakTextUtil.dipToPixel(46));
        mRotationAnimations[2].setDuration(1500);
        // Only the last step keeps its end angle after finishing, so the needle stays on the
        // score; a score of 7.5 ends at 18×7.5−90 = 45 degrees, and 5 ends at 0.
        mRotationAnimations[2].setFillAfter(true);

        for (int i = 0; i < mRotationAnimations.length; i++)
        {
            // Every step shares one listener that picks the next step by index, so the array order
            // is the play order.
            mRotationAnimations[i].setInterpolator(new AccelerateDecelerateInterpolator());
            mRotationAnimations[i].setAnimationListener(mOnRotateAnimationListener);
        }
    }

    // -------------------------------------------------------------------------
    // // * scan bar animation
    private void initTranslationAnimation()
    {
        int size = 7;
        mTranslationAnimation = new TranslateAnimation[size];
        // Each long step moves the bar down a quarter of the screen and each short one lifts it 20
        // px; with a height of 800 the bar passes 0, 200, 180, 380, 360, 560, 540, 740.
        int paddingUp = mScreenHeight / 4;
        mTranslationAnimation[0] = new TranslateAnimation(0, 0, 0, paddingUp);
        mTranslationAnimation[0].setDuration(1000);

        mTranslationAnimation[1] = new TranslateAnimation(0, 0, paddingUp,
                paddingUp - 20);
        mTranslationAnimation[1].setDuration(500);

        mTranslationAnimation[2] = new TranslateAnimation(0, 0, paddingUp - 20,
                paddingUp * 2 - 20);
        mTranslationAnimation[2].setDuration(1000);

        mTranslationAnimation[3] = new TranslateAnimation(0, 0,
                paddingUp * 2 - 20, paddingUp * 2 - 40);
        mTranslationAnimation[3].setDuration(500);

        mTranslationAnimation[4] = new TranslateAnimation(0, 0,
                paddingUp * 2 - 40, paddingUp * 3 - 40);
        mTranslationAnimation[4].setDuration(1000);

        mTranslationAnimation[5] = new TranslateAnimation(0, 0,
                paddingUp * 3 - 40, paddingUp * 3 - 60);
        mTranslationAnimation[5].setDuration(500);

        mTranslationAnimation[6] = new TranslateAnimation(0, 0,
                paddingUp * 3 - 60, paddingUp * 4 - 60);
        mTranslationAnimation[6].setDuration(1000);

        for (int i = 0; i < mTranslationAnimation.length; i++)
        {
            mTranslationAnimation[i].setAnimationListener(mOnTranslationAnimationListener);
        }
    }

    private void startTranslationAnimation()
    {
        // Plays the step at the current index; called once from onCreate and then from the
        // listener after each step ends.
        mScanBarImageView.startAnimation(mTranslationAnimation[mTranslationAnimationIndex]);

    }

    // -------------------------------------------------------------------------
    // // * scan translation animation listener
    Animation.AnimationListener mOnTranslationAnimationListener = new Animation.AnimationListener()
    {

        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // None of the steps keeps its end position, so after the seventh the bar is hidden
            // instead of jumping back to its start.
            mTranslationAnimationIndex++;
            if (mTranslationAnimationIndex >= mTranslationAnimation.length)
            {
                mScanBarImageView.setVisibility(View.GONE);
            }
            else
            {
                startTranslationAnimation();
            }
        }
    };

    // -------------------------------------------------------------------------
    // // * needle rotation animation listener
    Animation.AnimationListener mOnRotateAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            mRotateAnimationIndex++;
            if (mRotateAnimationIndex >= mRotationAnimations.length)
            {
                // The number replaces the label only once the needle has stopped; the comment
                // screen follows a second later through mHandler.
                mScoreTextView.setText(String.valueOf(mScore));
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_COMMENT_ACTIVITY, 1000);
            }
            else
            {
                mNeedleImageView.startAnimation(mRotationAnimations[mRotateAnimationIndex]);
            }
        }
    };

    //------------------------------------------------------------
    public Bitmap rotateBitmap(Bitmap bit)
    {
        // Returns a new bitmap turned 90 degrees clockwise with width and height swapped, so
        // 1600×1200 becomes 1200×1600; the argument is recycled and must not be drawn afterwards.
        Matrix mat = new Matrix();

        mat.reset(); // reset the matrix
        mat.postRotate(90); // rotate by 90 degrees
        Bitmap backup = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
                bit.getHeight(), mat, true);

        if (bit != null)
        {
            bit.recycle();
        }

        return backup;
    }

    /**
     * Created with the activity, so its messages run on the main thread; it delays the comment
     * screen by the second the needle listener asks for.
     */
    private final Handler mHandler = new Handler()
    {

        // -------------------------------------------------------------------------
        // // * @see android.os.Handler#handleMessage(android.os.Message)

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOW_COMMENT_ACTIVITY:
                    Intent intent = new Intent(ScoreActivity.this,
                            ShowCommentActivity.class);
                    intent.putExtra(BUNDLE_SCORE, mScore);
                    // A result is requested only so that onActivityResult can close this screen
                    // once the comment screen returns.
                    startActivityForResult(intent, 0);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 随机打分
     * @param bit the photo to search for a face
     */
    private double scoreFaceUgly(Bitmap bit){
        FaceDetector.Face faces[] = new FaceDetector.Face[1];
        // Looks for at most one face, and the score range depends only on whether one was found:
        // none gives 9 to 9.75, one gives 0 to 10.
        FaceDetector faceDetector = new FaceDetector(bit.getWidth(), bit.getHeight(), 1);
    
        int faceNum = faceDetector.findFaces(bit, faces);
        if (faceNum == 0){
            return MathUtils.generateDouble();
        }else{
            return MathUtils.generateDouble(0,10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any return from the comment screen, by its button or by Back, ends this screen as well.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
