/*
 * Runs a start screen that fades out a loading view over three seconds, then shows a main view
 * with two buttons. Either button hides the main view and, after a one-second delayed handler
 * message, fades a camera loading view over two seconds. The end of that fade launches an
 * image-capture activity. The returned picture is stored in the static mCameraBitmap, and
 * ScoreActivity is opened. Back presses are routed to an exit confirmation dialog.
 */
package com.garreza.face.lpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garreza.face.lpro.utils.ToastManager;

public class FirstActiviy extends Activity 
{
	private final String TAG = FirstActiviy.class.toString();
	/**
	 * Set true in onCreate and cleared only when the camera fade ends, so onResume knows whether
	 * the main view should be re-shown.
	 */
	private boolean isFirstIn;
	private FrameLayout mLoadingView;
	private RelativeLayout mCameraLoadingView;
	private LinearLayout mMainView;
	private Button mMaleButton;
	private Button mFemaleButton;
	private Animation mLoadingAnimation;
	/**
	 * Attached to the startup fade by initContentView. It is later replaced on the same Animation
	 * object by mCameraAnimationListener.
	 */
	private final Animation.AnimationListener mFirstLoadingAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			mLoadingView.setVisibility(View.GONE);
			mMainView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation){}

		@Override
		public void onAnimationStart(Animation animation){}
	};
	
	/**
	 * Runs on the second use of the shared mLoadingAnimation, after the handler swaps the listener
	 * and sets a two-second duration.
	 */
	private final Animation.AnimationListener mCameraAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			mCameraLoadingView.setVisibility(View.GONE);
			// Cleared before the capture activity starts, so the onResume that follows its return
			// re-shows the main view.
			isFirstIn = false;
			
			try
			{
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    		startActivityForResult(intent, 1);
			}
			catch(Exception ex)
			{
				// no camera app available; back to the main view with the no-photo toast
				mMainView.setVisibility(View.VISIBLE);
				ToastManager.createToast(FirstActiviy.this, getString(R.string.toast_no_capture_image), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation){}

		@Override
		public void onAnimationStart(Animation animation) 
		{
			mCameraLoadingView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Both the male and female buttons share this listener, so the flow does not depend on which
	 * one was pressed.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			mMainView.setVisibility(View.GONE);
			// The one-second delay means the camera fade starts a second after the main view
			// disappears.
			mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOW_ANIMATION, 1 * 1000);
		}
	};
	private final int MSG_DELAY_SHOW_ANIMATION=0;
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case MSG_DELAY_SHOW_ANIMATION:
				mCameraLoadingView.setVisibility(View.VISIBLE);
				
				// The startup fade has already finished by the time a button can be pressed, so
				// its listener is replaced on this shared object. Starting the animation again
				// runs the full alpha fade from 1.0 to 0.0.
				mLoadingAnimation.setAnimationListener(mCameraAnimationListener);
				mLoadingAnimation.setDuration(2*1000);
				
				mCameraLoadingView.startAnimation(mLoadingAnimation);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Static, so the picture outlives this activity instance. Each new result recycles the
	 * previous bitmap before replacing it.
	 */
	public static Bitmap mCameraBitmap;
	/**
	 * The exit dialog's id; it shares the value 0 with the handler message MSG_DELAY_SHOW_ANIMATION
	 * without colliding.
	 */
	private final int DIALOG_EXIT_APP=0;
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        isFirstIn = true;
        
        initContentView();
        
        com.mobclick.android.MobclickAgent.onError(this);
        com.mobclick.android.MobclickAgent.update(this);
    }
    
    private void initContentView()
    {
    	mMainView = (LinearLayout)findViewById(R.id.MainView);
    	mLoadingView = (FrameLayout)findViewById(R.id.LoadingView);
    	mCameraLoadingView = (RelativeLayout)findViewById(R.id.CameraLoadingView);
    	mMaleButton = (Button)findViewById(R.id.MaleButton);
    	mFemaleButton = (Button)findViewById(R.id.FemaleButton);
    	
    	mMaleButton.setOnClickListener(mOnClickListener);
    	mFemaleButton.setOnClickListener(mOnClickListener);
    	
    	// The alpha goes from fully opaque to fully transparent, so the loading view fades away
    	// over the three seconds.
    	mLoadingAnimation = new AlphaAnimation(1.0f, 0.0f);
    	mLoadingAnimation.setDuration(3*1000);
    	mLoadingAnimation.setAnimationListener(mFirstLoadingAnimationListener);
    	mLoadingView.startAnimation(mLoadingAnimation);
    }
    
    @Override
    protected void onResume() 
    {
    	// On the first launch the main view stays hidden until the startup fade ends. After the
    	// camera has been launched, each resume shows the main view again, because a button click
    	// had hidden it.
    	if (false == isFirstIn)
    	{
    		mMainView.setVisibility(View.VISIBLE);
    	}
    	
    	com.mobclick.android.MobclickAgent.onResume(this);
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	com.mobclick.android.MobclickAgent.onPause(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean isHandled = false;
    	
    	// Back never finishes the activity directly. It is consumed and replaced by the exit
    	// dialog.
    	if (KeyEvent.KEYCODE_BACK == keyCode)
    	{
    		showDialog(DIALOG_EXIT_APP);
    		
    		isHandled = true;
    	}
    	else
    	{
    		isHandled = super.onKeyDown(keyCode, event);
    	}

    	return isHandled;
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dlg;
    	
    	switch(id)
    	{
    	// OK finishes the activity. Cancel has an empty handler, so the dialog simply closes.
    	case DIALOG_EXIT_APP:
    		dlg =  new AlertDialog.Builder(this)
    		.setIcon(R.drawable.icon)
    		.setTitle(R.string.app_name)
    		.setMessage(R.string.dialog_exit_app_tip)
    		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			finish();
    		}
    		})
    		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    		}
    		})
    		.show();
    		break;
    		
    	default:
    		dlg = super.onCreateDialog(id);
    		break;
    	}
    	return dlg;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		getWindow().setTitle("onActivityResult"+resultCode);
		
			// Frees the previous picture's pixel memory before a new result is stored. This holds
			// even when the new result turns out to be empty.
			if (null != mCameraBitmap)
			{
				mCameraBitmap.recycle();
				mCameraBitmap = null;
				System.gc();
			}

		if (null == data)
		{
			ToastManager.createToast(this, getString(R.string.toast_no_capture_image), Toast.LENGTH_LONG).show();
		}
		else
		{
			// A capture app may return a small bitmap under the "data" extra. Failing that, it may
			// return only a URI to a saved file, which the else branch handles.
			Bundle extras = data.getExtras();
			if (null != extras)
			{
                mCameraBitmap = (Bitmap) extras.get("data");
                
                if (null == mCameraBitmap)
        		{
        			ToastManager.createToast(this, getString(R.string.toast_no_capture_image), Toast.LENGTH_LONG).show();
        		}
                else
                {
                	goToScore();
                }
			}
			else
			{
				// The URI's path is decoded as a file path. A missing URI, a missing path, or a
				// failed decode all end in the same no-image toast.
				if (null != data.getData() && null != data.getData().getPath())
				{
		            final BitmapFactory.Options opts = new BitmapFactory.Options();  
		            // Decodes every 16th pixel in each dimension. For example, a 3200x2400 photo
		            // becomes a 200x150 bitmap, about 1/256 of the memory.
		            opts.inSampleSize = 16;  
                    mCameraBitmap = BitmapFactory.decodeFile(data.getData().getPath(), opts);  
                    if (null != mCameraBitmap)
                    {
                    	goToScore();
                    }
                    else
                    {
                    	ToastManager.createToast(this, getString(R.string.toast_no_capture_image), Toast.LENGTH_LONG).show();
                    }
				}
				else
				{
					ToastManager.createToast(this, getString(R.string.toast_no_capture_image), Toast.LENGTH_LONG).show();
				}
			}
	          
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Opens ScoreActivity without extras. The picture is reached through the static mCameraBitmap.
	 */
	private void goToScore()
	{
		Intent intent=new Intent(this, ScoreActivity.class);
		startActivity(intent);
	}
}
