/*
 * Lists weather favorites on top of BaseFavoriteAdapter. Favorites that are not local count as
 * remote. Each row shows an icon, a title and, for local favorites with valid weather, a location
 * subtitle.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.WeatherFavorite;

public class WeatherFavoriteAdapter extends BaseFavoriteAdapter<WeatherFavorite> {

    public WeatherFavoriteAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean isRemoteFavorite(WeatherFavorite weatherFavorite) {
        // A null favorite counts as not remote.
        return weatherFavorite != null && !weatherFavorite.isLocal();
    }

    @Override
    protected SnippetViewHolder<WeatherFavorite> createViewHolder(Context context, ViewGroup parent, int viewType) {
        return new WeatherFavoriteViewHolder(context, parent);
    }

    private class WeatherFavoriteViewHolder extends SnippetViewHolder<WeatherFavorite> {

        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        public WeatherFavoriteViewHolder(Context context, ViewGroup parent) {
            super(R.layout.weather_list_item, context, parent);
            iconView = (ImageView) getHolder().findView(R.id.weather_list_item_icon);
            titleView = (TextView) getHolder().findView(R.id.weather_list_item_text);
            subtitleView = (TextView) getHolder().findView(R.id.weather_list_item_subtext);
        }

        @Override
        public void bind(WeatherFavorite weatherFavorite, int position) {
            // The weather's own image id is used only when the weather is valid and has an image.
            // Otherwise a fixed drawable id is the fallback.
            String imageUri = weatherFavorite.hasValidWeather() && weatherFavorite.getWeather().hasImage() ?
                    "drawable://" + weatherFavorite.getWeather().getImageId() : "drawable://2131231266";
            loadImage(imageUri, iconView);
            titleView.setText(weatherFavorite.getTitle());
            // The subtitle appears only for local favorites with valid weather. The title gets one
            // line when the subtitle shows and two lines otherwise.
            if (weatherFavorite.isLocal() && weatherFavorite.hasValidWeather()) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(weatherFavorite.getWeather().getLocation());
                titleView.setMaxLines(1);
            } else {
                subtitleView.setVisibility(View.GONE);
                titleView.setMaxLines(2);
            }
        }


    }

}
