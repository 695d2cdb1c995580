/*
 * Bridges a DialogResult.Listener to a ListDialogBuilder.DialogCallback whose theme comes from
 * DialogFactory.createTheme, forwarding each result with its result type converted to a
 * DialogResult.Action.
 */
package de.mirorix.views;

import android.content.Intent;

import com.outdooractive.framework.dialog.DialogResult;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.views.DialogStyle;

/**
 * Adapts a {@link DialogResult.Listener} to the callback the dialog builders take.
 */
public final class DialogListenerAdapter
{
    /**
     * Only the static wrap is used; no instances are made.
     */
    private DialogListenerAdapter()
    {
    }

    public static ListDialogBuilder.DialogCallback wrap(final DialogResult.Listener listener)
    {
        return new ListDialogBuilder.DialogCallback()
        {
            @Override
            public DialogStyle.Theme getDialogTheme()
            {
                return DialogFactory.createTheme();
            }

            @Override
            public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
            {
                // A null listener makes every result report false instead of throwing.
                return listener != null && listener.onDialogResult(requestCode, DialogResult.Action.from(resultType), data);
            }
        };
    }
}
