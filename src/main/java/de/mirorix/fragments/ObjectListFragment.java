package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.mirorix.adapter.ObjectListAdapter;
import de.mirorix.objects.TourOrPoi;

/**
 * Fragment with a list view of objects filled by an {@link ObjectListAdapter}. The list view is
 * the one with id android.R.id.list in the subclass's layout; otherwise one is put into the
 * layout's pull-to-refresh view (or at the end of the layout). A tap opens the object
 * ({@link #openPoi}); in action mode it selects or deselects it. The list view stays known after
 * the fragment's view is destroyed (a tab detached or removed), so work posted to it still finds it.
 */
public abstract class ObjectListFragment<T extends TourOrPoi> extends BaseFragment
{
    private ObjectListAdapter<T> adapter;
    private ListView listView;

    protected abstract ObjectListAdapter<T> createAdapter(Context context);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = createAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView == null)
        {
            listView = new ListView(getActivity());
            listView.setId(android.R.id.list);
            SwipeRefreshLayout refreshLayout = findRefreshLayout(view);
            if (refreshLayout != null)
            {
                refreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else if (view instanceof ViewGroup)
            {
                ((ViewGroup) view).addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View row, int position, long id)
            {
                if (!adapter.isEnabled(position))
                {
                    return;
                }
                if (adapter.isActionMode())
                {
                    adapter.toggleSelection(position);
                    if (getActivity() != null)
                    {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
                else
                {
                    openPoi((T) adapter.getItem(position));
                }
            }
        });
    }

    private static SwipeRefreshLayout findRefreshLayout(View view)
    {
        if (view instanceof SwipeRefreshLayout)
        {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                SwipeRefreshLayout found = findRefreshLayout(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the tapped object. */
    public void openPoi(T poi)
    {
    }

    public ListView getListView()
    {
        return listView;
    }

    public ObjectListAdapter<T> getAdapter()
    {
        return adapter;
    }
}
