/*
 * Builds the menu screen: updateLayout sizes the background image, the top placeholder and the
 * fragment container from the FooterConfig and the screen orientation, then shows a list, pager or
 * grid fragment that matches the configured layout type. The menu item it displays comes from the
 * subclass through onLayerChanged. When an entry is picked, openNavigationItem either resolves it
 * with an ActivityLinkTask or opens a SubmenuNavigationActivity for its submenu. The header text
 * that the submenu intent carries is read back as the toolbar title in onCreate.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.outdooractive.framework.util.ImageUtils;

import de.mirorix.actions.LayoutMetrics;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.FooterConfig;
import de.mirorix.application.ListLayoutType;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.deeplink.ActivityLinkTask;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.deeplink.NavigationItemAdapter.OnNavigationItemListener;
import de.mirorix.grid.ListFragment;
import de.mirorix.grid.NavigationGridFragment;
import de.mirorix.grid.NavigationPagerFragment;
import de.mirorix.grid.NavigationProperties;
import de.mirorix.grid.VerticalGridFragment;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Implements a menu that shows a list or grid of navigation entries. When an entry is selected it either opens its
 * submenu or resolves the entry with an {@link ActivityLinkTask}.
 * 
 */
public abstract class NavigationActivity extends FragmentContainerActivity implements OnNavigationItemListener {
    /**
     * The task for the last picked leaf entry; kept so that a newer pick can cancel it before it
     * finishes.
     */
    private ActivityLinkTask feedTask;
    /**
     * The fragment built by the latest updateLayout call; it is replaced on every call and is null
     * before the first one.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title is set only when ActivityHelper finds a header text; otherwise the
        // default title stays.
        loadSavedUrl();
    }

    /**
     * Lays out the weighted LinearLayout for the given configuration and shows a new navigation
     * fragment each time it is called. Nothing is laid out or shown when the layout has no
     * fragment_container.
     */
    protected void updateLayout(Configuration newConfig) {
        FrameLayout mainContainer = (FrameLayout) findViewById(R.id.fragment_container);
        ImageView mBackgroundImage = (ImageView) findViewById(R.id.background_image);
        ImageUtils.loadBackground(this, mBackgroundImage, getLayoutSettings().getBackgroundImage());
        View placeholder = (View) findViewById(R.id.placeholder_top);
        // Show the correct fragment, only when the main container is present
        if (mainContainer != null) {

            // padding for the background image
            if (getLayoutSettings().isNavbarOnTop()) {
                // With the navbar on top, the image is pushed down by the full navbar height, less
                // the action bar size while the bar is showing.
                mBackgroundImage.setPadding(0,
                        0 + LayoutMetrics.getFullHeightPixels(this) - (isActionBarShowing() ? LayoutMetrics.getActionBarSize(this) : 0), 0, 0);
            } else {
                // With the navbar at the bottom, the bottom padding is the smaller bottom space
                // while the action bar shows, or the full height otherwise.
                mBackgroundImage.setPadding(0, 0, 0, isActionBarShowing() ? LayoutMetrics.getBottomSpacePixels(this)
                        : LayoutMetrics.getFullHeightPixels(this));
            }

            // percentage correction if action bar is present
            float correctionPercent = isActionBarShowing() ? LayoutMetrics.getBottomSpacePercent(this) : LayoutMetrics.getFullHeightPercent(this);
            // The weight sum is 100 plus the correction. For example, a correction of 10 gives a
            // sum of 110, so the child weights below are percentages of the usable height plus
            // that correction.
            float hiddenPercentage = 100 + correctionPercent;

            // Fixed layouts keep the weights from the XML. Only flexible layouts get their weights
            // rewritten here and in the orientation branches.
            if(!getLayoutSettings().isFixedLayout()) {
                final LinearLayout weightedNavLayout = (LinearLayout) findViewById(R.id.linearlayout_weighted_navigation);
                weightedNavLayout.setWeightSum(hiddenPercentage);
            }

            ListLayoutType presentSettings = getLayoutSettings().getLayoutType();

            // In landscape the placeholder gets weight 0 and the container gets the whole weight
            // sum, so the menu fills the screen and the background image is hidden.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(!getLayoutSettings().isFixedLayout()) {
                    placeholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            0, 0));
                    mainContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            0, hiddenPercentage));
                }
                mBackgroundImage.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(!getLayoutSettings().isFixedLayout()) {
                    // add other percentage correction (calculated correction).
                    float percentCount = LayoutMetrics.clampIconGridHeight(presentSettings,
                            getLayoutSettings().getIconGridHeight(),
                            getLayoutSettings().getFooterHeight(),
                            this);

                    // boolean request of image display
                    boolean imageDisplay = percentCount == 0 || (
                            getLayoutSettings().isNavbarOnTop() && presentSettings.isNotList());
                    // Worked example: correction 10, percentCount 30, footer 10. With imageDisplay
                    // true the placeholder gets 30 and the container 100-30-10+10=70. With it
                    // false they get 40 and 60. Either way the two add up to 100 minus footer plus
                    // correction.
                    placeholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                            imageDisplay ? percentCount : correctionPercent + percentCount));
                    // imageDisplay survives only when the navbar is on top or the layout is not a
                    // list; a bottom navbar with a list layout forces it to false.
                    imageDisplay = getLayoutSettings().isNavbarOnTop() || presentSettings.isNotList() ? imageDisplay : false;
                    mainContainer
                            .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                                    100 - percentCount - getLayoutSettings().getFooterHeight() + (imageDisplay ? correctionPercent
                                            : 0)));
                }
                mBackgroundImage.setVisibility(View.VISIBLE);
            }
            // Each pair of layout types maps to one fragment class. ListFragment serves both list
            // types; the three icon families get the pager, the vertical grid and the grid
            // fragment.
            switch (presentSettings) {
            case LIST:
            case LISTWITHICONS:
                fragment = new ListFragment();
                break;
            case ICONGRID:
            case ICONGRIDTRANSPARENT:
                fragment = new NavigationPagerFragment();
                break;
            case ICONGRIDVERTICAL:
            case ICONGRIDVERTICALTRANSPARENT:
                fragment = new VerticalGridFragment();
                break;
            case ICONLISTADAC:
            case ICONGRIDADAC:
                fragment = new NavigationGridFragment();
                break;
            }
            // The fragment receives the current menu item, the settings and the configuration as
            // one parcelable under "navigation_properties".
            NavigationProperties properties = new NavigationProperties().setMenuItem(onLayerChanged()).setLayoutSettings(getLayoutSettings())
                    .setConfiguration(newConfig);
            Bundle args = new Bundle();
            args.putParcelable("navigation_properties", properties);
            fragment.setArguments(args);
            showFragment(fragment);

        }
    }

    @Override
    public void openNavigationItem(MenuItem2 navigationItem) {
        // Leaf entries are resolved in place. Entries with a submenu open another navigation
        // screen instead.
        if (!navigationItem.hasSubmenu()) {
            // Cancelling the previous task before starting a new one means that only the last
            // picked entry gets resolved.
            if (feedTask != null) {
                feedTask.cancel(true);
            }
            feedTask = new ActivityLinkTask(this);
            feedTask.start(new MenuItem2[]{navigationItem});

        } else {

            // The picked item travels as the "navigationMenu" extra, and its title becomes the
            // header text that the new screen reads in loadSavedUrl.
            Intent intent = new Intent(this, SubmenuNavigationActivity.class);
            intent.putExtra("navigationMenu", navigationItem);
            ActivityHelper.putHeaderText(intent, navigationItem.getTitle());

            // When startActivity fails, the user sees a long toast instead of the app crashing.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    protected Fragment getContentFragment() {
        return fragment;
    }

    private void loadSavedUrl() {
        String title = ActivityHelper.readHeaderText(this);
        if (title != null) {
            setToolbarTitle(title);
        }
    }

    /**
     * Supplies the menu item that updateLayout puts into the NavigationProperties for the
     * fragment.
     */
    protected abstract MenuItem2 onLayerChanged();

    /**
     * Supplies the FooterConfig that updateLayout reads for layout type, navbar position, heights
     * and background image.
     */
    protected abstract FooterConfig getLayoutSettings();
}
