/*
 * Runs a password change in two fragments. A BaseChangePasswordFragment is added to do the
 * submission, and a ChangePasswordFragment is shown to collect input and report through the
 * listener callbacks. The activity forwards each request to the first fragment, closes once the
 * change succeeds and shows any message by resource id.
 */
package de.mirorix.community;

import android.os.Bundle;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Activity to handle password changes.
 */
public class ChangePasswordActivity extends FragmentContainerActivity implements ChangePasswordListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fragments are created only on first launch, because after recreation the fragment
        // manager restores them and adding them again would duplicate them.
        if (savedInstanceState == null)
        {
            addFragment(new BaseChangePasswordFragment());
            showFragment(new ChangePasswordFragment());
        }
        setScreenTitle(R.string.Einstellungen);
    }

    private BaseChangePasswordFragment getChangePasswordFragment()
    {
        return findDialog(BaseChangePasswordFragment.class);
    }

    @Override
    public void onPasswordChangeRequested(Bundle data)
    {
        getChangePasswordFragment().submitPasswordChange(data);
    }

    @Override
    public void onPasswordChanged()
    {
        finish();
    }

    @Override
    public void onMessage(int resId)
    {
        showMessage(resId);
    }
}
