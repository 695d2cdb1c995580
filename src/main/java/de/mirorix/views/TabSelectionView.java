package de.mirorix.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Row of horizontally arranged, selectable tabs with optional multi-selection.
 */
public class TabSelectionView extends LinearLayout {

	private Context context;

	private boolean multiSelect;

	public interface OnSelectionChangedListener {

		void onSelectionChanged();
	}

	private OnSelectionChangedListener selectionListener;

	/**
	 * Constructor for creating this object from code.
	 *
	 * @param context
	 */
	public TabSelectionView(Context context) {

		super(context);
		initView(context);
	}

	/**
	 * Constructor for creating this object from XML (Inflation).
	 *
	 * @param context
	 * @param attrs
	 */
	public TabSelectionView(Context context, AttributeSet attrs) {

		super(context, attrs);

		initView(context);
	}

	public void setMultiSelect(final boolean multiSelect) {

		this.multiSelect = multiSelect;
	}

	/**
	 * Selects or deselects all tabs, if in multi-selection mode.
	 */
	public void selectAll(final boolean select) {

		if (multiSelect) {
			for (int i = 0; i < this.getChildCount(); i++) {
				setTabSelected(i, select);
			}
			notifySelectionChanged();
		}
	}

	/**
	 * Sets a new listener, which gets notified when the selection is changed by the user.
	 *
	 * @param listener
	 */
	public void setSelectionChangedListener(final OnSelectionChangedListener listener) {

		this.selectionListener = listener;
	}

	/**
	 * Creates the buttons based on the given {@link java.util.Vector} of {@link java.lang.String}s to display.
	 *
	 * @param elements
	 */
	public void setElements(Vector<String> elements) {

		removeAllViews();
		// Each tab gets weight 1 out of a sum equal to the element count, so all tabs share the
		// width equally.
		setWeightSum(elements.size());
		for (int i = 0; i < elements.size(); i++) {
			// Inflate tab from layout
			LayoutInflater inflater = LayoutInflater.from(context);
			// The layout is inflated without attaching it, and only the TextView is added. Any
			// other views in the item layout are dropped.
			View inflatedView = inflater.inflate(R.layout.tab_selection_item, this, false);

			TextView textView = (TextView) inflatedView.findViewById(R.id.tab_selection_item_text_view);
			textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			textView.setText(elements.get(i).toUpperCase(Locale.getDefault()));
			textView.setOnClickListener(createTabClickListener());

			this.addView(textView);
		}

		// Select first element per default when not in multi-select mode
		if (!multiSelect) {
			// In single-select mode the first tab is selected if there is one. selectTab ignores
			// index 0 when the list is empty.
			selectTab(0);
		}
	}

	/**
	 * Selects the tab with the specified index. The index refers to the position of the child in the ViewGroup.
	 *
	 * @param tabIndex
	 */
	public void selectTab(int tabIndex) {

		// An out-of-range index is ignored. Listeners are not notified, because only user clicks
		// and selectAll call notifySelectionChanged.
		if (tabIndex >= 0 && tabIndex < this.getChildCount()) {

			// Deselect previous tab when not in multi-select mode
			if (!multiSelect) {
				for (int i = 0; i < this.getChildCount(); i++) {
					setTabSelected(i, false);
				}
			}

			// Select given tab
			setTabSelected(tabIndex, true);
		}
	}

	/**
	 * Returns an {@link ArrayList} of tab indices which are currently selected.
	 *
	 * @return ArrayList of selected tab indices
	 */
	public ArrayList<Integer> getSelectedTabIndices() {

		ArrayList<Integer> selectedTabIndices = new ArrayList<>();
		for (int i = 0; i < this.getChildCount(); i++) {
			View tabView = this.getChildAt(i);
			if (tabView.isSelected()) {
				selectedTabIndices.add(i);
			}
		}
		return selectedTabIndices;
	}

	@Override
	public Parcelable onSaveInstanceState() {

		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putParcelable("instanceState", super.onSaveInstanceState());
		// The selected indices are stored next to the parent state so that onRestoreInstanceState
		// can unwrap both.
		savedInstanceState.putIntegerArrayList("selectedTabIndices", getSelectedTabIndices());
		return savedInstanceState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {
			Bundle savedInstanceState = (Bundle) state;
			ArrayList<Integer> selectedTabIndices = savedInstanceState.getIntegerArrayList("selectedTabIndices");
			if (selectedTabIndices != null) {
				for (int i = 0; i < selectedTabIndices.size(); i++) {
					// In single-select mode each call clears the others, so only the last saved
					// index stays selected. Tabs must already exist when this runs, or the indices
					// are ignored.
					selectTab(selectedTabIndices.get(i));
				}
			}
			state = savedInstanceState.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	/** Selects (true) or deselects (false) every tab and tells the listener. */
	public void setAllSelected(final boolean selected) {
		for (int i = 0; i < getChildCount(); i++) {
			setTabSelected(i, selected);
		}
		notifySelectionChanged();
	}

	private void setTabSelected(int tabIndex, boolean isSelected) {

		// The click listener is detached and then replaced by a fresh one around the state change.
		getChildAt(tabIndex).setOnClickListener(null);
		getChildAt(tabIndex).setSelected(isSelected);
		getChildAt(tabIndex).setOnClickListener(createTabClickListener());
	}

	private void notifySelectionChanged() {

		if (selectionListener != null) {
			selectionListener.onSelectionChanged();
		}
	}

	/**
	 * @return OnClickListener for handling the selection/deselection of tab views
	 */
	private View.OnClickListener createTabClickListener() {

		return new OnClickListener() {
			@Override
			public void onClick(final View view) {

				// Deselect all tabs when not in multi-select mode
				if (!multiSelect) {
					for (int i = 0; i < TabSelectionView.this.getChildCount(); i++) {
						TabSelectionView.this.getChildAt(i).setSelected(false);
					}
				}

				// Toggle selection status
				view.setSelected(!multiSelect || !view.isSelected());

				notifySelectionChanged();
			}
		};
	}

	private void initView(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// The inflated result is not attached or kept, so the tabs only come from setElements.
		inflater.inflate(R.layout.tab_selection_view, this, false);

		this.context = context;
		multiSelect = false;
	}
}
