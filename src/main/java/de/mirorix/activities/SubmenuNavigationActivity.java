package de.mirorix.activities;

import android.os.Bundle;
import android.view.View;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.FooterConfig;
import de.mirorix.deeplink.MenuItem2;

/**
 * Shows the entries of a submenu, passed as the extra "navigationMenu", in the submenu layout.
 */
public class SubmenuNavigationActivity extends NavigationActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The two views are hidden only after super.onCreate has set the layout.
        super.onCreate(savedInstanceState);
        // the start screen's footer and info button are not part of a submenu
        for (int id : new int[] {R.id.mainactivity_footer, R.id.mainactivity_btn_info_layout})
        {
            View view = findViewById(id);
            // Either view may be missing from the layout; a missing one is skipped.
            if (view != null)
            {
                view.setVisibility(View.GONE);
            }
        }
        // Applied once at start for the configuration the screen opens in.
        updateLayout(getResources().getConfiguration());
    }

    /** The navigation layout of the start screen, with its background image and menu area. */
    @Override
    protected int getLayoutId()
    {
        return R.layout.main;
    }

    /** The menu whose entries are shown. */
    public MenuItem2 getRootMenuItem()
    {
        // Null when the extra is missing.
        return getIntent().getParcelableExtra("navigationMenu");
    }

    /**
     * A layer change always leads back to the same submenu.
     */
    @Override
    protected MenuItem2 onLayerChanged()
    {
        return getRootMenuItem();
    }

    @Override
    protected FooterConfig getLayoutSettings()
    {
        return AppConfig2.getToolkit().getSubmenuLayout();
    }
}
