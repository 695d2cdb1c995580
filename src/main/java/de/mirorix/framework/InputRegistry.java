/*
 * Keeps a list of registered text fields and gives each one a focus listener and an editor-action
 * listener; setting them replaces any listeners of those kinds the field had. The keyboard is
 * hidden when a field loses the focus while no registered field holds it, or when the "done"
 * action is pressed.
 */
package de.mirorix.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the soft keyboard in step with a form's text fields: it is hidden when a registered field
 * loses the focus to no other registered field, and when the "done" action is pressed.
 */
public class InputRegistry {

    /**
     * Null when the service is not available; hideKeyboard then does nothing.
     */
    private final InputMethodManager inputManager;
    private final List<TextView> fields = new ArrayList<>();

    public InputRegistry(Context context) {
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void register(final TextView field) {
        // Null and already registered fields are skipped, so the listeners are not set twice.
        if (field == null || fields.contains(field)) {
            return;
        }
        fields.add(field);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the focus moves to another registered field, that field has the focus, and
                // the keyboard stays open.
                if (!hasFocus && !isAnyFieldFocused()) {
                    hideKeyboard(view);
                }
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(view);
                    view.clearFocus();
                }
                // Returning false leaves the field's default handling of the action in place.
                return false;
            }
        });
    }

    public void hideKeyboard() {
        // Each field's window token is passed, so the keyboard is hidden whichever window it was
        // opened for.
        for (TextView field : fields) {
            hideKeyboard(field);
        }
    }

    private boolean isAnyFieldFocused() {
        for (TextView field : fields) {
            if (field.hasFocus()) {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(View view) {
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
