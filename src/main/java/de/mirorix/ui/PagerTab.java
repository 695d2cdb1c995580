package de.mirorix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One page of a {@link ViewPagerActivity}: the title shown in the tab layout and the fragment
 * class (with its arguments) that fills the page.
 */
public class PagerTab
{
    private final String title;
    private final Class<? extends Fragment> fragmentClass;
    private final Bundle arguments;

    /**
     * All fields are final and only assigned. The arguments bundle is kept as given, so changing
     * it later changes what newly created fragments receive.
     */
    public PagerTab(final String title, final Class<? extends Fragment> fragmentClass, final Bundle arguments)
    {
        this.title = title;
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }

    public String getTitle()
    {
        return title;
    }

    public Class<? extends Fragment> getFragmentClass()
    {
        return fragmentClass;
    }

    public Bundle getArguments()
    {
        return arguments;
    }
}
