/*
 * Shows the score received from ScoreActivity as text such as 8.37/10.0, together with one comment
 * string picked at random from the resources; the score does not affect which comment appears. The
 * button sets RESULT_OK and closes, after which ScoreActivity closes as well.
 */
package com.garreza.face.lpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garreza.face.lpro.utils.MathUtils;

public class ShowCommentActivity extends Activity
{
    private Button mScanAgainButton;
    private TextView mScoreTextView;
    private double mScore;
    private TextView mCommentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_comment);
        Intent receive = getIntent();
        // Without the extra, the score falls back to 10.
        mScore = receive.getDoubleExtra(ScoreActivity.BUNDLE_SCORE, 10);
        mScoreTextView = (TextView)findViewById(R.id.ScoreTextView);
        mScoreTextView.setText(mScore+"/10.0");
        mCommentTextView = (TextView)findViewById(R.id.CommentTextView);
        mCommentTextView.setText(generateComment(mScore));
        
        mScanAgainButton = (Button)findViewById(R.id.ScanAgainBtn);
        mScanAgainButton.setOnClickListener(mOnClickListener);    
    }
    
    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.ScanAgainBtn:
                    setResult(RESULT_OK);
                    finish();
                break;

                default:
                    break;
            }
        }
    };
    
    // picks one of the string resources beautiful_1 .. beautiful_20 at random
    private String generateComment(double score){
        int randomId = MathUtils.generateInt(1, 21);
        String id = "beautiful_"+randomId;
        // Looks the name up among the app's string resources, so every name from beautiful_1 to
        // beautiful_20 needs a matching string.
        int resId = getResources().getIdentifier(id, "string", getPackageName());
        
        return getString(resId);
    }
}
