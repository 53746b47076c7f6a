/*
 * Shows its layout, records an analytics event, and then finishes itself as soon as it starts.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.os.Bundle;

import com.mirono.kayaklog.R;
import com.flurry.android.FlurryAgent;

public class KKServiceActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		finish();
	}
}
