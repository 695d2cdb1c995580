/*
 * Base activity that shows PagerTab pages in a ViewPager, with an optional TabLayout linked to it.
 * Pages are only appended, through addPages. Each addition either creates the PagerAdapter over
 * the pages list on first use or notifies the existing adapter. It then relinks the tabs and picks
 * fixed or scrollable tab mode.
 */
package de.mirorix.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ViewPagerActivity extends ToolbarActivity
{
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private List<PagerTab> pages;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The layout may lack a tab bar, so every use of tabLayout checks for null.
        if (tabLayout != null)
        {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pages = new ArrayList<>();
    }

    @Override
    protected int onTitleCancelled()
    {
        return R.layout.activity_toolbar_pager;
    }

    public void addPages(final PagerTab... tabs)
    {
        if (tabs != null && tabs.length > 0)
        {
            int initialSize = pages.size();
            pages.addAll(Arrays.asList(tabs));
            if (initialSize != pages.size())
            {
                onLayerChanged();
            }
        }
    }

    private void onLayerChanged()
    {
        // The adapter is created once, with the first non-empty page list; later calls only notify
        // it.
        if (viewPager.getAdapter() != null)
        {
            viewPager.getAdapter().notifyDataSetChanged();
            if (tabLayout != null)
            {
                // Rerun so the tab list is rebuilt from the adapter's current pages.
                tabLayout.setupWithViewPager(viewPager);
            }
        }
        else if (!pages.isEmpty())
        {
            viewPager.setAdapter(new PagerAdapter(this, pages));
            if (tabLayout != null)
            {
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        if (tabLayout != null)
        {
            // More than three pages switch to scrollable tabs; for example, 4 pages scroll while 3
            // stay fixed.
            tabLayout.setTabMode(pages.size() > 3 ? TabLayout.MODE_SCROLLABLE
                : TabLayout.MODE_FIXED);
        }
    }
}
