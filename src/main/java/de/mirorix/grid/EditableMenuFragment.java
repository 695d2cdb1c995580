/*
 * The fragment reads its properties in onCreate, lets the base class ask for the adapter, and
 * loads the entries from those properties on each resume. Edit mode is a flag that is applied to
 * row views in two places: setEditMode walks the rows currently attached, and a child-attach
 * listener covers rows bound later. Taps on rows reach the host activity only outside edit mode,
 * while edit and delete taps reach it whenever it implements EditableMenuCallbacks.
 */
package de.mirorix.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.fragments.RecyclerFragment;

/**
 * A menu shown as a list. The entries come from the argument "navigation_properties"; a tap
 * opens the entry through the host's {@link IntentRouter.ItemClickListener}. If the host is an
 * {@link EditableMenuCallbacks}, the list has an edit mode in which the user's own entries show
 * edit and delete buttons, handed on to the host.
 */
public abstract class EditableMenuFragment extends RecyclerFragment<MenuItem2> implements ListItemListener
{
    private NavigationProperties properties;
    private NavigationListAdapter adapter;
    private boolean editMode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without arguments properties stays null, and onResume then leaves the list as it is.
        if (getArguments() != null)
        {
            properties = getArguments().getParcelable("navigation_properties");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseFavoriteAdapter<MenuItem2> createAdapter(Context context)
    {
        // The adapter gets edit buttons only for a host that implements EditableMenuCallbacks, and
        // it reports their taps to this fragment. The field is kept so updateEditButtons can ask
        // whether an entry is a custom one.
        adapter = new NavigationListAdapter(context, getActivity() instanceof EditableMenuCallbacks, this);
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Rows that scroll in or are recycled get the current edit mode as they attach, because
        // setEditMode only reaches rows attached at that moment.
        getRecyclerView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(View row)
            {
                updateEditButtons(row);
            }

            @Override
            public void onChildViewDetachedFromWindow(View row)
            {
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (properties != null)
        {
            // This runs on every resume, so the list is reset to the entries from the arguments
            // each time the fragment returns.
            setItems(properties.getItems());
        }
    }

    /** Shows or hides the edit and delete buttons of the user's own entries. */
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
        RecyclerView list = getRecyclerView();
        // Before the view exists the flag is only stored, and the attach listener applies it once
        // rows appear.
        if (list != null)
        {
            for (int i = 0; i < list.getChildCount(); i++)
            {
                updateEditButtons(list.getChildAt(i));
            }
        }
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    private void updateEditButtons(View row)
    {
        RecyclerView list = getRecyclerView();
        // A row that is not bound to an adapter position, or a missing list, yields NO_POSITION,
        // which hides the buttons.
        int position = list != null ? list.getChildAdapterPosition(row) : RecyclerView.NO_POSITION;
        // For example, in edit mode a row at position 2 holding a custom entry shows both buttons,
        // while a built-in entry keeps them GONE.
        boolean editable = editMode && position != RecyclerView.NO_POSITION
            && adapter.isCustomItem(adapter.getItem(position));
        View edit = row.findViewById(R.id.navigation_list_item_edit);
        View delete = row.findViewById(R.id.navigation_list_item_delete);
        if (edit != null)
        {
            edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
        if (delete != null)
        {
            delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(MenuItem2 item)
    {
        // In edit mode, row taps do not open entries.
        if (!editMode && getActivity() instanceof IntentRouter.ItemClickListener)
        {
            ((IntentRouter.ItemClickListener) getActivity()).onItemClick(item);
        }
    }

    @Override
    public void onEditClick(MenuItem2 item)
    {
        if (getActivity() instanceof EditableMenuCallbacks)
        {
            ((EditableMenuCallbacks) getActivity()).onRenameItem(item);
        }
    }

    @Override
    public void onDeleteClick(MenuItem2 item)
    {
        if (getActivity() instanceof EditableMenuCallbacks)
        {
            ((EditableMenuCallbacks) getActivity()).onDeleteItem(item);
        }
    }
}
