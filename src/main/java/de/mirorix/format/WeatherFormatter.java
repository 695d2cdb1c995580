/*
 * Builds a weather summary: the forecast on its own line when there is one, then the maximum and
 * minimum temperatures as "max / min". Both temperatures are rendered by the formatter fetched
 * from AppServices when the object is constructed.
 */
package de.mirorix.format;

import android.content.Context;

import com.outdooractive.units.TemperatureFormatter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.Weather;

public class WeatherFormatter {

    private Context context;
    private TemperatureFormatter temperatureFormatter;

    WeatherFormatter(Context context) {
        this.context = context;
        this.temperatureFormatter = AppServices.get(context).getTemperatureFormatter();
    }

    public static WeatherFormatter create(Context context) {
        return new WeatherFormatter(context);
    }
    
    public String formatWeather(Weather weather) {
    	if (weather != null) {
    		final StringBuilder sb = new StringBuilder();
    		if (weather.hasForecast()) {
    			sb.append(weather.getForecast()).append("\n");
    		}
    		sb.append(temperatureFormatter.format(weather.getMaxTemperature()))
    		.append(" / ")
    		.append(temperatureFormatter.format(weather.getMinTemperature()));

            return sb.toString();
    	}
    	// A null Weather gives the localized "no information" message instead of an empty string.
    	return context.getString(R.string.Keine_Wetterinformationen_verfuegbar);
    }
}
