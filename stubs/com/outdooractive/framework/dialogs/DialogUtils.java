// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

import android.content.Intent;
import android.os.Bundle;

import com.outdooractive.framework.menu.MenuTreeNode;

/**
 * The answer of a dialog built by {@link ListDialogBuilder}: its type and the extras of the result
 * intent (selected index, item, id, menu node, checkbox state).
 */
public final class DialogUtils {

    static final String EXTRA_SELECTED_INDEX = "selected_index";
    static final String EXTRA_SELECTED_ITEM = "selected_item";
    static final String EXTRA_SELECTED_ID = "selected_id";
    static final String EXTRA_MENU_TREE = "menu_tree";
    static final String EXTRA_CHECKBOX_CHECKED = "checkbox_checked";

    private DialogUtils() {
    }

    /** How a dialog was answered. */
    public enum ResultType {
        POSITIVE, NEGATIVE, NEUTRAL, ITEM_SELECTED, CANCELLED
    }

    /**
     * Receives the answer of a dialog. Implement {@link #onResult} or {@link #onDialogResult}
     * (the two names are one callback); return true when the answer was handled.
     */
    public interface ListCallback {
        default boolean onResult(int requestCode, ResultType resultType, Intent data) {
            return onDialogResult(requestCode, resultType, data);
        }

        default boolean onDialogResult(int requestCode, ResultType resultType, Intent data) {
            return onResult(requestCode, resultType, data);
        }
    }

    /** Position of the chosen list entry, -1 if none was chosen. */
    public static int getSelectedIndex(Intent data) {
        return data != null ? data.getIntExtra(EXTRA_SELECTED_INDEX, -1) : -1;
    }

    /**
     * The chosen entry: its position for a list of texts, its {@link MenuTreeNode} for a menu
     * tree; null if none was chosen.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSelectedItem(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        return extras != null ? (T) extras.get(EXTRA_SELECTED_ITEM) : null;
    }

    /** Id of the chosen menu node (the position for a list of texts), -1 if none was chosen. */
    public static int getSelectedItemId(Intent data) {
        return data != null ? data.getIntExtra(EXTRA_SELECTED_ID, -1) : -1;
    }

    /** The chosen menu node with its children, null if none was chosen. */
    public static MenuTreeNode getSelectedMenuTree(Intent data) {
        return data != null ? (MenuTreeNode) data.getParcelableExtra(EXTRA_MENU_TREE) : null;
    }

    public static boolean isCheckBoxChecked(Intent data) {
        return data != null && data.getBooleanExtra(EXTRA_CHECKBOX_CHECKED, false);
    }

    public static boolean isCheckboxChecked(Intent data) {
        return isCheckBoxChecked(data);
    }
}
