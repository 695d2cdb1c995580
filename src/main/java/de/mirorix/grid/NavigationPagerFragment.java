/*
 * Hosts a ViewPager of icon grid pages and a page indicator, built from the
 * "navigation_properties" argument. The adapter is made in onResume, in a task posted to the
 * pager, because its row count depends on the measured pager height. onPause records the current
 * page and onSaveInstanceState stores it. After the adapter is rebuilt, that page is selected
 * again if it still exists. The host context must implement IntentRouter.ItemClickListener, and
 * onDetach drops it again.
 */
package de.mirorix.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.LayoutProvider;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.views.SimpleViewPagerIndicator;
import com.outdooractive.framework.views.ContentView;

public class NavigationPagerFragment extends Fragment {

    private LayoutProvider layoutProvider;
    private NavigationProperties properties;
    /**
     * -1 means there is no page to restore.
     */
    private int currentPage = -1;
    private ViewPager viewPager;
    private SimpleViewPagerIndicator indicator;
    private IntentRouter.ItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedState) {
        if (getArguments() != null) {
            properties = getArguments().getParcelable("navigation_properties");
        }
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ContentView root = ContentView.inflate(R.layout.navigation_grid_fragment, inflater, container);
        this.layoutProvider = AppConfig2.getTheme();

        root.getRoot().setBackgroundResource(properties.isTransparent() ? R.color.oa_transparent : layoutProvider.getBackgroundColor());
        viewPager = (ViewPager) root.findView(R.id.navigation_grid_fragment_viewpager);
        indicator = (SimpleViewPagerIndicator) root.findView(R.id.navigation_grid_fragment_viewpager_indicator);

        if (savedInstanceState != null) {
            // A missing key keeps -1, so no page is restored.
            currentPage = savedInstanceState.getInt("current_page", -1);
        }

        return root.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        itemClickListener = (IntentRouter.ItemClickListener) context;
    }

    @Override
    public void onDetach() {
        itemClickListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewPager != null) {
            // Recorded here, so that both the state saved later and the page selected on the next
            // onResume use the page shown at pause.
            currentPage = viewPager.getCurrentItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no items, no adapter is set and the pager stays empty.
        if (properties.hasItems() && viewPager != null) {
            // Posted so that the pager and indicator heights are measured
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logError(getClass(), "PagerHeight: " + viewPager.getHeight());
                    DebugLog.logError(getClass(), "IndicatorHeight: " + indicator.getHeight());
                    // The indicator's height is counted as room for icons only when there is one
                    // page, because then the indicator is hidden.
                    int availableHeight = viewPager.getHeight() + indicator.getHeight();
                    NavigationPagerAdapter adapter = new NavigationPagerAdapter(getChildFragmentManager(), availableHeight, properties.getItems(), properties.isWideLayout());
                    if (adapter.getCount() > 1) {
                        // The indicator stays visible, so only the pager's own height holds icons.
                        adapter = new NavigationPagerAdapter(getChildFragmentManager(), viewPager.getHeight(), properties.getItems(), properties.isWideLayout());
                    }
                    // Set before setAdapter, so the pages created for display receive this color
                    // and listener.
                    adapter.setBackgroundColor(getBackgroundColor());
                    adapter.setItemClickListener(itemClickListener);
                    viewPager.setAdapter(adapter);
                    indicator.setViewPager(viewPager);
                    indicator.refreshIndicators();
                    // The indicator is hidden for a single page and also for 0 pages. That matches
                    // the first sizing pass, which counted the indicator's height as room for
                    // icons.
                    if (adapter.getCount() <= 1) {
                        indicator.setVisibility(View.GONE);
                    }
                    // A saved page is restored only if the new paging still has it. With a
                    // different height there may be fewer pages.
                    if (currentPage >= 0 && currentPage < adapter.getCount()) {
                        viewPager.setCurrentItem(currentPage);
                    }
                }
            });
        }
    }

    private int getBackgroundColor() {
        // Transparent navigation gives the cells the alternate background, and otherwise they get
        // the default one.
        return properties.isTransparent() ? layoutProvider.getAlternateBackgroundColor() : layoutProvider.getDefaultBackgroundColor();
    }

}
