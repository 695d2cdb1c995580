package de.mirorix.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Describes one tab of a {@link TabbedActivity}: its label, its id (also the fragment tag), the
 * fragment class shown in it with its arguments, and the fragment once it has been created.
 */
public class TabInfo
{
    private final String label;
    private final String id;
    private final Class<? extends Fragment> fragmentClass;
    private final Bundle arguments;
    /**
     * The only mutable field. It is null until the fragment is set, and after restore it stays
     * null if no fragment with the id as tag is found.
     */
    private Fragment fragment;

    public TabInfo(final String label, final String id, final Class<? extends Fragment> fragmentClass)
    {
        this(label, id, fragmentClass, null);
    }

    public TabInfo(final String label, final String id, final Class<? extends Fragment> fragmentClass, final Bundle arguments)
    {
        this.label = label;
        this.id = id;
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }

    public String getLabel()
    {
        return label;
    }

    public String getId()
    {
        return id;
    }

    public Class<? extends Fragment> getFragmentClass()
    {
        return fragmentClass;
    }

    public Bundle getArguments()
    {
        return arguments;
    }

    public Fragment getFragment()
    {
        return fragment;
    }

    public void setFragment(final Fragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Writes this tab into the state bundle under the given key prefix.
     */
    public void save(final Bundle outState, final String key)
    {
        Bundle state = new Bundle();
        state.putString("label", label);
        state.putString("id", id);
        // Only the class name is saved and restore loads it by that name, so renaming or moving
        // the fragment class makes old saved state restore as null.
        state.putString("fragment_class", fragmentClass.getName());
        // Null arguments are left out; restore then gets null back from getBundle.
        if (arguments != null)
        {
            state.putBundle("arguments", arguments);
        }
        outState.putBundle(key, state);
    }

    /**
     * Reads a tab written by {@link #save}; the fragment is looked up again by its tag in the
     * activity's fragment manager. Returns null if nothing usable was saved under the key.
     */
    @SuppressWarnings("unchecked")
    public static TabInfo restore(final Context context, final Bundle savedInstanceState, final String key)
    {
        Bundle state = savedInstanceState.getBundle(key);
        // A tab without an id is dropped, because the id is the tag used below to find the
        // fragment again.
        if (state == null || state.getString("id") == null)
        {
            return null;
        }
        Class<? extends Fragment> fragmentClass;
        try
        {
            fragmentClass = (Class<? extends Fragment>) Class.forName(state.getString("fragment_class"));
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            // A saved class that can no longer be loaded gives null instead of an exception.
            return null;
        }
        TabInfo info = new TabInfo(state.getString("label"), state.getString("id"), fragmentClass, state.getBundle("arguments"));
        // Only a TabbedActivity is searched for the fragment; with any other context the fragment
        // stays null until set.
        if (context instanceof TabbedActivity)
        {
            info.setFragment(((TabbedActivity) context).getSupportFragmentManager().findFragmentByTag(info.getId()));
        }
        return info;
    }
}
