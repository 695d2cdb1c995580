/*
 * TitleInputDialog wraps an AppCompatDialog with a clearable text field for entering a title. Its
 * setters configure the dialog and return this, so calls can be chained before show. show wires
 * the buttons: cancel notifies the cancel listener and closes, while save rejects blank input,
 * then asks the validator, and only then passes the text to the save listener and closes. The
 * click handlers read the listener and validator fields when clicked, so setting them after show
 * still takes effect.
 */
package de.mirorix.views;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class TitleInputDialog {

  public interface SaveListener {
    void onSave(String title);
  }

  public interface CancelListener {
    void onCancel();
  }

  public interface Validator {
    boolean validate(String title);
  }

  private Context context;
  private AppCompatDialog dialog;
  private SaveListener saveListener;
  private CancelListener cancelListener;
  private Validator validator;
  /**
   * String resource shown when the validator rejects a title; the constructor sets a default and
   * setDuplicateMessage replaces it.
   */
  private int duplicateMessageId;

  private TextView instructionView;

  private ClearableEditText editText;

  private Button cancelButton;
  private Button saveButton;

  public static TitleInputDialog create(final Context context,
                                        final SaveListener saveListener) {
    return new TitleInputDialog(context, saveListener);
  }

  private TitleInputDialog(final Context context,
                          final SaveListener saveListener) {
    this.context = context;

    // The content view must be set before the findViewById calls below, otherwise the lookups find
    // no views.
    dialog = new AppCompatDialog(this.context, R.style.AppThemeDialog);
    dialog.setContentView(R.layout.title_input_dialog);
    instructionView = (TextView) dialog.findViewById(R.id.title_input_dialog_instruction);
    editText = (ClearableEditText) dialog.findViewById(R.id.title_input_dialog_edittext);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

    cancelButton = (Button) dialog.findViewById(R.id.title_input_dialog_btn_cancel);
    saveButton = (Button) dialog.findViewById(R.id.title_input_dialog_btn_save);
    this.saveListener = saveListener;

    duplicateMessageId = R.string.Dieser_Titel_ist_bereits_vergeben;
  }

  public String getText() {
    // Never returns null, so callers can trim or compare the result directly.
    return (editText.getText() != null) ? editText.getText() : "";
  }

  public TitleInputDialog setValidator(final Validator validator) {
    this.validator = validator;
    return this;
  }

  public TitleInputDialog setCancelListener(final CancelListener listener) {
    this.cancelListener = listener;
    return this;
  }

  public TitleInputDialog setTitle(final int resId) {
    dialog.setTitle(resId);
    return this;
  }

  public TitleInputDialog setInstruction(final int resId) {
    instructionView.setVisibility(View.VISIBLE);
    instructionView.setText(resId);
    return this;
  }

  public TitleInputDialog setHint(final int resId) {
    editText.setHint(resId);
    return this;
  }

  public TitleInputDialog setImeOptions(final int imeOptions) {
    editText.setImeOptions(imeOptions);
    return this;
  }

  public TitleInputDialog setTextSize(int unit, float size) {
    editText.setTextSize(unit, size);
    return this;
  }

  public TitleInputDialog setSaveText(final int resId) {
    saveButton.setText(resId);
    return this;
  }

  public TitleInputDialog setDuplicateMessage(final int messageResId) {
    this.duplicateMessageId = messageResId;
    return this;
  }

  public TitleInputDialog setText(final String text) {
    editText.setText(text);
    return this;
  }

  public TitleInputDialog setSelection(final int position) {
    editText.setSelection(position);
    return this;
  }

  /** Shows the dialog, see {@link #show()}. */
  public void show2() {
    show();
  }

  /**
   * Listeners are attached on each call, replacing any earlier ones, so calling show again is
   * harmless.
   */
  public void show() {
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (cancelListener != null) {
          cancelListener.onCancel();
        }
        dialog.dismiss();
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String text = getText();
        // Whitespace-only input is refused with a toast and the dialog stays open; accepted text
        // is passed on untrimmed.
        if (text.trim().length() == 0) {
          Toast.makeText(context, R.string.Bitte_einen_Titel_vergeben_, Toast.LENGTH_SHORT).show();
          return;
        }
        // A rejected title shows the configurable duplicate message and keeps the dialog open for
        // editing.
        if (validator != null && ! validator.validate(text)) {
          Toast.makeText(context, duplicateMessageId, Toast.LENGTH_SHORT).show();
          return;
        }
        if (saveListener != null) {
          saveListener.onSave(text);
        }
        dialog.dismiss();
      }
    });

    dialog.show();
  }
}
