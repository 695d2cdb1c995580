package de.mirorix.framework;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Puts a fragment's content into a pull-to-refresh layout, and reads and fills the text fields
 * of the refreshed forms.
 */
public class SwipeRefreshFactory {

    private SwipeRefreshFactory() {
    }

    /**
     * A refresh layout filling its container, with the content inside and the listener set.
     */
    public static SwipeRefreshLayout wrap(View content, ViewGroup container, SwipeRefreshLayout.OnRefreshListener listener) {
        // The container's context is preferred, and the content's context is used when there is no
        // container.
        SwipeRefreshLayout layout = new SwipeRefreshLayout(container != null ? container.getContext() : content.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A view can have only one parent, so it is taken out of its old one before it is added
        // here.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnRefreshListener(listener);
        return layout;
    }

    public static SwipeRefreshLayout create(View content, ViewGroup container, SwipeRefreshLayout.OnRefreshListener listener) {
        // The same as wrap.
        return wrap(content, container, listener);
    }

    /**
     * The trimmed text of the field, or null when it is empty.
     */
    public static String getText(EditText field) {
        // Text that is only whitespace counts as empty and gives null.
        String text = field.getText() != null ? field.getText().toString().trim() : "";
        return text.length() > 0 ? text : null;
    }

    public static void setText(EditText field, String text) {
        // null clears the field.
        field.setText(text != null ? text : "");
    }
}
