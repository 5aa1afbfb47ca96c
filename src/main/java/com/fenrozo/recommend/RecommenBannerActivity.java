/*
 * Shows the ads layout as the whole content of an activity, with no other behaviour.
 */
package com.fenrozo.recommend;

import android.app.Activity;
import android.os.Bundle;

import com.garreza.face.lpro.R;

public class RecommenBannerActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads);
	}
}
