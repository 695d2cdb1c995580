/*
 * WeatherItemView is one row of a weather forecast: a LinearLayout that inflates its child views
 * into itself on construction and keeps references to them. Each public setter forwards one value
 * to its child view.
 */
package de.mirorix.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.util.ImageUtils;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class WeatherItemView extends LinearLayout {
  
  private TextView timeView;
  private TextView forecastView;
  private ImageView forecastImageView;
  private TextView valuesView;

  public WeatherItemView(Context context) {
    super(context);
    initViews(context);
  }

  public void setTime(final String timeText) {
    timeView.setText(timeText);
  }

  public void setForecast(final String forecast) {
    forecastView.setText(forecast);
  }

  public void setForecastImage(final int imageResId) {
    // A resource id of 0 means no image, so the call is skipped and any earlier image stays in
    // place.
    if (imageResId != 0) {
      ImageUtils.setImage(getContext(), forecastImageView, imageResId);
    }
  }

  public void setWeatherValues(final String values) {
    valuesView.setText(values);
  }

  private void initViews(final Context context) {
    // Runs from the constructor so that every child reference is set before any setter can be
    // called.
    ContentView v = ContentView.inflate(R.layout.weather_item_view, context, this);
    timeView = (TextView) v.findView(R.id.weather_item_time);
    forecastView = (TextView) v.findView(R.id.weather_item_forecast);
    forecastImageView = (ImageView) v.findView(R.id.weather_item_image);
    valuesView = (TextView) v.findView(R.id.weather_item_values);
  }
}
