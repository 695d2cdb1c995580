/*
 * Supplies the LayoutProvider theme as resource IDs for drawables and colors, which callers
 * resolve themselves; the one exception is the list text colors, which are resolved here into a
 * ColorStateList.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class ThemeResources implements LayoutProvider {
    @Override
    public int getSplashDrawable() {return R.drawable.splash;}

    @Override
    public int getMainBackgroundDrawable() {
        return R.drawable.mainbackground;
    }

    @Override
    public int getTableBackgroundDrawable() {
        return R.drawable.tablebackground;
    }

    @Override
    public int getTableColor() {
        // Returns a color resource ID, not a resolved ARGB value, so callers must look it up
        // through a Context before use; the other color getters work the same way.
        return R.color.table_color;
    }

    @Override
    public int getTableAlternatingColor() {
        return R.color.table_alternating_color;
    }

    @Override
    public int getTableDividerColor() {
        return R.color.table_divider_color;
    }

    @Override
    public int getTableDividerColorSubmenu() {
        return R.color.table_divider_color_submenu;
    }

    @Override
    public int getTableTextColor() {
        return R.color.table_text_color;
    }

    @Override
    public int getActiveTableTextColor() {
        return R.color.activetable_text_color;
    }

    @Override
    public ColorStateList getListTextColors() {
        // Unlike the other getters, this resolves the selector at call time through the
        // application context, so that context must already be available whenever it is called.
        return ContextCompat.getColorStateList(MyApplication.getAppContext(), R.color.list_text_selector);
    }

    @Override
    public int getListBackgroundSelector() {
        return R.drawable.list_background_selector;
    }

    @Override
    public int getListAlternatingBackgroundSelector() {
        return R.drawable.list_alternating_background_selector;
    }

    @Override
    public int getGridBackgroundSelector() {
        return R.drawable.grid_background_selector;
    }

    @Override
    public int getGridBackgroundSelectorWithBorder() {
        return R.drawable.grid_background_selector_with_border;
    }
}
