package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * List view adapter of objects. Without sections the rows are the objects in their order; with
 * sections ({@link #addSection}) each section that matches at least one object shows a heading
 * followed by its objects. In action mode the objects can be selected.
 */
public abstract class ObjectListAdapter<T extends TourOrPoi> extends BaseAdapter
{
    private final Context context;
    private final List<T> items = new ArrayList<>();
    /**
     * Rows are what the list shows: the objects and, with sections, a heading row before each
     * non-empty section. Positions passed to or from the BaseAdapter methods are row positions,
     * not indexes into items.
     */
    private final List<TourOrPoi> rows = new ArrayList<>();
    private final List<ListFilter> sections = new ArrayList<>();
    private final Set<T> selectedItems = new LinkedHashSet<>();
    private final Set<String> plannedTourIds = new HashSet<>();
    private boolean actionMode;

    protected ObjectListAdapter(Context context)
    {
        this.context = context;
    }

    /** The row holder for the view type (see {@link #getItemViewType}). */
    protected abstract SnippetViewHolder<TourOrPoi> createViewHolder(Context context, ViewGroup parent, int viewType);

    /** The order of the objects; null keeps the given order. */
    public abstract Comparator<TourOrPoi> getComparator();

    public Context getContext()
    {
        return context;
    }

    // ---------------------------------------------------------------------------------------------
    // content

    public void addSection(ListFilter section)
    {
        sections.add(section);
        buildRows();
    }

    /** Ids of the user's planned tours, shown in the planned tours section. */
    public void setPlannedTourIds(Collection<String> ids)
    {
        plannedTourIds.clear();
        plannedTourIds.addAll(ids);
        buildRows();
    }

    public void setItems(Collection<? extends T> newItems)
    {
        items.clear();
        if (newItems != null)
        {
            items.addAll(newItems);
        }
        // Drops selections whose object is gone, so the selection stays a subset of items.
        // isAllSelected relies on that.
        selectedItems.retainAll(items);
        buildRows();
        notifyDataSetChanged();
    }

    /** Replaces the objects equal to the given ones and adds the new ones, keeping the order. */
    public void updateItems(Collection<? extends T> changedItems)
    {
        if (changedItems == null)
        {
            return;
        }
        for (T item : changedItems)
        {
            // Matching uses equals, so an equal object replaces the old one in place. A second
            // equal object in changedItems replaces the first.
            int index = items.indexOf(item);
            if (index >= 0)
            {
                items.set(index, item);
            }
            else
            {
                items.add(item);
            }
        }
        Comparator<TourOrPoi> comparator = getComparator();
        if (comparator != null)
        {
            // Sorting happens once after all changes. New objects are appended first and only move
            // into order when there is a comparator.
            Collections.sort(items, comparator);
        }
        buildRows();
        notifyDataSetChanged();
    }

    /** Binds all rows again, e.g. when the time shown in them has changed. */
    public void reload()
    {
        notifyDataSetChanged();
    }

    public List<T> getItems()
    {
        return items;
    }

    /** The number of objects, without the section headings. */
    public int getItemCount()
    {
        return items.size();
    }

    /** The row of the object, or 0 if it is not in the list. */
    public int getPosition(TourOrPoi item)
    {
        // With sections an object can appear under several headings; this is its first row.
        return Math.max(0, rows.indexOf(item));
    }

    private void buildRows()
    {
        rows.clear();
        if (sections.isEmpty())
        {
            rows.addAll(items);
            return;
        }
        // Sections keep the order they were added in, and an object matching several sections is
        // listed under each.
        for (ListFilter section : sections)
        {
            List<T> matching = new ArrayList<>();
            for (T item : items)
            {
                if (section.matches(plannedTourIds, item))
                {
                    matching.add(item);
                }
            }
            // A section without matching objects gets no heading either.
            if (!matching.isEmpty())
            {
                // The heading is a plain TourOrPoi typed UNKNOWN. isSection recognises headings
                // only by that type, so an object of type UNKNOWN is handled as a heading too.
                TourOrPoi heading = new TourOrPoi();
                heading.setType(OoiType.UNKNOWN);
                heading.setTitle(context.getString(section.getLabelResId()));
                rows.add(heading);
                rows.addAll(matching);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // selection

    public void setActionMode(boolean actionMode)
    {
        this.actionMode = actionMode;
        // Leaving action mode drops the selection.
        if (!actionMode)
        {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isActionMode()
    {
        return actionMode;
    }

    /** Selects or deselects the object of the row; headings are ignored. */
    @SuppressWarnings("unchecked")
    public void toggleSelection(int position)
    {
        TourOrPoi row = rows.get(position);
        if (!isSection(row))
        {
            // The cast holds because every non-heading row comes from items.
            T item = (T) row;
            // remove reports whether the object was selected; if it was not, it is added.
            if (!selectedItems.remove(item))
            {
                selectedItems.add(item);
            }
            notifyDataSetChanged();
        }
    }

    public boolean isAllSelected()
    {
        // An empty list never counts as all selected. Comparing sizes is enough only because the
        // selection is a subset of items.
        return !items.isEmpty() && selectedItems.size() == items.size();
    }

    public void setAllSelected(boolean selected)
    {
        selectedItems.clear();
        if (selected)
        {
            selectedItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public boolean hasSelection()
    {
        return !selectedItems.isEmpty();
    }

    public Set<T> getSelectedItems()
    {
        // A copy in selection order, so callers cannot change the selection through it.
        return new LinkedHashSet<>(selectedItems);
    }

    // ---------------------------------------------------------------------------------------------
    // BaseAdapter

    private static boolean isSection(TourOrPoi row)
    {
        return row.getType() == OoiType.UNKNOWN;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Heading rows are disabled, so as soon as there is a section, not every row is enabled.
        return sections.isEmpty();
    }

    @Override
    public boolean isEnabled(int position)
    {
        return !isSection(rows.get(position));
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover every code that getItemViewType returns.
        return ListItemViews.ItemType.count();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TourOrPoi row = rows.get(position);
        int viewType = getItemViewType(position);
        SnippetViewHolder<TourOrPoi> holder = SnippetViewHolder.findHolder(convertView, viewType);
        View view = convertView;
        if (holder == null)
        {
            holder = createViewHolder(context, parent, viewType);
            view = holder.createItemView(viewType);
        }
        holder.bind(row, position);
        boolean selected = selectedItems.contains(row);
        holder.setSelectionState(selected, actionMode);
        holder.setChecked(row, selected);
        return view;
    }
}
