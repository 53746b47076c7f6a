/*
 * Turns one KKWeather sample into display strings, switching units on the usaFormat flag, which
 * setFormat can change after construction. Temperatures go through getTemp and wind speed through
 * getBeaufort; the icon name and drawable id are built from the forecast icon number.
 */
package com.mirono.kayaklog.data;

import android.content.Context;

import com.mirono.kayaklog.service.ManagersService;

public class KKWeatherConvertor {

    private final KKWeather weather;
    private boolean usaFormat;

    public static enum WindColor { GREEN, YELLOW, RED }

    public KKWeatherConvertor(KKWeather weather, boolean usaFormat) {
        this.weather = weather;
        this.usaFormat = usaFormat;
    }

    public void setFormat(boolean usaFormat) {
        this.usaFormat = usaFormat;
    }

    public String getTime() {
        long mills = weather.date.getTime();
        return String.format("%tH:%tM", mills, mills);
    }

    /**
     * Fahrenheit is 1.8 × °C + 32, rounded with no decimals; 20 °C gives "68 F".
     */
    private String getTemp(double value) {
        if(usaFormat)
            return  String.format("%.0f F", 1.8 * value + 32);
        else
            return  String.format("%.0f \u00b0C", value);
    }

    public String getTemperature() {
        return getTemp(weather.temperature);
    }

    public String getFeelsLike() {
        return getTemp(weather.temperatureFeels);
    }

    public String getWindDirection() {
        return String.format("%.0f\u00b0 %s", weather.windDirection, weather.windDirectionName);
    }

    /**
     * US format shows the Beaufort number, 6.0 m/s gives "4 B"; otherwise whole m/s.
     */
    public String getWindSpeed() {
        if(usaFormat)
            return String.format("%01d B", getBeaufort(weather.windSpeed));
        else
          return String.format("%.0f m/s ", weather.windSpeed);
    }

    /**
     * The bounds match getBeaufort, so colour follows the Beaufort force.
     */
    public WindColor getWindColor() {
        if(weather.windSpeed < 7.9)  // Beaufort <= 4
            return KKWeatherConvertor.WindColor.GREEN;
        else if(weather.windSpeed < 10.7)   // Beaufort 5
            return KKWeatherConvertor.WindColor.YELLOW;
        else // Beaufort >= 6
            return KKWeatherConvertor.WindColor.RED;
    }

    public String getIcon() {
        return String.format("meteocons_%02d", weather.forecastIcon);
    }

    public int getDegrees() {
        return (int)weather.windDirection;
    }
    
    /**
     * Looks up the drawable with the same name getIcon builds; getIdentifier returns 0 when no
     * such drawable exists.
     */
    public int getMeteoconsId() {
		 
    	String aDrawableName = String.format("meteocons_%02d", weather.forecastIcon);
    	
	    //Get context 
	    Context ct = ManagersService.getAppContext();

	    //Get resource Id
	    int resId = ct.getResources().getIdentifier(aDrawableName, "drawable", "com.mirono.kayaklog");

	    return resId; 
	 }

    /**
     * Each band's bound in m/s is exclusive: 7.9 m/s is force 5, and 32.6 or more is 12.
     */
    private int getBeaufort(double d) {
        if(d < 0.2)
            return 0;
        else if(d < 1.5)
            return 1;
        else if(d < 3.3)
            return 2;
        else if(d < 5.4)
            return 3;
        else if(d < 7.9)
            return 4;
        else if(d < 10.7)
            return 5;
        else if(d < 13.8)
            return 6;
        else if(d < 17.1)
            return 7;
        else if(d < 20.7)
            return 8;
        else if(d < 24.4)
            return 9;
        else if(d < 28.4)
            return 10;
        else if(d < 32.6)
            return 11;
        else
            return 12;
    }
}
