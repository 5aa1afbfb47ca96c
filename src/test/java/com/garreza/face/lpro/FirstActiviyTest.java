/*
 * Robolectric tests of the main activity: the loading fade, the gender buttons leading through a
 * camera-loading fade to a camera request, the handling of the camera's result and the exit dialog
 * on back. JUnit makes a new instance for every test, so each test gets its own activity and its
 * own start time from the fields. Camera results are delivered through receiveResult on the
 * request that chooseGender returns. A good result leaves the photo in the static mCameraBitmap
 * and starts ScoreActivity, while a cancel shows a toast.
 */
package com.garreza.face.lpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActiviyTest {
    // Robolectric runs each view animation to its end at once, moving the clock on by its length.
    private final long started = SystemClock.uptimeMillis();
    /**
     * setup() runs create, start and resume; the loading fade plays to its end during this call,
     * so the clock has moved by the time a test begins.
     */
    private final ActivityController<FirstActiviy> controller = Robolectric.buildActivity(FirstActiviy.class).setup();
    private final FirstActiviy activity = controller.get();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the current visibility of the view with this id in the activity's layout.
     */
    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Chooses a gender and lets the camera loading run; returns the camera request. */
    private ShadowActivity.IntentForResult chooseGender(int button) {
        // After the click, 1000 ms covers the wait before the camera-loading fade, which then
        // plays to its end at once.
        activity.findViewById(button).performClick();
        idle(1000);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void loadingFadesOverThreeSecondsThenMainViewShows() {
        // At least 3 s have passed during setup, which is the loading fade's length.
        assertTrue(SystemClock.uptimeMillis() - started >= 3000);
        assertEquals(View.GONE, visibility(R.id.LoadingView));
        assertEquals(View.VISIBLE, visibility(R.id.MainView));
        // Pausing and resuming does not bring the loading view back.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(R.id.MainView));
    }

    @Test
    public void genderChoiceShowsCameraLoadingThenStartsTheCamera() {
        activity.findViewById(R.id.MaleButton).performClick();
        long clicked = SystemClock.uptimeMillis();
        assertEquals(View.GONE, visibility(R.id.MainView));
        // At 990 ms the camera has not been requested, and 10 ms more (exactly 1 s) sends the
        // request.
        idle(990);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idle(10);
        // one second's wait, then the two seconds' camera loading fade
        assertTrue(SystemClock.uptimeMillis() - clicked >= 3000);
        assertEquals(View.GONE, visibility(R.id.CameraLoadingView));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    }

    @Test
    public void thumbnailOrPhotoFileOpensTheScoreScreen() throws Exception {
        ShadowActivity.IntentForResult camera = chooseGender(R.id.FemaleButton);
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
        // An OK result with a "data" extra uses that thumbnail itself as the photo.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals(thumbnail, FirstActiviy.mCameraBitmap);
        assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An OK result that carries a file URI instead decodes the file. The previous bitmap is
        // recycled and the new one is one sixteenth per side: 320x240 gives 20x15.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(thumbnail.isRecycled());
        assertEquals(20, FirstActiviy.mCameraBitmap.getWidth());
        assertEquals(15, FirstActiviy.mCameraBitmap.getHeight());
        assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPhotoBackShowsTheToast() {
        ShadowActivity.IntentForResult camera = chooseGender(R.id.MaleButton);
        String toast = activity.getString(R.string.toast_no_capture_image);
        // Three cancel results, a null intent, an unrelated extra and an empty intent, each show
        // one more toast with the same text.
        Intent[] results = {null, new Intent().putExtra("other", 1), new Intent()};
        for (int i = 0; i < results.length; i++) {
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, results[i]);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Drains every recorded start; only the camera request, which has no component, may
        // appear, so no score screen was opened.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
            assertNull(started.getComponent()); // the camera request only
        }
        // After the cancels, no photo is held in mCameraBitmap.
        assertNull(FirstActiviy.mCameraBitmap);
    }

    @Test
    public void backAsksBeforeExiting() {
        // The back key is consumed and shows the dialog instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_exit_app_tip), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.btn_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle(0) runs the work the button click posted, so the dialog is dismissed before the
        // checks.
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.btn_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // OK finishes the activity, whereas Cancel above only closed the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
