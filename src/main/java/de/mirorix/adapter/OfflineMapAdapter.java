/*
 * Shows saved offline maps as rows using the GPX list layout. The title comes from the entry's
 * description, the second text line is hidden, and the icon shows a map snapshot or a grey map
 * drawable.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageLoader;
import de.mirorix.saveoffline.OfflineEntryManager;

/**
 * OfflineMap Adapter
 */
public class OfflineMapAdapter extends BaseFavoriteAdapter<OfflineEntryManager.OfflineMapEntry> {

    public OfflineMapAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<OfflineEntryManager.OfflineMapEntry> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new OfflineMapHolder(context, parent);
    }

    private class OfflineMapHolder extends SnippetViewHolder<OfflineEntryManager.OfflineMapEntry> {

        private ImageView iconView = (ImageView) getHolder().findView(R.id.gpxItemIcon);
        private TextView titleView = (TextView) getHolder().findView(R.id.gpxItemTitle);
        private TextView distanceView = (TextView) getHolder().findView(R.id.gpxItemDistance);

        public OfflineMapHolder(Context context, ViewGroup parent) {
            super(R.layout.gpx_list_item, context, parent);
        }

        @Override
        public void bind(OfflineEntryManager.OfflineMapEntry offlineMapEntry, int position) {

            titleView.setText(offlineMapEntry.description);
            // The layout's distance view is hidden because this row shows only the description.
            distanceView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            // The snapshot URI is resolved through the context. Null means no snapshot, and the
            // grey map drawable is set directly. The same drawable id is passed to
            // displayImageWithWidth along with the URI.
            String snapshotUri = offlineMapEntry.getSnapshotUri(getContext());

            if (snapshotUri != null) {
                ImageLoader.displayImageWithWidth(getContext(), snapshotUri, iconView, R.drawable.ic_material_map_grey_big);
            } else {
                iconView.setImageResource(R.drawable.ic_material_map_grey_big);
            }
        }
    }
}
