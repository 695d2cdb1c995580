/*
 * Adapter that shows MenuItem2 entries in an AdapterView as square tiles whose side comes once
 * from ScreenUtils.getItemSize. getView looks for a SnippetViewHolder on the passed view and
 * builds a new GridItemHolder with a freshly inflated tile only when none is found. bind then sets
 * the title layout, text and icon for the current item. Bind has to do this every time, because a
 * reused tile may still hold the layout of the item it showed before. Item ids are simply the
 * positions.
 */
package de.mirorix.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.adapter.SnippetViewHolder;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.views.FontFitTextView;

import java.util.List;

public class IconGridAdapter extends BaseAdapter {

    private Context context;
    private List<MenuItem2> items;
    private AbsListView.LayoutParams itemLayoutParams;

    /**
     * The tile size is computed once here, so a later change of screen width takes effect only
     * with a new adapter.
     */
    public IconGridAdapter(Context context, List<MenuItem2> items) {
        this.context = context;
        this.items = items;
        int size = ScreenUtils.getItemSize(context);
        itemLayoutParams = new AbsListView.LayoutParams(size, size);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View root, ViewGroup parent) {
        // When no holder comes back for the passed view, a new tile is inflated and returned in
        // its place. Otherwise the passed view is bound again and returned.
        SnippetViewHolder holder = (SnippetViewHolder) SnippetViewHolder.findHolder(root, 0);
        if (holder == null) {
            holder = new GridItemHolder(context, parent, itemLayoutParams);
            root = holder.createItemView(0);
        }
        holder.bind(items.get(position), position);
        return root;
    }

    private class GridItemHolder extends SnippetViewHolder<MenuItem2> {

        private LinearLayout container;
        private FontFitTextView titleView;
        private LinearLayout.LayoutParams fullTitleLayoutParams;
        private LinearLayout.LayoutParams shortTitleLayoutParams;
        /**
         * The weight sum of the inflated layout, saved so that bind can restore it for items that
         * have a subtitle.
         */
        private float defaultWeightSum;
        private ImageView iconView;

        public GridItemHolder(Context context, ViewGroup root, AbsListView.LayoutParams layoutParams) {
            super(R.layout.navigation_grid_item, context, root);
            container = (LinearLayout) getHolder().getRoot();
            container.setBackgroundResource(R.drawable.grid_background_selector_with_border);
            // Kept unclickable so that the tile itself does not take the touch, leaving clicks to
            // the AdapterView's item click handling.
            container.setClickable(false);
            container.setLayoutParams(layoutParams);

            titleView = (FontFitTextView) getHolder().findView(R.id.gridItemTextView);
            titleView.setTextColor(AppConfig2.getTheme().getTextColor());
            defaultWeightSum = container.getWeightSum();
            shortTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 9);
            // The title's layout params as inflated, saved so that bind can restore them after the
            // short-title params were used.
            fullTitleLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // Registered once per holder. Whenever the title wraps, it switches the tile to weight
            // sum 19 and the short-title params, whatever item is bound at that moment.
            titleView.setMultilineListener(new FontFitTextView.MultilineListener() {
                @Override
                public void onMultiline() {
                    container.setWeightSum(19);
                    titleView.setLayoutParams(shortTitleLayoutParams);
                }
            });

            iconView = (ImageView) getHolder().findView(R.id.gridItemImageView);
        }

        @Override
        public void bind(MenuItem2 item, int position) {
            // The title size is reset only when there is a subtitle; the title text is set in
            // both cases.
            if (StringUtils.isNotEmpty(item.getSubtitle())) {
                container.setWeightSum(defaultWeightSum);
                titleView.setLayoutParams(fullTitleLayoutParams);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.fontfittextview_max));
                titleView.setText(item.getTitle());
            } else {
                // A missing or empty subtitle gives the short-title layout: the title's weight of
                // 9 out of a sum of 11.
                container.setWeightSum(11);
                titleView.setLayoutParams(shortTitleLayoutParams);
                titleView.setText(item.getTitle());
            }
            iconView.setImageDrawable(item.getIcon());
        }

    }
}
