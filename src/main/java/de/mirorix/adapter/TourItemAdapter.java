/*
 * Lists images as rows in the GPX list layout, showing the title and attribution. The showDistance
 * flag passed to the adapter goes into each new holder and decides once whether the attribution
 * line is visible. The thumbnail source is tried in order: a local URI, then an id that is already
 * a URI, then a square gallery thumbnail URL built from the id.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.DisplayUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.images.ImageInfo;
import de.mirorix.actions.FileNameUtil;

public class TourItemAdapter extends BaseFavoriteAdapter<ImageInfo> {

    private boolean showDistance;

    public TourItemAdapter(final Context context, boolean showDistance) {
        super(context);
        this.showDistance = showDistance;
    }

    @Override
    protected SnippetViewHolder<ImageInfo> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new TourItemHolder(context, parent, showDistance);
    }

    private class TourItemHolder extends SnippetViewHolder<ImageInfo> {

        private ImageView iconView = (ImageView) getHolder().findView(R.id.gpxItemIcon);
        private TextView titleView = (TextView) getHolder().findView(R.id.gpxItemTitle);
        private TextView distanceView = (TextView) getHolder().findView(R.id.gpxItemDistance);

        public TourItemHolder(Context context, ViewGroup parent, boolean showDistance) {
            super(R.layout.gpx_list_item, context, parent);
            // Visibility is fixed when the holder is created; bind only changes the attribution
            // text.
            distanceView.setVisibility(showDistance ? View.VISIBLE : View.GONE);
        }

        @Override
        public void bind(ImageInfo imageInfo, int position) {

            titleView.setText(imageInfo.getTitle());
            distanceView.setText(imageInfo.getAttribution(getContext()));
            iconView.setVisibility(View.VISIBLE);
            View rootView = getHolder().getItemView();
            // The left padding is forced to 15 dp on every bind, and the other three sides keep
            // their current values.
            rootView.setPadding(DisplayUtils.dpToPx(getContext(), 15f), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());

            // A local copy wins over the id. If none of the three cases applies, this method
            // leaves the icon view's image unchanged.
            if (imageInfo.hasLocalUri()) {
                loadImage(imageInfo.getLocalUriString(), iconView);
            } else if(FileNameUtil.isUri(imageInfo.getId())) {
                loadImage(imageInfo.getId(), iconView);
            } else if (imageInfo.hasId()){
                loadImage(new ImageUrlBuilder(ImageUrlBuilder.ImageType.THUMB_SQUARE_GALLERY, imageInfo.getId()).getUrl(), iconView);
            }
        }
    }
}
