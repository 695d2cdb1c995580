package de.mirorix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Provides basic functionality to switch between multiple application screens
 * by fragments.
 */
public abstract class FragmentContainerActivity extends ToolbarActivity
{
    private ViewGroup fragmentContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
    }

    @Override
    protected int onTitleCancelled()
    {
        return R.layout.activity_toolbar;
    }

    /**
     * Inflates the specified layout into the fragment container.
     *
     * @param layoutResId the resource identifier of the layout.
     * @return a {@link ContentView} for the inflated view hierarchy
     */
    protected ContentView showMessage2(final int layoutResId)
    {
        // Attaching to the container adds the inflated layout as its child, and the returned view
        // is the container itself.
        View view =
            getLayoutInflater()
                .inflate(layoutResId, fragmentContainer, true);

        // while a view with the fragment container id is found, the
        // container takes the id of the inflated layout
        if (fragmentContainer.getChildAt(fragmentContainer.getChildCount() - 1)
            .findViewById(R.id.fragment_container) != null)
        {
            // The inflated layout brings its own fragment_container, so the outer container gives
            // up that id and fragment transactions target the view from the inflated layout.
            fragmentContainer.setId(layoutResId);
        }

        return new ContentView(view);
    }

    protected ContentView setContentLayout(final int layoutResId)
    {
        return showMessage2(layoutResId);
    }

    protected ContentView inflateLayout(final int layoutResId)
    {
        return showMessage2(layoutResId);
    }

    /**
     * Makes a new fragment the currently visible fragment by replacing any
     * currently shown fragment in the fragment container. The fragment back
     * stack is cleared before.
     *
     * @param fragment the fragment to make visible.
     */
    protected void showFragment(final Fragment fragment)
    {
        hideKeyboard();
        // Clearing the back stack before the replace leaves the new fragment as the only screen.
        onLayerChanged();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, fragment, fragment.getClass().getName())
            .commit();
    }

    /**
     * @param fragmentClass the type of the fragment to open
     * @see #pushFragment
     */
    protected <T extends Fragment> void showFragmentClass(final Class<T> fragmentClass)
    {
        // Nothing is pushed when no fragment for that class is found.
        Fragment overlay = findDialog(fragmentClass);
        if (overlay != null)
        {
            pushFragment(overlay);
        }
    }

    /**
     * Pushes a new fragment to the fragment stack.
     *
     * @param fragment the fragment to make visible.
     */
    protected void pushFragment(final Fragment fragment)
    {
        hideKeyboard();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, fragment, fragment.getClass().getName())
            .addToBackStack(null)
            .commit();
    }

    /**
     * Goes back to main fragment of this activity. This will clear the entire
     * fragment stack.
     */
    private void onLayerChanged()
    {
        // Immediate pop with a null name and INCLUSIVE removes every back stack entry
        // synchronously, before the following replace is committed.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
