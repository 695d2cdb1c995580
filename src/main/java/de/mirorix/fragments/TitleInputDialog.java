/*
 * Shows a dialog that asks the user for a title, set up entirely from its argument bundle: title,
 * hint, IME options, text size, preset text and button labels. The host context must implement
 * TitleInputListener, which onAttach captures and onDetach clears. The save button rejects empty
 * text with a toast, then asks the listener whether the title is valid before confirming and
 * dismissing. The cancel button and a user cancellation both report through notifyCancelled.
 */
package de.mirorix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.outdooractive.framework.dialog.LayoutDialogBuilder;
import com.outdooractive.framework.text.StringUtil;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.manager.AppManager;
import de.mirorix.views.ClearableEditText;

public class TitleInputDialog extends DialogFragment {

    /**
     * Callbacks to the host. isValidTitle is asked before onTitleConfirmed; a false answer keeps
     * the dialog open and shows the reject message instead.
     */
    public interface TitleInputListener {

        boolean isValidTitle(String title);

        void onTitleConfirmed(String title);

        void onTitleCancelled();
    }


    private TitleInputListener listener;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails right at attach time, with the
            // cast error rethrown with a readable message.
            listener = (TitleInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ITitleInputListener");
        }
    }

    @Override
    public void onDetach() {
        // Once the listener is cleared, later clicks still work but report nothing, because every
        // callback site checks for null.
        listener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        // Arguments are required, since they are read below without a null check.
        final Bundle args = getArguments();

        // The dialog stays cancelable unless the caller explicitly passes false.
        setCancelable(args.getBoolean("cancelable", true));

        final LayoutDialogBuilder dialogBuilder = new LayoutDialogBuilder(getActivity(), R.style.AppThemeDialog, R.layout.title_input_dialog);
        dialogBuilder.setTitle(args.getInt("title_id"));

        final ClearableEditText input = (ClearableEditText) dialogBuilder.findView(R.id.title_input_dialog_edittext);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(args.getInt("hint_id"));
        input.setImeOptions(args.getInt("ime_options"));

        float textSizeValue = args.getFloat("text_size");
        // A missing key reads as 0, so the layout's default size is kept unless a positive size is
        // supplied.
        if (textSizeValue > 0) {
            input.setTextSize(args.getInt("text_size_unit"), textSizeValue);
        }

        String editText = args.getString("edit_text");
        // Preset text takes priority over the default title, and the cursor is put at its end.
        if (StringUtil.hasText(editText)) {
            input.setText(editText);
            input.setSelection(editText.length());
        } else if (args.getBoolean("show_default_title", false)) {
            input.setText(AppManager.getInstance(getContext()).getTitleProvider().getDefaultTitle());
            input.setSelection(input.getText().length());
            // The default title always uses a fixed 15sp, overriding any text_size given above.
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        Button button = (Button) dialogBuilder.findView(R.id.title_input_dialog_btn_save);
        button.setText(args.getInt("confirm_text"));

        final int messageId = args.getInt("reject_message_id");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null text is treated as empty, so it gets the same "enter a title" toast.
                String text = input.getText() != null ? input.getText() : "";
                if (!StringUtil.hasText(text)) {
                    Toast.makeText(getActivity(), R.string.Bitte_einen_Titel_vergeben_, Toast.LENGTH_SHORT).show();
                } else {
                    // With no listener attached, any non-empty title is accepted and the dialog
                    // simply closes.
                    if (listener == null || listener.isValidTitle(text)) {
                        if (listener != null) {
                            listener.onTitleConfirmed(text);
                        }
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        button = (Button) dialogBuilder.findView(R.id.title_input_dialog_btn_cancel);
        button.setText(args.getInt("cancel_text"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button click dismisses rather than cancels, so onCancel would not run and the
                // listener is notified here directly.
                notifyCancelled();
                dismiss();
            }
        });

        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the user cancels the dialog (back key, touch outside), not on a stop or
        // a dismiss after a button click.
        notifyCancelled();
        super.onCancel(dialog);
    }

    private void notifyCancelled() {
        if (listener != null) {
            listener.onTitleCancelled();
        }
    }

}
