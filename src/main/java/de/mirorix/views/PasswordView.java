/*
 * Stacks the password field, a strength bar, a strength label and the repeat field vertically.
 * Every edit of the first field, typed or set through setPassword, is rated by
 * PasswordStrength.fromPassword, and its level, text and colour are written into the bar and the
 * label. The repeat field is not rated or compared here; callers read both fields through the
 * getters and compare them themselves.
 */
package de.mirorix.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Entry of a new password: the password, its repetition and a bar that rates the strength of the
 * password as it is typed ({@link PasswordStrength}).
 */
public class PasswordView extends LinearLayout
{
    private final EditText passwordEdit;
    private final EditText repeatEdit;
    private final ProgressBar strengthBar;
    private final TextView strengthText;

    public PasswordView(Context context)
    {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);

        passwordEdit = createPasswordEdit(context);
        repeatEdit = createPasswordEdit(context);
        strengthBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Levels from PasswordStrength.getLevel are drawn against a maximum of 5, and the progress
        // bar limits any level to that range.
        strengthBar.setMax(5);
        strengthText = new TextView(context);

        addView(passwordEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(strengthBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(strengthText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The repeat field is added last, so the rating sits directly under the field it rates.
        addView(repeatEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        passwordEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // afterTextChanged also runs for text set through setText, so setPassword re-rates
                // the password as well.
                showStrength(s.toString());
            }
        });
        // The empty text is rated at once, so the bar and the label show a state before the first
        // keystroke.
        showStrength("");
    }

    private static EditText createPasswordEdit(Context context)
    {
        EditText edit = new EditText(context);
        edit.setSingleLine(true);
        // The password variation of the text class hides the typed characters.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return edit;
    }

    private void showStrength(String password)
    {
        PasswordStrength strength = PasswordStrength.fromPassword(password);
        strengthBar.setProgress(strength.getLevel());
        // getTextResId returns a string resource id, so setText resolves it through the int
        // overload.
        strengthText.setText(strength.getTextResId());
        strengthText.setTextColor(strength.getColor());
    }

    public String getPassword()
    {
        return passwordEdit.getText().toString();
    }

    public void setPassword(String password)
    {
        passwordEdit.setText(password);
    }

    public String getPasswordRepeated()
    {
        // The repeated text is returned as typed; checking that it matches getPassword is up to
        // the caller.
        return repeatEdit.getText().toString();
    }

    public void setPasswordRepeated(String password)
    {
        repeatEdit.setText(password);
    }
}
