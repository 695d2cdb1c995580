/*
 * Binds tours and points of interest into my-map rows. bind sets the title and, for tours, a
 * subtitle from length and duration. It also requests a route preview image through a tourPreview
 * URL and loads a thumbnail from either a full URI or an image id. setChecked ignores the flag it
 * is given and uses the object's own selection state. A selected object's preview is tinted with a
 * color derived from its hash code, and an unselected one is tinted gray.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.StringUtils;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.TimeFormatter;
import de.mirorix.image.ImageLoader;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.Locale;

/**
 * POI Adapter
 */
public class PoiAdapter extends BaseFavoriteAdapter<DetailedTourOrPoi> {

    public PoiAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<DetailedTourOrPoi> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new PoiHolder(context, parent);
    }

    private class PoiHolder extends SnippetViewHolder<DetailedTourOrPoi> {

        private ImageView iconView = (ImageView) getHolder().findView(R.id.my_map_panel_list_item_icon);
        private TextView titleView = (TextView) getHolder().findView(R.id.my_map_panel_list_item_title);
        private TextView subtextView = (TextView) getHolder().findView(R.id.my_map_panel_list_item_subtext);
        private ImageView previewView = (ImageView) getHolder().findView(R.id.my_map_panel_list_item_tour_preview);

        public PoiHolder(Context context, ViewGroup parent) {
            super(R.layout.my_map_panel_list_item, context, parent);
        }

        @Override
        public void setChecked(DetailedTourOrPoi tourOrPoi, boolean checked) {
            // The checked argument is replaced by isSelected(), so the row follows the model's
            // selection state.
            super.setChecked(tourOrPoi, tourOrPoi.isSelected());
            if (tourOrPoi.hasGeometry()) {
                // Color.red, green and blue take the hash code's low three bytes, and Color.rgb
                // makes the result opaque. Example: hash 0x12345678 gives rgb(0x34, 0x56, 0x78).
                final int tintColor = tourOrPoi.hashCode();
                int color = tourOrPoi.isSelected() ? Color.rgb(Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)) : getColor(R.color.oa_darker_gray);
                applyColorFilter(previewView, color);
            }
        }

        @Override
        public void bind(DetailedTourOrPoi tourOrPoi, int position) {
            titleView.setText(tourOrPoi.getTitle());

            // set length/time
            if (tourOrPoi.getType().isTour()) {
                // Example: a positive length and time give "length | time", only a time gives the
                // time alone, and neither hides the subtext.
                String subText = "";
                // length
                if (tourOrPoi.getLength() > 0) {
                    subText += getDataManager().getDistanceFormatter().format(tourOrPoi.getLength());
                }
                // duration
                if (tourOrPoi.getTime() > 0) {
                    if (StringUtils.isNotEmpty(subText)) {
                        subText += " | ";
                    }
                    subText += getDataManager().getTimeFormatter().format2(TimeFormatter.FormatStyle.HH_MM_h, tourOrPoi.getTime());
                }
                // set visibility
                if (!subText.isEmpty()) {
                    subtextView.setVisibility(View.VISIBLE);
                    subtextView.setText(subText);
                } else {
                    subtextView.setVisibility(View.GONE);
                }

                if (tourOrPoi.hasGeometry()) {
                    String geometry = tourOrPoi.getGeometry();
                    previewView.setVisibility(View.VISIBLE);
                    // The preview size comes from the view's layout parameters, not its measured
                    // size.
                    int width = previewView.getLayoutParams().width;
                    int height = previewView.getLayoutParams().height;
                    ImageLoader.displayImageWithOption(getContext(), buildPreviewUrl(tourOrPoi, geometry, width, height), previewView, geometry);
                } else {
                    previewView.setVisibility(View.GONE);
                }
            } else {
                subtextView.setVisibility(View.GONE);
                previewView.setVisibility(View.GONE);
            }

            // set image
            iconView.setImageResource(R.drawable.default_image);
            String imageId = tourOrPoi.getImageId();
            if (imageId != null) {
                // Ids that are already URIs are loaded as they are; other ids are turned into a
                // square thumbnail URL.
                if (FileNameUtil.isUri(imageId)) {
                    loadImage(imageId, iconView);
                } else {
                    loadImage(new ImageUrlBuilder(ImageUrlBuilder.ImageType.THUMB_SQUARE, imageId).getUrl(), iconView);
                }
            }
        }

        /**
         * A geometry containing a space is treated as a line: the request uses the tour id, its
         * length and a white line color. Any other geometry uses the fixed "singlePoint" key with
         * length 0 and color 0.
         */
        private String buildPreviewUrl(TourOrPoi tourOrPoi, String singlePoint, int width, int height) {
            String requestStr = singlePoint;
            double height_map = 0;
            String urlString;
            int lineColor = 0;
            if (requestStr.contains(" ")) {
                requestStr = tourOrPoi.getId();
                height_map = tourOrPoi.getLength();
                lineColor = getColor(R.color.oa_white);
            } else {
                requestStr = "singlePoint";
            }

            urlString = String.format(Locale.GERMAN, "tourPreview://%s/%f/%d/%d/%d", requestStr, height_map, width, height, lineColor);
            return urlString;
        }
    }
}
