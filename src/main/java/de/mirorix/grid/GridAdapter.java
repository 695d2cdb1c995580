/*
 * Adapts a list of menu items to a grid with a fixed number of columns and square cells. Invisible
 * padding cells fill up the last row, and the items in that row sit centered. The constructor
 * works out how many padding cells are needed and getCount includes them. getView asks itemIndexAt
 * whether each position holds an item or padding. The first view that getView inflates also
 * supplies the title's layout params and the container's weight sum, so recycled views that took
 * the fallback layout can be put back when they show a titled item.
 */
package de.mirorix.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.views.FontFitTextView;

import java.util.List;

public class GridAdapter extends BaseAdapter {

    public static class ViewHolder {
        ImageView imageView;
        FontFitTextView titleView;
        LinearLayout container;
    }

    /**
     * Drawable resource set on the background of each item cell in getView; padding cells never
     * get it, and until setItemBackground is called it holds 0.
     */
    private int itemBackground;

    private List<MenuItem2> items;
    private int columns;
    private int padCount;
    private int itemSize;

    private LayoutInflater inflater;
    /**
     * NaN means the value has not been read yet; the first inflated view sets it and nothing
     * resets it afterwards.
     */
    private float weightSum = Float.NaN;
    /**
     * Stays null until the first inflation, then holds the layout's own title params, which titled
     * items get back.
     */
    private LinearLayout.LayoutParams textLayoutParams;
    private LinearLayout.LayoutParams fallbackLayoutParams;

    public GridAdapter(Context context, List<MenuItem2> items, int columns, int itemSize) {
        this.items = items;
        this.columns = columns;
        this.itemSize = itemSize;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.weightSum = Float.NaN;
        this.textLayoutParams = null;
        // One shared instance for every cell, with full width, zero height and weight 9, so the
        // title is sized by weight 9 against the container's weight sum (11 for blank titles, 19
        // after the multiline listener fires).
        this.fallbackLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 9.0f);

        // columns must be positive, because zero makes the modulo throw ArithmeticException; for
        // example 7 items in 3 columns leave 7 % 3 = 1 in the last row, so padCount = 3 - 1 = 2
        // and getCount returns 9.
        boolean addSpaces = this.items.size()%this.columns > 0;

        // number of empty cells needed to fill up the last row
        this.padCount = addSpaces ? this.columns - (this.items.size()%this.columns ) : 0;
    }

    public void setItemBackground(int itemBackground) {
        this.itemBackground = itemBackground;
    }

    @Override
    public int getCount() {
        // Includes the padding cells, so some positions below this count map to no item.
        return items.size() + padCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, items and padding alike.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, padding cells included.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // Only a freshly inflated view gets a new ViewHolder; a recycled view reuses the one
        // stored in its tag.
        if (convertView == null) {

            view = inflater.inflate(R.layout.navigation_grid_item, parent, false);
            view.setClickable(false);
            viewHolder = new ViewHolder();
            viewHolder.container = (LinearLayout) view;
            viewHolder.titleView = (FontFitTextView) view.findViewById(R.id.gridItemTextView);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.gridItemImageView);
            if(null == this.textLayoutParams){
                this.textLayoutParams = (LinearLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
            }
            if(Float.isNaN(this.weightSum)){
                this.weightSum = viewHolder.container.getWeightSum();
            }
            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int index = itemIndexAt(position);
        if (index == -1) {
            // Padding cells are INVISIBLE rather than GONE and keep the itemSize square, so they
            // still take up their place in the grid.
            viewHolder.container.setVisibility(View.INVISIBLE);
            viewHolder.container.setLayoutParams(new AbsListView.LayoutParams(itemSize,itemSize));
        }
        else {
            MenuItem2 item = items.get(index);

            // A recycled padding view must be made visible again and get its size and background
            // back, since a previous position may have changed all of these.
            viewHolder.container.setVisibility(View.VISIBLE);
            viewHolder.container.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            viewHolder.container.setBackgroundResource(itemBackground);
            viewHolder.imageView.setImageDrawable(item.getIcon());
            final FontFitTextView titleView = viewHolder.titleView;
            final LinearLayout container = viewHolder.container;
            // Set again on every bind so that it points at this cell's own views; when it fires,
            // the cell switches to the shared fallback params with weight sum 19.
            viewHolder.titleView.setMultilineListener(new FontFitTextView.MultilineListener() {
                @Override
                public void onMultiline() {
                    container.setWeightSum(19.0f);
                    titleView.setLayoutParams(fallbackLayoutParams);
                }
            });
            // Resets the title to the largest size from resources on every bind, so a recycled
            // view starts from the same size whatever the previous item left.
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.titleView.getContext().getResources().getDimension(R.dimen.fontfittextview_max));

            viewHolder.titleView.setTextColor(AppConfig2.getTheme().getTextColor());
            // Blank or whitespace-only titles take the fallback layout with weight sum 11 and an
            // empty text.
            if(null != item.getTitle() && !item.getTitle().trim().equals("")) {
                // Restores the layout's original params and weight sum, undoing a fallback layout
                // that a recycled view may still carry from a blank or multiline title.
                viewHolder.titleView.setLayoutParams(this.textLayoutParams);
                viewHolder.container.setWeightSum(this.weightSum);
                viewHolder.titleView.setText(item.getDisplayTitle());
            }
            else{
                viewHolder.container.setWeightSum(11.0f);
                viewHolder.titleView.setLayoutParams(this.fallbackLayoutParams);
                viewHolder.titleView.setText("");
            }
        }
        return convertView;
    }

    /**
     * Maps a grid position to an item index so that the items of the incomplete
     * last row are centered; returns -1 for an empty padding cell.
     */
    protected int itemIndexAt(int position) {
        int index = -1;
        // Every row except the last maps one to one, and with no padding the last row does too.
        if (padCount == 0 || position < (getCount() - columns)) {
            index = position;
        }
        else {
            int currentColumn = position % columns;
            // With an even padCount the items take the middle of the row and padCount/2 empty
            // cells sit on each side; for example, 7 items in 3 columns give positions 6 and 8
            // empty and map position 7 to 7 - 1 = item 6.
            boolean isEven = padCount % 2 == 0;
            if (isEven) {
                if (currentColumn >= (padCount/2) && currentColumn <= (columns - (padCount/2) - 1)) {
                    index = position - (padCount/2);
                }
            }
            else {
                // With an odd padCount the center column is left empty as well and items right of
                // it shift one place further; for example, 7 items in 5 columns give padCount 3,
                // center 2 and skip 1, leave positions 5, 7 and 9 empty, and map position 6 to
                // item 5 and position 8 to 8 - 1 - 1 = item 6.
                int center = columns / 2;
                int skip = (padCount / 2);
                if (currentColumn >= skip && currentColumn < center) {
                    index = position - (padCount/2);
                }
                else if (currentColumn > center && currentColumn <= (columns - (padCount/2) - 1)) {
                    index = position - (padCount/2) - 1;
                }
            }
        }
        return index;
    }

}
