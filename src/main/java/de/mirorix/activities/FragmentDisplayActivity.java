package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows one fragment, named by the extra "fragment_class", under the title "actionbar_title".
 * The fragment's arguments are the intent's extras together with the bundle "fragment_bundle".
 */
public class FragmentDisplayActivity extends FragmentContainerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("actionbar_title");
        if (title != null)
        {
            setToolbarTitle(title);
        }

        String fragmentClass = getIntent().getStringExtra("fragment_class");
        // Without a class name there is nothing to show, so the screen ends.
        if (fragmentClass == null)
        {
            finish();
            return;
        }
        // On recreation the fragment manager restores the fragment, so it is made only once.
        if (savedInstanceState == null)
        {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            Bundle fragmentBundle = getIntent().getBundleExtra("fragment_bundle");
            if (fragmentBundle != null)
            {
                // Entries of "fragment_bundle" replace extras of the same name.
                args.putAll(fragmentBundle);
            }
            // instantiate throws when the class cannot be found or created.
            showFragment(Fragment.instantiate(this, fragmentClass, args));
        }
    }
}
