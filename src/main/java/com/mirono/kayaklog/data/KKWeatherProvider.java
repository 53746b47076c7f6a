/*
 * Fetches an hourly forecast for the device's position and hands it to registered
 * KKWeatherListener objects. A refresh starts by subscribing to the location provider; the next
 * fix unsubscribes and runs WeatherTask, which downloads and parses the XML forecast off the main
 * thread. On success onPostExecute replaces weatherList, announces it and records the time; on
 * failure the old list stays and listeners hear nothing. inProgress keeps a second refresh from
 * subscribing while one is pending.
 */
package com.mirono.kayaklog.data;

import android.location.Location;
import android.os.AsyncTask;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.service.ManagersService;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class KKWeatherProvider implements KKLocationListener{

    private Vector<KKWeatherListener> listeners = null;
    private Vector<KKWeather> weatherList = null;
    /**
     * Starts at 0, so the first addListener always triggers a refresh.
     */
    private  long lastUpdateTime = 0;
    private boolean inProgress;

    public KKWeatherProvider() {
        listeners = new Vector<KKWeatherListener>();
        weatherList = new Vector<KKWeather>();
        inProgress = false;
    }

    /**
     * The first entry is the nearest forecast hour; null until a fetch succeeds.
     */
    public KKWeather getWeather() {
        if(weatherList.size() > 0)
            return weatherList.get(0);
        return null;
    }

    public Vector<KKWeather> getWeatherList() {
        return weatherList;
    }

    public void addListener(KKWeatherListener w) {
        listeners.add(w);
        Date date = new Date();
        // Since lastUpdateTime changes only on success, a failed fetch lets the next addListener
        // retry at once.
        if(date.getTime() - lastUpdateTime > 900000)  // 15 min
            updateWeather();
    }

    public void removeListener(KKWeatherListener w) {
        listeners.remove(w);
    }

    public void removeAllListeners() {
        listeners.removeAllElements();
    }

    public void updateWeather() {
        if(!inProgress) {
            inProgress = true;
            KKLocationProvider locationProvider = ManagersService.getLocationProvider();
            locationProvider.addListener(this);
        }
    }

    /**
     * Uses the last known fix directly when there is one, skipping the wait for a new location;
     * inProgress is not set on this path.
     */
    public void firstUpdateWeather() {
        Location location = ManagersService.getLocationProvider().getLastLocation();
        if(location != null) {
            WeatherTask weatherTask = new WeatherTask(location);
            weatherTask.execute();
        }
        else
            updateWeather();
    }

    public void locationChanged(Location l) {
        // Unsubscribing first makes each refresh use a single fix.
        ManagersService.getLocationProvider().removeListener(this);
        WeatherTask weatherTask = new WeatherTask(l);
        weatherTask.execute();
    }

    private void announce() {
        for (KKWeatherListener w : listeners) {
            // Listeners get the provider's own vector, which a later refresh replaces rather than
            // changes.
            w.weatherUpdated(weatherList);
        }
        Date date = new Date();
        lastUpdateTime = date.getTime();
    }

    private class WeatherTask extends AsyncTask<Void, Void, Void> {

        Vector<KKWeather> wList;
        boolean error = false;
        Location location;

        public WeatherTask(Location location) {
            this.location = location;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Any of the three failures only sets error, so onPostExecute keeps the previous list.
            try {
                wList = weatherWithLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
            } catch (IOException e) {
                error = true;
                KKUtils.log("KAYAK KKWeatherProvider doInBackground", "error : " + e.toString());
            } catch (JDOMException e) {
                error = true;
                KKUtils.log("KAYAK KKWeatherProvider doInBackground", "error : " + e.toString());
            } catch (ParseException e) {
                error = true;
                KKUtils.log("KAYAK KKWeatherProvider doInBackground", "error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(error) {
                KKUtils.log("KAYAK KKWeatherManager onPostExecute", "update error");
                error = false;
            }
            else {
                weatherList = wList;
                KKUtils.log("KAYAK KKWeatherManager onPostExecute", "weather updated");
                announce();
            }
            // Cleared on both outcomes so a later updateWeather can subscribe again.
            inProgress = false;
        }

        /**
         * Builds at most 24 hourly KKWeather entries. A time element carrying temperature is
         * accepted when its "to" time is at least one hour past the last accepted one, and its
         * temperature and wind are held; the next time element then supplies the symbol number for
         * that entry.
         */
        private Vector<KKWeather> weatherWithLocation(double latitude, double longitude, double altitude) throws IOException, JDOMException, ParseException {
            Vector<KKWeather> list = new Vector<KKWeather>();
            String urlString = String.format("https://api.met.no/weatherapi/locationforecast/1.9/?lat=%f;lon=%f;msl=%d", latitude, longitude, Math.round(altitude));
            // %f follows the default locale and may write a decimal comma, so commas become dots;
            // the parameters are separated by semicolons, which this leaves alone.
            urlString = urlString.replace(",", ".");
            URL url = new URL(KKUtils.server(urlString));

            SAXBuilder jdomBuilder = new SAXBuilder();
            // never resolve external entities of the response
            jdomBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document jdomDocument = jdomBuilder.build(url);

            Element rootElement = jdomDocument.getRootElement();
            Element product = rootElement.getChild("product");
            List<Element> times = product.getChildren("time");
            DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormater.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dateTo = null;
            String windDirectionName = null;
            double tempr = 0.0;
            double windDirection = 0.0;
            double windSpeed = 0.0;
            boolean weatherReady = false;
            long toTime = 0;
            for (Element ts : times) {
                Element location = ts.getChild("location");
                if(weatherReady) {
                    int symbolNumber = Integer.valueOf(location.getChild("symbol").getAttributeValue("number"));
                    KKWeather w = new KKWeather(dateTo, symbolNumber, tempr, windDirectionName, windDirection, windSpeed);
                    list.add(w);
                    if(list.size() >= 24)
                        return list;
                    weatherReady = false;

                }
                else {
                    Element temperature = location.getChild("temperature");
                    if(temperature != null) {
                        dateTo = dateFormater.parse(ts.getAttributeValue("to"));
                        long currentTime = dateTo.getTime();
                        // toTime starts at 0, so the first temperature element is always taken;
                        // with a 10:00 entry accepted, 10:30 is skipped and 11:00 accepted.
                        if(currentTime - toTime >= 3600000) {
                            weatherReady = true;
                            toTime = currentTime;
                            tempr = Double.parseDouble(temperature.getAttributeValue("value"));
                            Element windDirectionElement = location.getChild("windDirection");
                            windDirectionName = windDirectionElement.getAttributeValue("name");
                            windDirection = Double.parseDouble(windDirectionElement.getAttributeValue("deg"));
                            Element windSpeedElement = location.getChild("windSpeed");
                            windSpeed = Double.parseDouble(windSpeedElement.getAttributeValue("mps"));
                        }
                    }
                }
            }
            return list;
        }
    }
}
