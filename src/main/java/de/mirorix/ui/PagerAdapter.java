/*
 * Serves view pager pages from a list of PagerTab entries: the count and titles are read from the
 * list on each call, and each page fragment is instantiated by class name with the tab's
 * arguments, using the activity as context and its support fragment manager.
 */
package de.mirorix.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter of {@link ViewPagerActivity}; it shares the activity's page list, so a refresh
 * after pages were added is enough.
 */
class PagerAdapter extends FragmentStatePagerAdapter
{
    private final FragmentActivity activity;
    private final List<PagerTab> pages;

    PagerAdapter(final FragmentActivity activity, final List<PagerTab> pages)
    {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(final int position)
    {
        PagerTab page = pages.get(position);
        // A new fragment is created on each call.
        return Fragment.instantiate(activity, page.getFragmentClass().getName(), page.getArguments());
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(final int position)
    {
        return pages.get(position).getTitle();
    }
}
