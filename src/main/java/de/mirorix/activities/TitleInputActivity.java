package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.TitleInputDialog;

/**
 * Asks for a title in a {@link TitleInputDialog} and returns it as result "title". The extras are
 * the dialog's arguments ("title_id", "cancelable", "show_default_title", "edit_text",
 * "hint_id", ...); the buttons default to OK and cancel.
 */
public class TitleInputActivity extends BaseActivity implements TitleInputDialog.TitleInputListener
{
    private boolean confirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (args.getInt("title_id") == 0)
            {
                args.putInt("title_id", R.string.Bild_Titel);
            }
            if (args.getInt("hint_id") == 0)
            {
                args.putInt("hint_id", args.getInt("title_id"));
            }
            if (args.getInt("confirm_text") == 0)
            {
                args.putInt("confirm_text", R.string.ok);
            }
            if (args.getInt("cancel_text") == 0)
            {
                args.putInt("cancel_text", R.string.Abbrechen);
            }
            if (args.getInt("reject_message_id") == 0)
            {
                args.putInt("reject_message_id", R.string.Dieser_Titel_ist_bereits_vergeben);
            }
            TitleInputDialog dialog = new TitleInputDialog();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), TitleInputDialog.class.getName());
        }
    }

    @Override
    public boolean isValidTitle(String title)
    {
        return true;
    }

    @Override
    public void onTitleConfirmed(String title)
    {
        confirmed = true;
        Intent result = new Intent();
        result.putExtra("title", title);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onTitleCancelled()
    {
        // a cancel after a confirmation or during a recreation leaves the result as it is
        if (!confirmed && !isChangingConfigurations())
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
