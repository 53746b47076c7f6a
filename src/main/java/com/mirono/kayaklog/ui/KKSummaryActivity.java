/*
 * Shows the current route's time, distance, speeds and units through a KKRouteConverter built once
 * in onCreate, so the values are fixed when the screen opens. Labels get translated texts. One
 * button saves the route under the typed name and the other deletes it; both then close the
 * screen. Each creation is logged as an analytics event.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.flurry.android.FlurryAgent;

/**
 * Summary of the route just stopped: it is saved under a name, or deleted.
 */
public class KKSummaryActivity extends Activity implements View.OnClickListener {

	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);

		// The route manager must have a current route here, since every converter getter reads it.
		KKRouteConverter rc = new KKRouteConverter(KKApplication.getRouteManager().getCurrentRoute(),
				KKApplication.getSettings().USAFormat);
		((TextView) findViewById(R.id.tvDuration)).setText(rc.getTravelTime());
		((TextView) findViewById(R.id.tvDistance)).setText(rc.getDistance());
		((TextView) findViewById(R.id.tvAverageSpeed)).setText(rc.getAverageSpeed());
		((TextView) findViewById(R.id.tvTopSpeed)).setText(rc.getTopSpeed());
		((TextView) findViewById(R.id.tvKm1)).setText(rc.getDistanceUnit());
		((TextView) findViewById(R.id.tvKmt1)).setText(rc.getSpeedUnit());
		((TextView) findViewById(R.id.tvKmt2)).setText(rc.getSpeedUnit());

		// Labels are translated only after the values above are filled. Each call pairs a view id
		// with its English text.
		LoquellaSDK.translate(this, R.id.TextView02, "TRAVEL TIME");
		LoquellaSDK.translate(this, R.id.textView1, "TRAVEL DISTANCE");
		LoquellaSDK.translate(this, R.id.textView7, "AVERAGE SPEED");
		LoquellaSDK.translate(this, R.id.tvTopSpeedInfo, "TOP SPEED");
		LoquellaSDK.translate(this, R.id.etName, "Name");
		LoquellaSDK.translate(this, R.id.btnSave, "Save");
		LoquellaSDK.translate(this, R.id.btnDelete, "Delete");

		etName = (EditText) findViewById(R.id.etName);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);

		// The event name is the class's simple name. It is logged on every onCreate, including
		// recreation.
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			// The typed text is passed as it is, even if empty, with no listener. The toast
			// appears right away, before any save result.
			KKApplication.getRouteManager().saveCurrentRoute(etName.getText().toString(), null);
			Toast.makeText(this, KKText.ROUTE_SAVE, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.btnDelete:
			// Deletes without asking for confirmation.
			KKApplication.getRouteManager().deleteCurrentRoute();
			finish();
			break;
		}
	}
}
