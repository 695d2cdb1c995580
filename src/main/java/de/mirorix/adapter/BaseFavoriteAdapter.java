package de.mirorix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Recycler adapter of the favourite and content lists. Rows are {@link SnippetViewHolder}s made by
 * the subclass. A tap reports the item to the {@link Listener}; while the list is multi-selectable
 * (edit/action mode) a tap selects or deselects the item instead, if the item may be edited.
 */
public abstract class BaseFavoriteAdapter<T> extends RecyclerView.Adapter<BaseFavoriteAdapter.RowHolder>
{
    /** Receives the taps and changes of the list. */
    public interface Listener<T>
    {
        void onItemClick(T item);

        void onItemRemove(T item);

        void onImageUpdated(T item, boolean success);

        /** A tap on an item outside the edit mode; it goes on to {@link #onItemClick}. */
        default void onItemClicked(T item)
        {
            onItemClick(item);
        }

        default void onItemSelected(T item)
        {
        }

        /**
         * A deselection (checked false) reaches no one unless this is overridden.
         */
        default void onItemSelected(T item, boolean checked)
        {
            if (checked)
            {
                onItemSelected(item);
            }
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final SnippetViewHolder<Object> snippet;

        @SuppressWarnings("unchecked")
        RowHolder(SnippetViewHolder<?> snippet, View view)
        {
            super(view);
            this.snippet = (SnippetViewHolder<Object>) snippet;
        }
    }

    private final Context context;
    private final List<T> items = new ArrayList<>();
    private final Set<T> selectedItems = new LinkedHashSet<>();
    private Listener<T> listener;
    private boolean multiSelectable;

    protected BaseFavoriteAdapter(Context context)
    {
        this.context = context;
    }

    // ---------------------------------------------------------------------------------------------
    // row holders of the subclasses

    protected SnippetViewHolder<T> onCreateViewHolder(Context context, ViewGroup parent, int viewType)
    {
        // Subclasses override one step of the chain onCreateViewHolder, createViewHolder,
        // createHolder. If none is overridden, the first row creation throws.
        return createViewHolder(context, parent, viewType);
    }

    protected SnippetViewHolder<T> createViewHolder(Context context, ViewGroup parent, int viewType)
    {
        return createHolder(context, parent, viewType);
    }

    protected SnippetViewHolder<T> createHolder(Context context, ViewGroup parent, int viewType)
    {
        throw new IllegalStateException(getClass().getName() + " creates no row holder");
    }

    /** Whether the item may be selected for editing (e.g. deleting); all items by default. */
    protected boolean isRemoteFavorite(T item)
    {
        // Delegates to isCustomItem, which is true for every item by default.
        return isCustomItem(item);
    }

    protected boolean isCustomItem(T item)
    {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // RecyclerView.Adapter

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        SnippetViewHolder<T> snippet = onCreateViewHolder(context, parent, viewType);
        return new RowHolder(snippet, snippet.createItemView(viewType));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position)
    {
        final T item = items.get(position);
        // The selection is read before binding, so each row shows its state on every rebind.
        boolean selected = selectedItems.contains(item);
        holder.snippet.bind(item, position);
        holder.snippet.setSelectionState(selected, multiSelectable);
        holder.snippet.setChecked(item, selected);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemTapped(item);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    private void onItemTapped(T item)
    {
        if (multiSelectable)
        {
            if (isRemoteFavorite(item))
            {
                // remove returns true when the item was selected, so this toggles it. Items are
                // matched by equals and hashCode.
                boolean checked = !selectedItems.remove(item);
                if (checked)
                {
                    selectedItems.add(item);
                }
                // indexOf uses equals and finds the first equal item only.
                notifyItemChanged(items.indexOf(item));
                if (listener != null)
                {
                    listener.onItemSelected(item, checked);
                }
            }
        }
        else if (listener != null)
        {
            listener.onItemClicked(item);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // items

    public Context getContext()
    {
        return context;
    }

    public void setListener(Listener<T> listener)
    {
        this.listener = listener;
    }

    public Listener<T> getListener()
    {
        return listener;
    }

    public void setItems(Collection<? extends T> newItems)
    {
        items.clear();
        if (newItems != null)
        {
            items.addAll(newItems);
        }
        // The selection keeps only the items that are still in the list.
        selectedItems.retainAll(items);
        notifyDataSetChanged();
    }

    public List<T> getItems()
    {
        // The live list, not a copy; changes made through it do not notify the view.
        return items;
    }

    public T getItem(int position)
    {
        return items.get(position);
    }

    /** Takes the item out of the list and tells the listener. */
    public void removeItem(T item)
    {
        // Only the first equal item is removed.
        int position = items.indexOf(item);
        if (position >= 0)
        {
            items.remove(position);
            selectedItems.remove(item);
            notifyItemRemoved(position);
            if (listener != null)
            {
                listener.onItemRemove(item);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // selection

    /** Turns the edit (multi-selection) mode on or off; leaving it clears the selection. */
    public void setMultiSelectable(boolean multiSelectable)
    {
        this.multiSelectable = multiSelectable;
        if (!multiSelectable)
        {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isEditing()
    {
        return multiSelectable;
    }

    /**
     * Selects all items that may be edited (true) or none (false). Selecting all also lets a tap
     * select or deselect an item from then on (a list of checkable entries, e.g. the map content
     * categories, is made selectable this way before it has items).
     */
    public void setSelectable(boolean selectAll)
    {
        selectedItems.clear();
        if (selectAll)
        {
            // true turns the edit mode on, but false does not turn it off
            // (setMultiSelectable(false) does).
            multiSelectable = true;
            for (T item : items)
            {
                if (isRemoteFavorite(item))
                {
                    selectedItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean hasSelection()
    {
        return !selectedItems.isEmpty();
    }

    public boolean isSelected(T item)
    {
        return selectedItems.contains(item);
    }

    /** A copy of the selected items. */
    public Set<T> getSelectedItems()
    {
        return new LinkedHashSet<>(selectedItems);
    }

    /**
     * Hands over the selected items: they leave the list and the selection (the caller acts on
     * them, e.g. deletes them).
     */
    public void setSelectedItems(Set<T> taken)
    {
        // All equal items leave the list. Unlike removeItem, the listener is not told.
        items.removeAll(taken);
        selectedItems.removeAll(taken);
        notifyDataSetChanged();
    }
}
