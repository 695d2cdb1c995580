/*
 * Adapter that shows each MenuItem2 as a full-width row whose height is ScreenUtils.getItemSize,
 * drawn by an ADACSelectionView with the item's subtitle and icon. getView inflates a row only
 * when no view is passed in. It keeps the row's holder in the view tag, so a reused row skips the
 * findViewById lookup.
 */
package de.mirorix.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.views.ADACSelectionView;

import java.util.List;

public class SubmenuListAdapter extends BaseAdapter {

    private List<MenuItem2> items;
    private LayoutInflater inflater;
    private AbsListView.LayoutParams itemLayoutParams;

    public SubmenuListAdapter(Context context, List<MenuItem2> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        int size = ScreenUtils.getItemSize(context);
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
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
    public View getView(int position, final View root, ViewGroup parent) {
        View listElement = null;
        MenuItem2 item = items.get(position);
        SubmenuViewHolder holder;
        if (root == null) {
            // Inflated without a parent, so the list item params set next decide the size.
            listElement = inflater.inflate(R.layout.navigation_grid_submenu_item, null);
            // Not clickable, so the touch is left to the list's own item click handling.
            listElement.setClickable(false);
            listElement.setLayoutParams(itemLayoutParams);
            holder = new SubmenuViewHolder();
            holder.selectionView = (ADACSelectionView) listElement.findViewById(R.id.gridItemSelectionView);
            listElement.setTag(holder);
        } else {
            listElement = root;
            holder = (SubmenuViewHolder) listElement.getTag();
        }

        // A null subtitle leaves the text as it was, which on a reused row is the previous item's
        // subtitle.
        if (item.getSubtitle() != null) {
            holder.selectionView.setSelectionText(item.getSubtitle());
        }
        holder.selectionView.getIconImageView().setImageDrawable(item.getIcon());
        return listElement;
    }

    private static class SubmenuViewHolder {
        ADACSelectionView selectionView;
    }

}
