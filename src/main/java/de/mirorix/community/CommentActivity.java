/*
 * Collects a new comment for a related object. A user who is not logged in is sent to community
 * login, and the activity closes if that does not return OK. A CommentFragment is added to submit,
 * and a NewCommentFragment is shown to edit the CommentData. On the root screen, back or home with
 * unsaved changes asks before discarding. After a successful send it shows a toast, returns to the
 * caller and finishes.
 */
package de.mirorix.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.outdooractive.framework.navigation.DetailNavigator;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.ui.FragmentContainerActivity;

public class CommentActivity extends FragmentContainerActivity implements CommentListener
{
    /**
     * The draft, kept across recreation under "comment". It is given to NewCommentFragment as
     * "newcomment" and used by getCurrentComment when that fragment is not resumed.
     */
    private CommentData comment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setScreenTitle(R.string.Bewerten_Kommentieren_Foto);

        if (!AppSettings.getInstance().isLoggedIn())
        {
            // Request code 17 is checked in onActivityResult. Setup below still runs, so the
            // fragments exist while login is pending.
            startActivityForResult(CommunityLink.communityIntent(this), 17);
        }

        if (savedInstanceState != null)
        {
            comment = savedInstanceState.getParcelable("comment");
        }
        else
        {
            comment = new CommentData();

            if (getIntent() != null)
            {
                // get object id
                String oid = getIntent().getStringExtra("RELATED_OBJECT");
                // A missing or empty id leaves the related object unset.
                if (oid != null && !oid.equals(""))
                {
                    comment.setRelatedObject(oid);
                }
            }

            addFragment(new CommentFragment());
            Bundle data = new Bundle();
            data.putParcelable("newcomment", comment);
            NewCommentFragment fragment = new NewCommentFragment();
            fragment.setArguments(data);
            showFragment(fragment);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelable("comment", comment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Reacts only on key release and only when no fragment is on the back stack, so back
        // inside a pushed fragment still pops it. Returning true swallows the event, so the
        // activity stays open while the question is shown.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getSupportFragmentManager().getBackStackEntryCount() == 0
                        && getCurrentComment().hasChanges())
        {
            confirmDiscard();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Same rule as for back: home is intercepted only on the root screen with pending changes.
        if (isHomeItem(item) && getSupportFragmentManager().getBackStackEntryCount() == 0 && getCurrentComment().hasChanges())
        {
            confirmDiscard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSubmitComment(CommentData comment)
    {
        getCommentFragment().submitComment(comment);
    }

    @Override
    public void onCommentSent()
    {
        Toast.makeText(this, R.string.Die_Daten_wurden_erfolgreich_gesendet_, Toast.LENGTH_LONG).show();
        DetailNavigator.returnToCaller(this);
        finish();
    }

    @Override
    public void onMessage(int resId)
    {
        showMessage(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass handling above.
        if (requestCode == 17)
        {
            if (!DetailNavigator.isResultOk(resultCode))
            {
                // no community access -> close activity
                DebugLog.logDebug(getClass(), "No community access -> close comment activity");
                finish();
            }
        }
    }

    private CommentData getCurrentComment()
    {
        NewCommentFragment fragment = findDialog(NewCommentFragment.class);
        // While the edit fragment is resumed, its own comment holds the current input. Otherwise
        // the activity's copy is checked, for example when another fragment covers it.
        return (fragment != null && fragment.isResumed()) ? fragment.getComment() : comment;
    }

    private void confirmDiscard()
    {
        showYesNoDialog(R.string.Eingabe_abbrechen,
                        R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_);
    }

    private CommentFragment getCommentFragment()
    {
        return findDialog(CommentFragment.class);
    }
}
