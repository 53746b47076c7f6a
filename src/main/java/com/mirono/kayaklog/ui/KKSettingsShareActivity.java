/*
 * Screen with two toggles for automatic sharing at route start and finish. Each toggle starts from
 * the shared KKSettings, each click writes its flag into that object, and onStop saves the
 * settings.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKSettings;
import com.flurry.android.FlurryAgent;

public class KKSettingsShareActivity extends Activity implements View.OnClickListener {

	KKSettings settings;

	ToggleButton tbAutoShareStart;
	ToggleButton tbAutoShareFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_share);

		initView();

		// The same settings object the application holds, so onClick changes take effect before
		// they are saved.
		settings = KKApplication.getSettings();
		tbAutoShareStart.setChecked(settings.autoShareStart);
		tbAutoShareFinish.setChecked(settings.autoShareFinish);

		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	protected void initView() {
		tbAutoShareStart = (ToggleButton) findViewById(R.id.tbAutoShareStart);
		tbAutoShareStart.setOnClickListener(this);

		tbAutoShareFinish = (ToggleButton) findViewById(R.id.tbAutoShareFinish);
		tbAutoShareFinish.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbAutoShareStart:
			settings.autoShareStart = tbAutoShareStart.isChecked();
			break;
		case R.id.tbAutoShareFinish:
			settings.autoShareFinish = tbAutoShareFinish.isChecked();
			break;
		}
	}

	/**
	 * Saves both flags each time the screen stops, whether or not they changed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		KKApplication.saveSettings();
	}
}
