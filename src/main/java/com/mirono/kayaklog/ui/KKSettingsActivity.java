/*
 * Settings screen that shows the current user's name, a US units toggle, a link to the share
 * settings and a logout dialog. The toggle writes straight into the shared KKSettings object,
 * which onStop saves to storage. Logout saves pending requests, clears and saves the user, resets
 * the application flags, stops both services and returns to the login screen.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.KKTimer;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.data.KKUser;
import com.mirono.kayaklog.service.ManagersService;
import com.flurry.android.FlurryAgent;

public class KKSettingsActivity extends Activity implements View.OnClickListener {

	private TextView tvProfile;
	private KKSettings settings;
	private ToggleButton tbUsaFormat;

	public double latitude;
	public double longitude;
	
	/**
	 * The user from getCurrentUser must not be null here, because its name is read directly.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initView();

		// This is the application's own settings object, not a copy, so onClick changes it
		// directly and onStop saves it.
		settings = KKApplication.getSettings();
		tbUsaFormat.setChecked(settings.USAFormat);

		KKUser user = KKApplication.getCurrentUser();
		tvProfile.setText(user.name);

		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initView() {
		tbUsaFormat = (ToggleButton) findViewById(R.id.tbUsaFormat);
		tbUsaFormat.setOnClickListener(this);
		LinearLayout llProfile = (LinearLayout) findViewById(R.id.llProfile);
		llProfile.setOnClickListener(this);
		findViewById(R.id.llShare).setOnClickListener(this);
		tvProfile = (TextView) findViewById(R.id.tvProfile);

		LoquellaSDK.translate(this, R.id.textView1, "Settings");
		LoquellaSDK.translate(this, R.id.tvSettingsGenerelHeader, "Geneal");
		LoquellaSDK.translate(this, R.id.TextView07, "US Units and Formats");
		LoquellaSDK.translate(this, R.id.tvLogoutText, "Logout:");
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llProfile:
			makeDialogProfile(KKSettingsActivity.this, KKText.APP_DISCONNECT);
			break;
		case R.id.llShare:
			startActivity(new Intent(this, KKSettingsShareActivity.class));
			break;
		case R.id.tbUsaFormat:
			// The toggle's new checked state is stored at once; it is saved to storage only when
			// the screen stops.
			settings.USAFormat = ((ToggleButton) view).isChecked();
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		KKApplication.saveSettings();
	}

	/**
	 * Builds a dialog from dialog_2 on a transparent background, shows the given text, and labels
	 * its buttons with translated "Logout" and "Cancel".
	 */
	private void makeDialogProfile(final Context ctx, String string) {
		final Dialog dialog = new Dialog(ctx);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_2);

		TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
		tvText.setText(string);

		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setText(LoquellaSDK.sharedInstance.translate("Logout"));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the pending requests, logs out, clears and saves the user, resets the app
				// flags, and then stops both services.
				KKApplication.getServerApi().saveRequest();
				KKApplication.getServerApi().logout();
				KKApplication.getSettings().clearUser();
				KKApplication.saveSettings();

				dialog.dismiss();
				KKApplication.EXIT_APP = false;
				KKApplication.IS_STARTED = false;
				KKApplication.ON_LOADING = true;

				Intent service = new Intent(ctx, ManagersService.class);
				stopService(service);
				Intent intent = new Intent(ctx, KKLoginActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing login screen in
				// the task instead of stacking a new screen on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				Intent i = new Intent(ctx, KKTimer.class);
				stopService(i);
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setText(LoquellaSDK.sharedInstance.translate("Cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Only passes the result on to the superclass.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
