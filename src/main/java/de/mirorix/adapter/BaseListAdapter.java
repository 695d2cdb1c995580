/*
 * Base list view adapter over a list of items it owns. setItems replaces the content and tells the
 * view. getView reuses a row's holder when the recycled view carries one for the same view type;
 * otherwise it asks the subclass for a new holder and view. It then binds the item at that
 * position.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List view adapter whose rows are {@link SnippetViewHolder}s made by the subclass.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter
{
    private final Context context;
    /**
     * This live list is what getItems returns; changing it directly does not inform the view, only
     * setItems does.
     */
    private final List<T> items = new ArrayList<>();

    protected BaseListAdapter(Context context)
    {
        this.context = context;
    }

    protected abstract SnippetViewHolder<T> onCreateViewHolder(Context context, ViewGroup parent, int viewType);

    public Context getContext()
    {
        return context;
    }

    public void setItems(Collection<? extends T> newItems)
    {
        items.clear();
        // A null collection leaves the adapter empty rather than failing.
        if (newItems != null)
        {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public List<T> getItems()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as id, so ids do not follow items when setItems reorders or replaces
        // them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int viewType = getItemViewType(position);
        // A recycled view is reused only when it carries a holder for this view type; BaseAdapter
        // reports type 0 for every row unless getItemViewType is overridden.
        SnippetViewHolder<T> holder = SnippetViewHolder.findHolder(convertView, viewType);
        View view = convertView;
        if (holder == null)
        {
            holder = onCreateViewHolder(context, parent, viewType);
            view = holder.createItemView(viewType);
        }
        holder.bind(items.get(position), position);
        return view;
    }
}
