/*
 * An adapter renders each forecast entry through KKWeatherConvertor with the current unit setting.
 * The activity fills the adapter from the weather provider at creation and registers as its
 * listener, so each later forecast replaces all rows. The listener is removed in onDestroy.
 */
package com.mirono.kayaklog.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKWeather;
import com.mirono.kayaklog.data.KKWeatherConvertor;
import com.mirono.kayaklog.data.KKWeatherListener;
import com.flurry.android.FlurryAgent;

import java.util.Vector;

/**
 * The forecast, one row an hour, each row coloured by the wind's strength.
 */
public class KKWeatherActivity extends ListActivity implements KKWeatherListener {

	private ArrayAdapter<KKWeather> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);

		adapter = new ArrayAdapter<KKWeather>(this, R.layout.item_weather) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are recycled, so every field and the background are set again for each
				// position; otherwise old values would show.
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.item_weather, parent, false);
				// Settings are read per row, so a unit change shows at the next redraw.
				KKWeatherConvertor conv = new KKWeatherConvertor(getItem(position), KKApplication.getSettings().USAFormat);
				((TextView) view.findViewById(R.id.tvTime)).setText(conv.getTime());
				((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(conv.getMeteoconsId());
				((TextView) view.findViewById(R.id.tvTemperature)).setText(conv.getTemperature());
				((TextView) view.findViewById(R.id.tvFellsLike)).setText(conv.getFeelsLike());
				((TextView) view.findViewById(R.id.tvWindDirection)).setText(conv.getWindDirection());
				((TextView) view.findViewById(R.id.tvWindSpeed)).setText(conv.getWindSpeed());
				// The background follows the wind colour: GREEN, YELLOW or RED, each with its own
				// drawable.
				switch (conv.getWindColor()) {
				case GREEN:
					view.setBackgroundResource(R.drawable.weather_green_alert);
					break;
				case YELLOW:
					view.setBackgroundResource(R.drawable.weather_blue_alert);
					break;
				case RED:
					view.setBackgroundResource(R.drawable.weather_red_alert);
					break;
				}
				return view;
			}
		};
		setListAdapter(adapter);
		// Filled once from the current list before registering, so rows show without waiting for
		// an update.
		weatherUpdated(KKApplication.getWeatherProvider().getWeatherList());
		KKApplication.getWeatherProvider().addListener(this);

		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	public void weatherUpdated(Vector<KKWeather> weatherList) {
		// clear and addAll each notify the list by default, so the rows are redrawn.
		adapter.clear();
		adapter.addAll(weatherList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering keeps the provider from updating the adapter of a destroyed activity.
		KKApplication.getWeatherProvider().removeListener(this);
	}
}
