/*
 * Lists every logged route that falls in the same year and month as the route at index "number",
 * under one header showing the month and how many routes match. Year and month are compared as the
 * strings KKRouteConverter produces, so matching routes need not sit next to each other in the
 * route list. Tapping a route row opens KKLogDetailsActivity for that route's index.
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

public class KKLogMonthActivity extends ListActivity {
	private KKLogAdapter logAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		setContentView(R.layout.activity_log_list);

		int i = 0;
		int number = getIntent().getIntExtra("number", 0);
		Vector<KKRoute> routes = KKApplication.getRouteManager().routes;

		// With no routes the screen keeps its empty layout and no adapter is set.
		if (routes.size() == 0)
			return;

		// The extra is an index into routes, as carried by the year screen's month rows.
		KKRoute route = routes.get(number);
		KKRouteConverter rc = new KKRouteConverter(route, usaFormat);
		String year = rc.getYear();
		String month = rc.getMonth();

		int countMonth = 0;
		ArrayList<KKLogAdapter.Item> items = new ArrayList<KKLogAdapter.Item>();

		for (KKRoute value : routes) {
			KKRouteConverter rc1 = new KKRouteConverter(value, usaFormat);
			String year1 = rc1.getYear();
			String month1 = rc1.getMonth();

			if (year1.compareTo(year) == 0 && month1.compareTo(month) == 0) {
				countMonth++;

				String name = value.name;
				// Unnamed routes are listed by their start time.
				if (name.length() == 0)
					name = rc1.getStartTime();

				// i counts every route, matched or not, so each row carries the route's index in
				// routes; for example, a match at position 5 gets 5.
				KKLogAdapter.Item item = new KKLogAdapter.Item(i, rc1.getDateList(), name);
				items.add(item);
			}
			i++;
		}

		logAdapter = new KKLogAdapter(this);
		logAdapter.addSeparatorItem(new KKLogAdapter.Item(0, month, String.valueOf(countMonth)));
		logAdapter.addItems(items);
		setListAdapter(logAdapter);

        LoquellaSDK.translate(this, R.id.TextView01, "Log overview");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);

		Integer number = (Integer) view.getTag();
		// The header is built with 0, and so is the row for route 0, so a 0 opens details only at
		// position 1, the first row under the header.
		if (number != 0 || position == 1) {
			Intent intent = new Intent(this, KKLogDetailsActivity.class);
			intent.putExtra("number", number);
			startActivity(intent);
		}
	}

}
