/*
 * Winter variant of LayoutProvider: each method returns a fixed drawable or color resource id with
 * the winter suffix. Callers resolve those ids themselves, except in getListTextColors, which
 * resolves the color state list itself.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class WinterTheme implements LayoutProvider {

	@Override
	public int getSplashDrawable() {
		return R.drawable.splash_winter;
	}

	@Override
	public int getMainBackgroundDrawable() {
		return R.drawable.mainbackground_winter;
	}

	@Override
	public int getTableBackgroundDrawable() {
		return R.drawable.tablebackground_winter;
	}

	@Override
	public int getTableColor() {
		// Returns resource ids, not color values, so callers must resolve them through a context.
		return R.color.table_winter_color;
	}

	@Override
	public int getTableAlternatingColor() {
		return R.color.table_winter_alternating_color;
	}

	@Override
	public int getTableDividerColor() {
		return R.color.table_winter_divider_color;
	}

	@Override
	public int getTableDividerColorSubmenu() {
		return R.color.table_winter_divider_color_submenu;
	}

	@Override
	public int getTableTextColor() {
		return R.color.table_winter_text_color;
	}

	@Override
	public int getActiveTableTextColor() {
		return R.color.activetable_winter_text_color;
	}

	@Override
	public ColorStateList getListTextColors() {
		// Resolved through the application context, so MyApplication must have run onCreate first.
		return ContextCompat.getColorStateList(MyApplication.getAppContext(), R.color.list_text_selector_winter);
	}

	@Override
	public int getListBackgroundSelector() {
		return R.drawable.list_background_selector_winter;
	}

	@Override
	public int getListAlternatingBackgroundSelector() {
		return R.drawable.list_alternating_background_selector_winter;
	}

	@Override
	public int getGridBackgroundSelector() {
		return R.drawable.grid_background_selector_winter;
	}

	@Override
	public int getGridBackgroundSelectorWithBorder() {
		return R.drawable.grid_background_selector_with_border_winter;
	}

}
