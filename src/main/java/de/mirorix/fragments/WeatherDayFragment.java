/*
 * Displays one day of a weather forecast passed in as a Parcelable WeatherDay. The day is read
 * from the saved state or the fragment arguments under the same key and kept in a field so it
 * survives recreation. showWeatherDay then renders it into header text views, a set of detail rows
 * and one row per forecast period.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.WeatherDay;
import de.mirorix.images.WeatherPeriod;
import de.mirorix.views.KeyValueRowView;
import de.mirorix.views.WeatherItemView;

public class WeatherDayFragment extends BaseFragment {

	/**
	 * The same key serves both arguments and saved state, so a caller must put the WeatherDay
	 * under it.
	 */
	private static final String BUNDLE_KEY_WEATHER_DAY = "weatherDay";
	private TextView dateView;
	private TextView locationView;
	private TextView maxTemperatureView;
	private TextView minTemperatureView;
	private LinearLayout periodLayout;
	private WeatherDay weatherDay;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weather_day, container, false);

		dateView = (TextView) view.findViewById(R.id.weather_date);
		locationView = (TextView) view.findViewById(R.id.weather_location);
		maxTemperatureView = (TextView) view.findViewById(R.id.weather_max_temperature);
		minTemperatureView = (TextView) view.findViewById(R.id.weather_min_temperature);
		periodLayout = (LinearLayout) view.findViewById(R.id.weather_period_layout);

		// Saved state wins over arguments, so a restored fragment shows the day it last held.
		if (savedInstanceState != null) {
			weatherDay = savedInstanceState.getParcelable(BUNDLE_KEY_WEATHER_DAY);
		} else if (getArguments() != null) {
			weatherDay = getArguments().getParcelable(BUNDLE_KEY_WEATHER_DAY);
		}

		// With no day in either bundle, the views stay as inflated.
		if (weatherDay != null) {
			showWeatherDay(weatherDay);
		}
		return view;
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the field even when it is null, and a null then comes back on the next creation.
		outState.putParcelable(BUNDLE_KEY_WEATHER_DAY, weatherDay);
		super.onSaveInstanceState(outState);
	}

	private void showWeatherDay(WeatherDay weatherDay) {
		dateView.setText(weatherDay.getDate());
		locationView.setText(weatherDay.getLocation());
		maxTemperatureView.setText(getFormatterProvider().getTemperatureFormatter().format(weatherDay.getMaxTemperature()));
		minTemperatureView.setText(getFormatterProvider().getTemperatureFormatter().format(weatherDay.getMinTemperature()));

		// Clearing first lets showWeatherDay run again without duplicating rows.
		periodLayout.removeAllViews();

		// Rows are added in a fixed order: wind with its image and detail text, then
		// precipitation, snowfall and snow line, followed by the periods.
		KeyValueRowView windRow = createDetailRow(R.string.Wind,  getFormatterProvider().getWindFormatter().formatWind(weatherDay.getWind()));
		windRow.setImage(weatherDay.getWindImage());
		windRow.setMoreInfoText(getFormatterProvider().getUnitFormatter().formatMeasurement(weatherDay.getWindDetail()));
		periodLayout.addView(windRow);

		periodLayout.addView(createDetailRow(R.string.Niederschlag, getFormatterProvider().getUnitFormatter().format(weatherDay.getPrecipitation())));
		periodLayout.addView(createDetailRow(R.string.Schneefall, getFormatterProvider().getUnitFormatter().formatSnowfall(weatherDay.getSnowfall())));
		// The snow line value is cast to float before formatting.
		periodLayout.addView(createDetailRow(R.string.Schneefallgrenze, getFormatterProvider().getUnitFormatter().formatMeasurement((float) weatherDay.getSnowLine())));

		for (WeatherPeriod weatherPeriod : weatherDay.getPeriods()) {
			View periodView = createPeriodView(getActivity(), weatherPeriod);
			periodLayout.addView(periodView);
		}
	}

	private KeyValueRowView createDetailRow(int keyResId, String value) {
		KeyValueRowView keyValueRowView = new KeyValueRowView(getActivity());
		keyValueRowView.setKeyText(keyResId);
		keyValueRowView.setValueText(value);
		return keyValueRowView;
	}

	private View createPeriodView(Context context, WeatherPeriod weatherPeriod) {
		WeatherItemView forecastItemView = new WeatherItemView(context);
		forecastItemView.setTime(weatherPeriod.getTime());
		forecastItemView.setForecast(weatherPeriod.getForecast());
		forecastItemView.setForecastImage(weatherPeriod.getForecastImage());
		// Temperature and precipitation are formatted together into a single text for the period
		// view.
		forecastItemView.setWeatherValues(getFormatterProvider().getUnitFormatter().format(weatherPeriod.getTemperature(), weatherPeriod.getPrecipitation()));
		return forecastItemView;
	}
}
