package de.mirorix.application;

import android.content.res.ColorStateList;

/**
 * The themed resources of the menus and lists (summer or winter). Every getter returns a resource
 * id that the caller resolves, except the list text colours. The second group names each element
 * by where the screens use it.
 */
public interface LayoutProvider {

    int getSplashDrawable();

    int getMainBackgroundDrawable();

    int getTableBackgroundDrawable();

    int getTableColor();

    int getTableAlternatingColor();

    int getTableDividerColor();

    int getTableDividerColorSubmenu();

    int getTableTextColor();

    int getActiveTableTextColor();

    /**
     * This is the only getter that returns a colour state list instead of a resource id.
     */
    ColorStateList getListTextColors();

    int getListBackgroundSelector();

    int getListAlternatingBackgroundSelector();

    int getGridBackgroundSelector();

    int getGridBackgroundSelectorWithBorder();

    default int getSplashBackground() {
        return getSplashDrawable();
    }

    default int getMainBackground() {
        return getMainBackgroundDrawable();
    }

    default int getSubmenuBackground() {
        return getTableBackgroundDrawable();
    }

    /**
     * The divider colour of the main menu's table.
     */
    default int getMainTableStyle() {
        // Despite the name "TableStyle", this returns a divider colour resource id.
        return getTableDividerColor();
    }

    /**
     * The divider colour of a submenu's table.
     */
    default int getSubmenuTableStyle() {
        return getTableDividerColorSubmenu();
    }

    default ColorStateList getTextColor() {
        return getListTextColors();
    }

    /**
     * getBackgroundColor, getBackgroundColorRes and getRowColorRes all return the same table
     * colour resource id.
     */
    default int getBackgroundColor() {
        return getTableColor();
    }

    default int getBackgroundColorRes() {
        return getTableColor();
    }

    default int getRowColorRes() {
        return getTableColor();
    }

    default int getAlternateRowColorRes() {
        return getTableAlternatingColor();
    }

    default int getRowBackground() {
        return getListBackgroundSelector();
    }

    default int getAlternateRowBackground() {
        return getListAlternatingBackgroundSelector();
    }

    /**
     * The background of a grid item on an opaque menu.
     */
    default int getDefaultBackgroundColor() {
        // Despite the name, this is a selector resource id, not a colour.
        return getGridBackgroundSelector();
    }

    /**
     * The background of a grid item on a transparent menu, with a border to set it off.
     */
    default int getAlternateBackgroundColor() {
        return getGridBackgroundSelectorWithBorder();
    }
}
