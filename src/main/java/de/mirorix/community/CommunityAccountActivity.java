/*
 * Shows the user's community profile in an edit form that opens straight into a support action
 * mode with a save item. A ProfileUpdateFragment is added for update and logout work, and a
 * MyAccountFragment is shown as the form. userProfile keeps the profile from the intent as the
 * baseline for detecting edits. When the user closes the mode with edits pending, a save question
 * appears; saveProfile and stopEditMode both end the activity. A restart request builds the
 * own-profile intent in the background and relaunches with it.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * activity to display the user's community account info and give the user the possibility to update his values
 */
public class CommunityAccountActivity extends FragmentContainerActivity implements ActionMode.Callback,
                CommunityProfileActionListener
{
    /**
     * Non-null while the edit action mode is open; whether it is open is saved as "editmode".
     */
    private ActionMode actionMode;
    private SessionManager tracker;
    /**
     * Baseline profile from the launch intent. Form output is compared with it, and it is passed
     * as the old state when saving.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        tracker = new SessionManager();

        if (savedInstance == null)
        {
            UserProfile profile = getIntent().getParcelableExtra("userprofile");
            userProfile = new UserProfile(profile);

            addFragment(new ProfileUpdateFragment());
            MyAccountFragment fragment = new MyAccountFragment();
            fragment.setArguments(getIntent().getExtras());
            showFragment(fragment);

            // Editing starts at once on first launch. After recreation it resumes only if it was
            // open when state was saved.
            startEditMode();
        }
        else
        {
            userProfile = savedInstance.getParcelable("userprofile");

            if (savedInstance.getBoolean("editmode", false))
            {
                startEditMode();
            }
        }

        setScreenTitle(R.string.Einstellungen);
    }

    private ProfileUpdateFragment getProfileFragment()
    {
        return findDialog(ProfileUpdateFragment.class);
    }

    @Override
    public boolean onDialogResult(int requestCode, ResultType response, Intent args)
    {
        boolean consume = true;

        switch (requestCode)
        {
            // Code 1 is the save question raised in onDestroyActionMode. "Yes" leaves only if the
            // form yields a profile. "No" leaves without saving.
            case 1:
            {
                if (response == ResultType.POSITIVE)
                {
                    // save and leave
                    saveProfile();
                }
                else
                {
                    // leave without saving
                    stopEditMode();
                }
                break;
            }
            default:
            {
                consume = super.onDialogResult(requestCode, response, args);
                break;
            }
        }

        return consume;
    }

    @Override
    public void onMessage(int resId)
    {
        showMessage(resId);
    }

    @Override
    public void onLogout()
    {
        // The login is cleared before the fragment task starts, and RESULT_OK tells the caller
        // that the account state changed.
        tracker.clearLogin();

        ProfileUpdateFragment fragment = getProfileFragment();
        fragment.startTask();

        // indicate result to others that something has happened
        setResult(Activity.RESULT_OK, null);

        finish();
    }

    /*
     * Edit action mode
     */

    private void startEditMode()
    {
        actionMode = startSupportActionMode(this);
        actionMode.setTitle(R.string.Einstellungen);
    }

    private void stopEditMode()
    {
        if (actionMode != null)
        {
            // mark the action mode as closed by the app
            actionMode.setTag(true);
            actionMode.finish();
            actionMode = null;
        }
        // Leaving edit mode always ends the activity, whether after saving, discarding or making
        // no changes.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("userprofile", userProfile);
        // A null actionMode means editing was already over, so no edit mode is restored.
        outState.putBoolean("editmode", actionMode != null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    public void saveProfile()
    {
        MyAccountFragment form = findDialog(MyAccountFragment.class);
        if (form != null)
        {
            UserProfile profile = form.buildProfile();
            // When the form yields no profile, nothing is saved and edit mode stays open.
            if (profile != null)
            {
                getProfileFragment().updateProfile(userProfile, profile);
                stopEditMode();
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.save_menu_item:
            {
                // With a fragment pushed on top, the save item only pops back to the form; saving
                // happens only from the form itself.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getSupportFragmentManager().popBackStack();
                }
                else
                {
                    saveProfile();
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // A null tag means the user closed the mode (for example with the done button), not
        // stopEditMode.
        if (mode.getTag() == null)
        {
            // the action mode was closed by the user

            MyAccountFragment form = findDialog(MyAccountFragment.class);
            // Asks only when the form builds a profile that differs from the baseline; otherwise
            // the activity leaves at once.
            if (form != null && form.buildProfile() != null && form.buildProfile().differsFrom(userProfile))
            {
                // there has been a change, ask again to leave the edit mode
                showDialogWithListener(1, ListDialogBuilder.create()
                                .setTitle(R.string.Bearbeitung_beenden).setMessage(R.string.Aenderungen_speichern_)
                                .setPositiveButton(R.string.yes).setNegativeButton(R.string.no));
            }
            else
            {
                stopEditMode();
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // The save menu is never changed after onCreateActionMode inflates it.
        return false;
    }

    @Override
    public void onRestartRequested()
    {
        restartActivity(true);
    }

    private void restartActivity(final boolean animate)
    {
        // generate a new intent in the background and restart with it
        Toaster.run(new Toaster.Task()
        {
            @Override
            public Object execute(AsyncTaskBase task)
            {
                return createIntent(task);
            }

            public Intent createIntent(AsyncTaskBase<Void, Void, Intent> task)
            {
                return CommunityLink.ownProfileIntent(CommunityAccountActivity.this);
            }
        }, new Toaster.Callback<Intent>()
        {
            @Override
            public void onResult(Intent result)
            {
                // The current screen finishes before the new intent starts, so the restart
                // replaces it rather than stacking a copy.
                finish();
                // onRestartRequested passes true, which removes the exit transition. The flag
                // below also removes the opening animation of the relaunched screen.
                if (animate)
                {
                    // no animation
                    overridePendingTransition(0, 0);
                }
                result.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(result);
            }
        });
    }
}
