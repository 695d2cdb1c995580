/*
 * Base activity that installs a toolbar as the support action bar and handles title, subtitle,
 * visibility, progress and the home button through it. onCreate sets the content view from
 * getLayoutId, which by default goes through getLayoutRes to the subclass's onTitleCancelled. It
 * then looks up the app bar, toolbar and progress bar in that layout, and the other methods
 * null-check the views and the action bar they use. Titles go to a collapsing toolbar when the
 * layout has one, otherwise to the action bar.
 */
package de.mirorix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.LoadingIndicator;

/**
 * Activity base that uses a toolbar as support action bar and offers title,
 * subtitle and progress indicator handling.
 */
public abstract class ToolbarActivity extends BaseActivity implements
    LoadingIndicator
{
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before the findViewById calls below, which search only this layout.
        setContentView(getLayoutId());
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This must run before getSupportActionBar is used here or in any other method.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // This is null if the layout has no toolbar_progress view, which setProgressVisible checks
        // for.
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress);
    }

    /**
     * Returns the layout resource for setContentView, reached through getLayoutId and getLayoutRes
     * unless a subclass overrides either of them.
     */
    protected abstract int onTitleCancelled();

    /** The layout of the screen; it must hold the toolbar, app bar and progress views. */
    protected int getLayoutId()
    {
        return getLayoutRes();
    }

    protected int getLayoutRes()
    {
        return onTitleCancelled();
    }

    public void setScreenTitle(int titleRes)
    {
        setToolbarTitleRes(titleRes);
    }

    public void setScreenTitle(String title)
    {
        setToolbarTitle(title);
    }

    /** Hides the toolbar and the status bar, e.g. for a full-screen map. */
    public void enterFullscreen()
    {
        // The action bar is hidden first, so overrides such as TabbedActivity's, which also hides
        // its tab bar, run before the window goes full screen.
        hideActionBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullscreen()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showActionBar();
    }

    protected Toolbar getToolbar()
    {
        return toolbar;
    }

    protected AppBarLayout getAppBarLayout()
    {
        return appBarLayout;
    }

    @Override
    public void setProgressVisible(final boolean visible)
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The handled flag is not used here; the result always comes from the superclass.
        handleNavigationItem(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles navigation actions for this activity, e.g. the "home" button.
     *
     * @param item the selected navigation menu item
     * @return true if the action was handled, false if it was ignored
     */
    public boolean handleNavigationItem(final MenuItem item)
    {
        boolean result = false;
        if (item.getItemId() == android.R.id.home)
        {
            result = true;

            FragmentManager manager = getSupportFragmentManager();
            // With back stack entries, home acts as back within this activity's fragments; only an
            // empty stack leaves the activity.
            if (manager.getBackStackEntryCount() > 0)
            {
                manager.popBackStack();
            }
            else
            {
                // when launched from a notification, or with intent data
                // that is not flagged as coming from the app's intent
                // filter, open the main activity before finishing the
                // current one

                if ((getIntent().getBooleanExtra(
                    "launchedFromNotification", false))
                    || (getIntent().getData() != null && !getIntent()
                        .getBooleanExtra("mirorixIntentFilter",
                            false)))
                {
                    // Reached when launchedFromNotification is true, or when the intent has data
                    // but mirorixIntentFilter is false or absent. For example, data with no extras
                    // opens MainActivity, while data with mirorixIntentFilter=true only finishes.
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP reuses a MainActivity already in the task and closes the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // This runs in both cases, so an empty back stack always closes this activity.
                finish();
            }
        }
        return result;
    }

    public void setToolbarTitle(final CharSequence title)
    {
        // Looked up on each call, since only some layouts contain a collapsing toolbar.
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null)
        {
            collapsingToolbar.setTitle(title);
            if (getSupportActionBar() != null)
            {
                // the collapsing toolbar shows the title
                getSupportActionBar().setTitle("");
            }
        }
        else
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    protected void setToolbarTitleRes(final int titleRes)
    {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null)
        {
            collapsingToolbar.setTitle(getString(titleRes));
            if (getSupportActionBar() != null)
            {
                // the collapsing toolbar shows the title
                getSupportActionBar().setTitle("");
            }
        }
        else
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(titleRes);
            }
        }
    }

    protected String getToolbarTitle()
    {
        // Reads only the action bar title, which the title setters blank out when a collapsing
        // toolbar shows the title.
        CharSequence title =
            (getSupportActionBar() != null) ? getSupportActionBar().getTitle()
                : null;
        // Null when there is no action bar or it has no title.
        return title != null ? title.toString() : null;
    }

    @SuppressWarnings("SameParameterValue")
    protected void setToolbarSubtitleRes(final int subtitleRes)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setSubtitle(subtitleRes);
        }
    }

    public void setToolbarSubtitle(final String subtitle)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void showActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().show();
        }
    }

    public void hideActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
    }

    protected boolean isActionBarShowing()
    {
        // False when there is no action bar.
        return (getSupportActionBar() != null && getSupportActionBar()
            .isShowing());
    }

    protected boolean isHomeItem(final MenuItem item)
    {
        return item.getItemId() == android.R.id.home;
    }
}
