package com.mirono.kayaklog.data;

import java.util.Date;

/**
 * One forecast point; windSpeed is in m/s.
 */
public class KKWeather {

    public Date date;
    public int forecastIcon;
    public double temperature;
    public double temperatureFeels;
    public String windDirectionName;
    public double windDirection;
    public double windSpeed;

    public KKWeather(Date date, int icon, double temperature, String windDirectionName, double windDirection, double windSpeed) {
        this.date = date;
        this.forecastIcon = icon;
        this.temperature = temperature;
        this.windDirectionName = windDirectionName;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        
        // compute wind chill
        double wind_kmh = windSpeed * 3600.0 / 1000.0;
        // Wind chill index with temperature in °C and wind in km/h; it holds at or below 10 °C with
        // wind above 4.8 km/h, elsewhere the air feels as warm as it is.
        if (temperature <= 10 && wind_kmh > 4.8)
            temperatureFeels = 13.12 + 0.6215 * temperature - 11.37 * Math.pow(wind_kmh, 0.16) + 0.3965 * temperature * Math.pow(wind_kmh, 0.16);
        else
            temperatureFeels = temperature;
    }

    /**
     * Leaves all numbers at zero and the direction name as "N".
     */
    public KKWeather() {
    	windDirectionName = "N";
	}


}
