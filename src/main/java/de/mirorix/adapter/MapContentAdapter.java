/*
 * Lists map content entries. A condition entry shows a fixed icon and the current-conditions
 * title. Any other entry shows its category name and an icon loaded from a URL built from the
 * category's icon name, or a default category drawable when it has none.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.ImageViewUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.MapContentItem;
import de.mirorix.objects.TreeType;

public class MapContentAdapter extends BaseFavoriteAdapter<MapContentItem> {

    public MapContentAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<MapContentItem> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new MapContentHolder(context, parent);
    }

    private class MapContentHolder extends SnippetViewHolder<MapContentItem> {

        private ImageView iconView = (ImageView) getHolder().findView(R.id.map_content_panel_list_item_icon);
        private TextView titleView = (TextView) getHolder().findView(R.id.map_content_panel_list_item_title);

        public MapContentHolder(Context context, ViewGroup parent) {
            super(R.layout.map_content_panel_list_item, context, parent);
        }

        @Override
        public void bind(MapContentItem item, int position) {
            // Condition entries never read getCategoryItem; every other type dereferences it
            // without a null check, so it must be set.
            if (item.getType() == TreeType.CONDITION) {
                // Only this branch sets the icon's visibility; the category branch leaves it as it
                // is.
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.iconnav_btn_bedingungen);
                titleView.setText(R.string.Aktuelle_Bedingungen);
            } else {
                CategoryItem categoryItem = item.getCategoryItem();
                titleView.setText(categoryItem.getName());
                if (categoryItem.hasIconName()) {
                    // The URL is built from the category's icon name, which hasIconName has just
                    // confirmed is present.
                    String resizeUri = new ImageUrlBuilder(categoryItem.getIconName()).getUrl();
                    loadImage(resizeUri, iconView);
                } else {
                    ImageViewUtils.setImageResource(getContext(), iconView, R.drawable.iconnav_btn_kategorien);
                }
            }
        }
    }

}
