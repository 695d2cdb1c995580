/*
 * Renders avalanche report regions as list rows. The adapter only supplies a holder to the base
 * adapter. Each holder looks up its four views once from the region layout and fills them on every
 * bind: the region's own image, a condition icon, the name, and either the date or a fallback
 * text.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.AvalancheReport;

public class AvalancheRegionAdapter extends BaseFavoriteAdapter<AvalancheReport.AvalancheRegion> {

    public AvalancheRegionAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<AvalancheReport.AvalancheRegion> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new AvalancheRegionHolder(context, parent);
    }

    private class AvalancheRegionHolder extends SnippetViewHolder<AvalancheReport.AvalancheRegion> {

        /**
         * These field initializers run after the superclass constructor, which receives the layout
         * id, has returned, so getHolder() can already find the views.
         */
        private ImageView imageView = (ImageView) getHolder().findView(R.id.list_item_image);
        private ImageView iconView = (ImageView) getHolder().findView(R.id.list_item_icon);
        private TextView titleView = (TextView) getHolder().findView(R.id.list_item_title);
        private TextView dateView = (TextView) getHolder().findView(R.id.list_item_date);

        public AvalancheRegionHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_avalanche_region, context, parent);
        }

        @Override
        public void bind(AvalancheReport.AvalancheRegion avalancheRegion, int position) {
            loadImage(avalancheRegion.getImageUri(), imageView);
            // The icon URL is built from the same fixed key on every bind, so every row shows the
            // same icon whatever region is bound.
            String imageUri = new ImageUrlBuilder("currentCondition").getUrl();
            loadImage(imageUri, iconView);
            titleView.setText(avalancheRegion.getName());
            String datum = avalancheRegion.getDateString();
            // A missing date shows the localized "unknown" string, so the view never keeps a date
            // from an earlier bind.
            if (datum != null) {
                dateView.setText(datum);
            } else {
                dateView.setText(R.string.unbekannt);
            }
        }
    }


}
