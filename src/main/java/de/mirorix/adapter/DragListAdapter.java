/*
 * Keeps a drag-and-drop list of rows in step with the waypoints of a Route. reload rebuilds the
 * rows from the route. moveItem and removeItem change the route and the row list with the same
 * positions, so row index and waypoint index stay aligned. Null entries are empty placeholder
 * rows: the list is padded with nulls to at least two rows, and a trailing placeholder is added
 * while there are fewer than 26 rows. getView reuses or creates a DragItemHolder, which labels
 * each row with a letter taken from its position.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.model.RouteWaypoint;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ListLayoutType;
import de.mirorix.grid.ScreenUtils;
import de.mirorix.routing.Route;

import java.util.ArrayList;
import java.util.Collection;

public class DragListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DragItem> items;
    private Route routeTrip;

    public DragListAdapter(Context context, Route routeTrip) {
        this.context = context;
        this.items = new ArrayList<>();
        this.routeTrip = routeTrip;
        reload();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default view type is used here, and findHolder only returns a holder
        // cached on convertView for that type; otherwise a new holder creates the row view.
        final int itemViewType = this.getItemViewType(position);
        SnippetViewHolder<DragItem> holder = (SnippetViewHolder<DragItem>) SnippetViewHolder.findHolder(convertView, itemViewType);
        if (holder == null) {
            holder = new DragItemHolder(context, parent);
            convertView = holder.createItemView(itemViewType);
        }
        holder.bind(items.get(position), position);
        return convertView;
    }

    public void replaceItems(final Collection<DragItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void reload() {
        // replaceItems with an empty list clears the rows and notifies observers; the rows added
        // below go straight into the list without a further notification.
        replaceItems(new ArrayList<DragItem>());

        for (RouteWaypoint poi : routeTrip.getWaypoints()) {
            items.add(new DragItem(poi));
        }

        // Example: zero waypoints give [null, null], and one waypoint gives [waypoint, null]; both
        // already hold a placeholder, so the check below adds nothing.
        if (items.size() == 0) {
            items.add(null);
        }

        if (items.size() == 1) {
            items.add(null);
        }

        // With two or more waypoints no null exists yet, so addPlaceholder appends one unless the
        // list already has 26 rows.
        if (!hasPlaceholder()) {
            addPlaceholder();
        }
    }

    public void moveItem(int sourcePosition, int destPosition) {
        // A drop on the last row while a placeholder sits there is moved up by one, so the
        // placeholder stays last. Example: rows [A, B, C, null], dragging 0 to 3 removes A and
        // inserts it at 2, giving [B, C, A, null]; the route gets the same remove and insert.
        if ((hasPlaceholder()) && (destPosition == items.size() - 1)) {
            // Do not add routeTrip items to the end of the routeTrip if there is a placeholder
            routeTrip.insertWaypoint(destPosition - 1, routeTrip.removeWaypoint(sourcePosition));
            items.add(destPosition - 1, items.remove(sourcePosition));
        } else {
            routeTrip.insertWaypoint(destPosition, routeTrip.removeWaypoint(sourcePosition));
            items.add(destPosition, items.remove(sourcePosition));
        }
    }

    public void removeItem(final int position) {
        // A placeholder row has no waypoint, so removing it changes neither the route nor the
        // list.
        if (items.get(position) != null) {
            routeTrip.removeWaypoint(position);
            items.remove(position);
        }
        // Example: removing A from [A, null] leaves [null], and addPlaceholder pads it to [null,
        // null].
        if (items.size() == 1) {
            // there should always be an empty row
            addPlaceholder();
        }
    }

    private void addPlaceholder() {
        // 26 rows is also the count of letters A to Z that bind can produce from positions 0 to
        // 25; at 26 rows or more no placeholder is added. Below two rows a null is added even if
        // one already exists.
        if (items.size() >= 2) {
            if (items.size() >= 26) {
                return;
            }
            if (!hasPlaceholder()) {
                items.add(null);
            }
        } else {
            items.add(null);
        }
    }

    /**
     * Linear scan; any null anywhere in the list counts as a placeholder.
     */
    private boolean hasPlaceholder() {
        for (DragItem listItem : items) {
            if (listItem == null) {
                return true;
            }
        }
        return false;
    }

    private class DragItemHolder extends SnippetViewHolder<DragItem> {

        private TextView letterView = (TextView) getHolder().findView(R.id.dndItem_textViewLetter);
        private TextView descView = (TextView) getHolder().findView(R.id.dndItem_textViewDesc);
        private TextView hintView = (TextView) getHolder().findView(R.id.dndItem_textViewHint);
        private ImageView dragIndicatorView = (ImageView) getHolder().findView(R.id.dndItem_dragIndicator);

        public DragItemHolder(Context context, ViewGroup parent) {
            super(R.layout.dnd_list_item, context, parent);
            // In the icon grid layout the letter cell is sized to the grid column width minus 2 dp
            // and given the table colors.
            if (ListLayoutType.getMenuLayoutType() == ListLayoutType.ICONGRIDADAC) {
                int lv_marginPix = DisplayUtils.dpToPx(getContext(), 2.0f);
                letterView.getLayoutParams().width = ScreenUtils.getColumnWidth(getContext()) - lv_marginPix;
                letterView.setBackgroundResource(R.color.table_color);
                letterView.setTextColor(getColor(R.color.table_text_color));
            }
        }

        @Override
        public void bind(DragItem item, int position) {
            // The letter is position plus 65 as a char: position 0 gives 'A', position 3 gives
            // 'D'.
            letterView.setText(Character.toString((char) (position + 65)));
            // A null item is a placeholder row: only the hint shows, and the drag handle and
            // description are hidden.
            if (item != null) {
                hintView.setVisibility(View.GONE);
                dragIndicatorView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                descView.setText(getDataManager().getWaypointFormatter().format(item.getWaypoint()));
            } else {
                hintView.setVisibility(View.VISIBLE);
                dragIndicatorView.setVisibility(View.GONE);
                descView.setVisibility(View.GONE);
            }
        }
    }

}
