package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.image.IconDrawable;
import de.mirorix.actions.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Icon button which cycles through the items of a {@link MenuItem2} on each click.
 */
public class CyclingIconButton extends ADACIconButton {

	private MenuItem2 menu;

	private ImageView arrowView;

	public interface OnItemSelectedListener {

		void onItemSelected(int index, MenuItem2 item);
	}

	private List<OnItemSelectedListener> listeners;

	private int selectedIndex;

	/**
	 * Creates a new instance of IconButton.
	 *
	 * @param context
	 */
	public CyclingIconButton(Context context) {

		this(context, null, 0);
	}

	/**
	 * Creates a new instance of IconButton.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CyclingIconButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		boolean hasIcon = this.iconView != null;
		// Logged on the error channel regardless of state. The value shows whether the superclass
		// created the icon view.
		DebugLog.logError(getClass(), "s constructor: " + hasIcon);
		listeners = new ArrayList<>();
		// -1 means nothing is selected yet, so the first advance moves to index 0.
		selectedIndex = -1;

		arrowView = new ImageView(context);
		arrowView.setVisibility(View.GONE);
		arrowView.setImageDrawable(new IconDrawable(R.drawable.iconnav_btn_pfeile_links_rechts));
		arrowView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		addView(arrowView);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				advance();
			}
		});
	}

	/**
	 * Adds a listener for getting notified when the selected item is switched.
	 *
	 * @param listener
	 */
	public void addOnItemSelectedListener(final OnItemSelectedListener listener) {

		// A listener is registered at most once. A null listener can be added once and is skipped
		// when listeners are notified.
		if (!listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Define menu with selections for button.
	 */
	public void setNavigationMenu(MenuItem2 menu) {

		this.menu = menu;

		// Show the arrow and select the first item if there is more than one item
		if (this.menu != null && this.menu.getItemCount() > 1) {
			arrowView.setVisibility(VISIBLE);
			// Selects the next index, so assigning a new menu while an item is selected does not
			// restart at 0.
			advance();
		}
	}

	/**
	 * If there are more than one menu items, it switches to the next menu item. After the last menu item it starts again with the
	 * first one.
	 */
	public void advance() {

		if (menu != null && menu.getItemCount() > 1) {
			selectedIndex++;
			// The index wraps to 0 after the last item. For example, with 3 items the sequence is
			// 0, 1, 2, 0.
			selectedIndex %= menu.getItemCount();
			this.setSelectedItemIndex(selectedIndex);
		}
	}

	/**
	 * Selects the menu item at the given index and notifies the listeners. Does nothing if the menu has less than two items or the
	 * index is out of range.
	 *
	 * @param menuIndex
	 */
	public void setSelectedItemIndex(final int menuIndex) {

		if (menu != null && menu.getItemCount() > 1) {
			if (menuIndex >= 0 && menuIndex < menu.getItemCount()) {
				this.selectedIndex = menuIndex;
				MenuItem2 selectedItem = menu.getItem(selectedIndex);
				this.iconView.setImageDrawable(selectedItem.getIcon());
				this.labelView.setText(selectedItem.getTitle());
				// Notify the listeners.
				for (OnItemSelectedListener listener : this.listeners) {
					if (listener != null) {
						listener.onItemSelected(selectedIndex, selectedItem);
					}
				}
			}
		}
	}

	/**
	 * @return The selected item if exists.
	 */
	public MenuItem2 getSelectedItem() {

		// Both bounds are checked. If called while the index is still -1, this returns null.
		return menu != null && selectedIndex >= 0 && selectedIndex < menu.getItemCount() ? menu.getItem(selectedIndex) : null;
	}

	/**
	 * @return The index of selected item if exists.
	 */
	public int getSelectedItemIndex() {

		return menu != null && selectedIndex < menu.getItemCount() ? selectedIndex : -1;
	}
}
