/*
 * Robolectric tests of the score flow that follows a photo. The first test places a landscape
 * photo in FirstActiviy's static mCameraBitmap, starts ScoreActivity and checks that the photo is
 * turned upright, the score lies within the no-face range, the needle ends at the angle for that
 * score and the comment screen opens 1 s later. The second test goes from the main screen's gender
 * button through the score and comment screens and, with Scan Again, back to the main view.
 * Results travel back by finishing with RESULT_OK and delivering that result to the activity
 * beneath.
 */
package com.garreza.face.lpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreFlowTest {

    /**
     * Advances the main looper's fake clock and runs every task that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanTurnsPhotoUprightMovesNeedleToScoreThenOpensComment() {
        // The photo is 40 wide and 30 high, so it lies in landscape.
        FirstActiviy.mCameraBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
        ActivityController<ScoreActivity> controller = Robolectric.buildActivity(ScoreActivity.class).setup();
        ScoreActivity scan = controller.get();
        Bitmap background = ((BitmapDrawable) scan.findViewById(R.id.ScaneBgImageView).getBackground()).getBitmap();
        // Width and height are swapped, so the background was turned a quarter turn to stand
        // upright.
        assertEquals(30, background.getWidth());
        assertEquals(40, background.getHeight());

        // Robolectric runs the animations to their ends at once: 7 scan steps and 3 needle steps.
        assertEquals(View.GONE, scan.findViewById(R.id.ScanBarImageView).getVisibility());
        double score = Double.parseDouble(((TextView) scan.findViewById(R.id.ScoreTextView)).getText().toString());
        // With no face found, the score lies between 9 and 9.75 inclusive.
        assertTrue(score >= 9 && score <= 9.75); // no face found
        ImageView needle = scan.findViewById(R.id.needleImageView);
        Transformation end = new Transformation();
        // A time of Long.MAX_VALUE is past any animation's end, so this yields the needle's final
        // transformation.
        needle.getAnimation().getTransformation(Long.MAX_VALUE, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // atan2 of the skew-Y and scale-X entries gives the matrix's rotation. The needle maps 0
        // to 10 onto -90 to 90 degrees, so a score of 9 gives 72 and 9.75 gives 85.5.
        assertEquals(18 * score - 90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);

        // The comment screen is not requested until 1 s after the scan screen's setup.
        assertEquals(null, shadowOf(scan).getNextStartedActivityForResult());
        idle(1000);
        Intent comment = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(ShowCommentActivity.class.getName(), comment.getComponent().getClassName());
        // The score reaches the comment screen exactly as shown, through the BUNDLE_SCORE extra.
        assertEquals(score, comment.getDoubleExtra(ScoreActivity.BUNDLE_SCORE, 0), 0);

        // Turning the screen creates the scan screen again from the same, now upright, photo.
        background = ((BitmapDrawable) controller.recreate().get().findViewById(R.id.ScaneBgImageView).getBackground()).getBitmap();
        // The photo is upright now, so building the screen again keeps it 40 high rather than
        // turning it once more.
        assertEquals(40, background.getHeight());
    }

    @Test
    public void scanAgainReturnsThroughScoreScreenToMainView() {
        ActivityController<FirstActiviy> main = Robolectric.buildActivity(FirstActiviy.class).setup();
        main.get().findViewById(R.id.MaleButton).performClick();
        idle(1000);
        ShadowActivity.IntentForResult camera = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main screen is paused before the result arrives, as it would be while the camera
        // covers it.
        main.pause();
        // The photo is 30 wide and 40 high, already upright.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(30, 40, Bitmap.Config.RGB_565));
        shadowOf(main.get()).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        // The score screen is built from the intent the main screen started after taking the
        // photo.
        ScoreActivity scan = Robolectric.buildActivity(ScoreActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle(1000);
        Intent commentIntent = shadowOf(scan).getNextStartedActivityForResult().intent;

        ShowCommentActivity comment = Robolectric.buildActivity(ShowCommentActivity.class, commentIntent).setup().get();
        String score = String.valueOf(commentIntent.getDoubleExtra(ScoreActivity.BUNDLE_SCORE, 0));
        // The score is shown out of 10.0, for example 9.25/10.0.
        assertEquals(score + "/10.0", ((TextView) comment.findViewById(R.id.ScoreTextView)).getText().toString());
        List<String> comments = new ArrayList<String>();
        // Collects the twenty texts beautiful_1 to beautiful_20; the comment shown must be one of
        // them.
        for (int i = 1; i <= 20; i++) {
            comments.add(comment.getString(comment.getResources().getIdentifier("beautiful_" + i, "string", comment.getPackageName())));
        }
        assertTrue(comments.contains(((TextView) comment.findViewById(R.id.CommentTextView)).getText().toString()));

        comment.findViewById(R.id.ScanAgainBtn).performClick();
        // Scan Again sets RESULT_OK and finishes the comment screen.
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        assertTrue(comment.isFinishing());
        // Handing that result to the score screen makes it finish too, which leaves the main
        // screen on top.
        shadowOf(scan).receiveResult(commentIntent, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());
        main.resume();
        // On resume, the main view is visible again, ready for another photo.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.MainView).getVisibility());
    }
}
