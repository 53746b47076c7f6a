/*
 * Builds the log overview: one header per year with its route count, each followed by one row per
 * month with that month's count. Routes are sorted first, and the grouping depends on that order,
 * because a year or month is closed as soon as a different value appears. Each month row carries
 * the index of its first route, which KKLogMonthActivity uses to pick the month. Month rows are
 * buffered in items and flushed into the adapter only after their year header has been added.
 */
package com.mirono.kayaklog.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Vector;

public class KKLogYearActivity extends ListActivity {
	private KKLogAdapter logAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		setContentView(R.layout.activity_log_list);

		int i = 0;
		// The scan below groups only adjacent routes, so it depends on the order sortRoutes
		// leaves.
		KKApplication.getRouteManager().sortRoutes();
		Vector<KKRoute> routes = KKApplication.getRouteManager().routes;

		if (routes.size() == 0)
			return;

		logAdapter = new KKLogAdapter(this);

		KKRoute value = routes.get(0);
		KKRouteConverter rc = new KKRouteConverter(value, usaFormat);
		String year = rc.getYear();
		String month = rc.getMonth();

		int countMonth = 0;
		int countYear = 0;
		ArrayList<KKLogAdapter.Item> items = new ArrayList<KKLogAdapter.Item>();

		// The first pass matches the year and month taken from route 0, so that route is counted
		// like any other.
		for (KKRoute value2 : routes) {
			KKRouteConverter rc1 = new KKRouteConverter(value2, usaFormat);
			String year1 = rc1.getYear();
			String month1 = rc1.getMonth();

			if (year1.compareTo(year) == 0) {
				countYear++;

				if (month1.compareTo(month) == 0) {
					countMonth++;
				} else {
					// month section tagged with the index of its first route
					KKLogAdapter.Item section = new KKLogAdapter.Item(i - countMonth, month, String.valueOf(countMonth));
					items.add(section);

					month = month1;
					countMonth = 1;
				}
			} else {
				// A new year closes the old one: its header goes in first, then its last month
				// row, then the buffered month rows.
				logAdapter.addSeparatorItem(new KKLogAdapter.Item(0, year, String.valueOf(countYear)));

				// Example: routes 0 and 1 in one month and route 2 in the next month of the same
				// year. At i=2 a row with tag 0 and count 2 is added; after the loop i=3, so the
				// last row gets tag 3-1=2 and count 1.
				KKLogAdapter.Item section = new KKLogAdapter.Item(i - countMonth, month, String.valueOf(countMonth));
				items.add(section);
				logAdapter.addItems(items);
				items.clear();

				year = year1;
				month = month1;
				countYear = 1;
				countMonth = 1;
			}
			i++;
		}

		// The last year and month are never closed inside the loop, so they are flushed here.
		logAdapter.addSeparatorItem(new KKLogAdapter.Item(0, year, String.valueOf(countYear)));

		KKLogAdapter.Item section = new KKLogAdapter.Item(i - countMonth, month, String.valueOf(countMonth));
		items.add(section);

		logAdapter.addItems(items);
		setListAdapter(logAdapter);

        LoquellaSDK.translate(this, R.id.TextView01, "Log overview");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);

		Integer number = (Integer) view.getTag();
		// Headers carry 0, as does the row for route 0, which sits at position 1 under the first
		// header.
		if (number != 0 || position == 1) {
			Intent intent = new Intent(this, KKLogMonthActivity.class);
			intent.putExtra("number", number);
			startActivity(intent);
		}
	}
}
