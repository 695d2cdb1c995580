package de.mirorix.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.SnippetViewHolder;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.image.IconDrawable;
import de.mirorix.objects.BasketType;

public class NavigationListAdapter extends BaseFavoriteAdapter<MenuItem2> {

    // Properties
    private boolean showEditButtons;
    private ListItemListener listener;

    public NavigationListAdapter(Context context, boolean showEditButton, ListItemListener listener) {
        super(context);
        this.showEditButtons = showEditButton;
        this.listener = listener;
    }

    @Override
    protected SnippetViewHolder<MenuItem2> createHolder(Context context, ViewGroup root, int layoutId) {
        // layoutId is not used: every holder inflates navigation_list_item.
        return new ListItemHolder(context, root, listener);
    }

    @Override
    protected boolean isCustomItem(MenuItem2 item) {
        return (item != null && BasketType.isCustom(item.getUrl().replace("menu://favourites/", "")));
    }

    private class ListItemHolder extends SnippetViewHolder<MenuItem2> {

        private ListItemListener listener;
        private TextView titleView;
        private ImageView editButton;
        private ImageView deleteButton;

        public ListItemHolder(Context context, ViewGroup root, ListItemListener listener) {
            super(R.layout.navigation_list_item, context, root);

            titleView = (TextView) getHolder().findView(R.id.navigation_list_item_title);
            titleView.setTextColor(AppConfig2.getTheme().getTextColor());

            editButton = (ImageView) getHolder().findView(R.id.navigation_list_item_edit);
            editButton.setImageDrawable(new IconDrawable(R.drawable.ic_material_edit_white));

            deleteButton = (ImageView) getHolder().findView(R.id.navigation_list_item_delete);
            deleteButton.setImageDrawable(new IconDrawable(R.drawable.ic_material_delete_white));
            this.listener = listener;
        }

        @Override
        public void bind(final MenuItem2 item, int position) {
            // The row text is the item's subtitle, not its title.
            titleView.setText(item.getSubtitle());

            if (showEditButtons && item.isPinned()) {
                // setCompoundDrawables draws with the drawable's own bounds, so the icon is
                // resized first.
                DisplayUtils.resizeDrawable(getContext(), item.getIcon(), 35);
                titleView.setCompoundDrawables(item.getIcon(), null, null, null);
            } else {
                // Cleared in every other case, so no icon from an earlier bind of this holder
                // stays on the row.
                titleView.setCompoundDrawables(null, null, null, null);
            }

            // New listeners are attached on each bind, so the buttons always report the item bound
            // last. A null listener makes both buttons do nothing.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEditClick(item);
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDeleteClick(item);
                    }
                }
            });
            // The row background is chosen from the position through AppConfig2.getRowColor.
            getHolder().getRoot().setBackgroundResource(AppConfig2.getRowColor(position));
        }

    }

}
