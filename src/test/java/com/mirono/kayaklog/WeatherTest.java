/*
 * Tests weather: the test server serves a locationforecast XML that KKWeatherProvider fetches
 * after a location fix. The result is shown on the log screen and on the weather list with
 * wind-colour alerts, in metric or US units. Each test starts logged in with a three-point
 * forecast. Later fetches are triggered by updateWeather followed by a new fix, and a failed fetch
 * must leave the provider's list untouched.
 */
package com.mirono.kayaklog;

import android.view.View;

import com.mirono.kayaklog.data.KKWeather;
import com.mirono.kayaklog.data.KKWeatherConvertor;
import com.mirono.kayaklog.data.KKWeatherProvider;
import com.mirono.kayaklog.ui.KKLogActivity;
import com.mirono.kayaklog.ui.KKWeatherActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends KKAppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A locationforecast 1.9 document: hourly points with these temperatures and wind speeds. */
    private File forecast(double[] temperatures, double[] winds) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><weatherdata><product class=\"pointData\">");
        for (int h = 0; h < temperatures.length; h++) {
            String to = String.format("2026-12-13T%02d:00:00Z", h);
            xml.append("<time datatype=\"forecast\" from=\"").append(to).append("\" to=\"").append(to).append("\"><location>")
                    .append("<temperature unit=\"celsius\" value=\"").append(temperatures[h]).append("\"/>")
                    .append("<windDirection deg=\"225.0\" name=\"SW\"/><windSpeed mps=\"").append(winds[h]).append("\"/></location></time>")
                    .append("<time datatype=\"forecast\" from=\"").append(to).append("\" to=\"").append(to)
                    .append("\"><location><symbol id=\"Cloud\" number=\"").append(h % 15 + 1).append("\"/></location></time>");
        }
        // TemporaryFolder removes the files after each test.
        File file = folder.newFile();
        Files.write(file.toPath(), xml.append("</product></weatherdata>").toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private KKWeatherProvider provider;

    @Before
    public void loggedIn() throws Exception {
        account("ann@kayak.no", "secret", "Ann Paddler");
        // Three hourly points at 5, 6 and 7 °C with winds of 4, 9 and 12 m/s.
        server.forecast = forecast(new double[] { 5, 6, 7 }, new double[] { 4, 9, 12 });
        login("ann@kayak.no", "secret");
        provider = KKApplication.getWeatherProvider();
    }

    @Test
    public void theFirstFixFetchesTheForecastThatTheLogScreenShows() throws Exception {
        KKLogActivity log = Robolectric.buildActivity(KKLogActivity.class).setup().get();
        fix(1, 59.9, 0);
        // The first fix triggers the fetch, and the log screen then shows the first point, 5 °C.
        KKHost.idleUntil(() -> "5 °C".equals(text(log, R.id.tvTemperature)));
        // The feels-like text comes from KKWeather's own value for 5 °C and 4 m/s, so the test
        // does not fix the wind-chill formula.
        String feels = String.format("%.0f °C", new KKWeather(null, 1, 5, "SW", 225, 4).temperatureFeels);
        assertEquals(Arrays.asList(feels, "225° SW", "4 m/s "), Arrays.asList(text(log, R.id.tvFellsLike),
                text(log, R.id.tvWindDirection), text(log, R.id.tvWindSpeed)));
        // A 4 m/s wind gets the green alert, and symbol number 1 gets meteocons_01.
        assertEquals(R.drawable.weather_green_alert, shadowOf(log.findViewById(R.id.llWindColor).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.meteocons_01, shadowOf(((android.widget.ImageView) log.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

        KKApplication.getSettings().USAFormat = true;
        log.weatherUpdated(provider.getWeatherList());
        // In US format, 5 °C × 9/5 + 32 = 41 F, and 4 m/s shows as force 3 on the Beaufort scale.
        assertEquals("41 F 3 B", text(log, R.id.tvTemperature) + " " + text(log, R.id.tvWindSpeed));
        // A single point with 11 m/s must replace the list and turn the alert red.
        server.forecast = forecast(new double[] { 5 }, new double[] { 11 });
        provider.updateWeather();
        fix(10, 59.91, 0);
        KKHost.idleUntil(() -> provider.getWeatherList().size() == 1);
        assertEquals(R.drawable.weather_red_alert, shadowOf(log.findViewById(R.id.llWindColor).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theWeatherScreenListsThePointsAndFollowsANewerForecast() throws Exception {
        fix(1, 59.9, 0);
        KKHost.idleUntil(() -> provider.getWeatherList().size() == 3);
        KKWeatherActivity screen = Robolectric.buildActivity(KKWeatherActivity.class).setup().get();
        // populateItems makes the ListView create its rows so that getChildAt can return them.
        shadowOf(screen.getListView()).populateItems();
        assertEquals(3, screen.getListView().getChildCount());
        View row = screen.getListView().getChildAt(2);
        // Row 2 is the third point, at 7 °C with 12 m/s, which gets the red alert. Row 1 has 9
        // m/s, which gets blue.
        assertEquals(Arrays.asList(new KKWeatherConvertor(provider.getWeatherList().get(2), false).getTime(), "7 °C"),
                KKHost.texts(row).subList(0, 2));
        assertEquals(R.drawable.weather_red_alert, shadowOf(row.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.weather_blue_alert, shadowOf(screen.getListView().getChildAt(1).getBackground()).getCreatedFromResId());

        server.forecast = forecast(new double[] { 1, 2, 3, 4 }, new double[] { 1, 1, 1, 1 });
        provider.updateWeather();
        fix(10, 59.91, 0);
        KKHost.idleUntil(() -> screen.getListAdapter().getCount() == 4);
        // At 1 m/s the feels-like value equals the 4 °C temperature.
        assertEquals(4, provider.getWeatherList().get(3).temperatureFeels, 0);   // 1 m/s: no wind chill
    }

    @Test
    public void aFailedFetchKeepsTheListAndARecentOneIsNotRepeated() throws Exception {
        fix(1, 59.9, 0);
        KKHost.idleUntil(() -> provider.getWeatherList().size() == 3);
        // The later assertSame checks the very same Vector object, not just equal contents.
        Vector<KKWeather> fetched = provider.getWeatherList();

        // Neither a missing forecast (null) nor an empty file may replace the fetched list.
        server.forecast = null;
        provider.updateWeather();
        fix(10, 59.91, 0);
        Thread.sleep(300);
        server.forecast = folder.newFile();
        provider.updateWeather();
        fix(10, 59.92, 0);
        Thread.sleep(300);
        KKHost.idle();
        assertSame(fetched, provider.getWeatherList());

        // A valid forecast is available again, yet opening the weather screen and a new fix so
        // soon after the last fetch must not fetch again, so the list is still the same object.
        server.forecast = forecast(new double[] { 1 }, new double[] { 1 });
        Thread.sleep(300);
        Robolectric.buildActivity(KKWeatherActivity.class).setup();
        fix(10, 59.93, 0);
        Thread.sleep(300);
        KKHost.idle();
        assertSame(fetched, provider.getWeatherList());
    }
}
