package de.mirorix.grid;

import android.content.Context;
import android.util.DisplayMetrics;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;

/**
 * Sizes of the icon grid menus, derived from the screen width: the width is split into the
 * configured number of columns, and the grid items, buttons and the footer are as large as a
 * column allows.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    private static DisplayMetrics metrics(Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    /** The width of one grid column in pixels (the shorter screen side split into the columns). */
    public static int getColumnWidth(Context context)
    {
        DisplayMetrics dm = metrics(context);
        // At least one column, so a resource value of 0 cannot divide by zero.
        int columns = Math.max(1, context.getResources().getInteger(R.integer.navigation_grid_column_count));
        // Using the shorter side keeps the column the same in both orientations. For example,
        // 1080x1920 with 3 columns gives 360 px.
        return Math.min(dm.widthPixels, dm.heightPixels) / columns;
    }

    /** The size of a square grid item: a column less the spacing between items. */
    public static int getItemSize(Context context)
    {
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
        // With a spacing of 16 px, a 360 px column gives a 344 px item.
        return getColumnWidth(context) - spacing;
    }

    public static int getGridItemSize(Context context)
    {
        return getItemSize(context);
    }

    /** The size of a square selection button, which fills a grid item. */
    public static int getButtonSize(Context context)
    {
        return getItemSize(context);
    }

    /** The height of the footer bar: its share of the screen height from the submenu layout. */
    public static int getFooterHeight(Context context)
    {
        float percent = AppConfig2.getToolkit().getSubmenuLayout().getFooterHeight();
        // For example, 8 percent of 1920 px is 153.6, which rounds to 154 px.
        return Math.round(metrics(context).heightPixels * percent / 100f);
    }
}
