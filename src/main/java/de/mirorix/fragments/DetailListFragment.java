/*
 * Shows a list of tours and points of interest, with section headers chosen from fragment
 * arguments, and lets the user act on several entries at once through an action mode. Arguments
 * read in onCreate decide which sections go into the adapter and which bulk actions (save, copy,
 * move, remove, delete) are offered. Data arrives through the TourListView methods: these sort a
 * copy of the items off the UI thread when the adapter has a comparator, then replace or update
 * the adapter's items. Bulk actions pass through confirmation or picker dialogs to BasketHelper
 * calls and offline-entry removal. For the save and sync paths, the hosting DetailListTabActivity
 * is marked busy until the work reports back.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.Toast;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseTabActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.adapter.DetailListAdapter;
import de.mirorix.adapter.ListFilter;
import de.mirorix.adapter.ObjectListAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.BasketHelper.OperationCallback;
import de.mirorix.api.BasketItem;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.framework.DialogTarget;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.objects.Category;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.OfflineEntryManager;
import de.mirorix.tools.GameNavigator;
import de.mirorix.tracing.TrackingScrollListener;
import de.mirorix.tracking.TrackingHelper;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.TitleInputDialog;
import de.mirorix.views.TitleInputDialog.SaveListener;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.util.ResultCallback;
import com.outdooractive.framework.views.ContentView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class DetailListFragment extends ObjectListFragment<TourOrPoi> implements ActionMode.Callback, TourListView {

	private static class ScrollListeners {
		/**
		 * Shows the fast-scroll thumb while the list flings and hides it once the list is idle.
		 * SCROLL_STATE_TOUCH_SCROLL matches no case, so the thumb keeps whatever state it had, and
		 * a thumb shown during a fling stays until the list comes to rest.
		 */
		private static void setFastScrollVisibility(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				view.setFastScrollAlwaysVisible(true);
				break;

			case OnScrollListener.SCROLL_STATE_IDLE:
				view.setFastScrollAlwaysVisible(false);
				break;
			}
		}

		/**
		 * Creates the on-scroll-listener which shows the android fastScroll
		 * thumb while scrolling. If a {@code TrackingScrollListener} is passed
		 * also notifies it about position changes.
		 *
		 * @param trackingListener
		 *            the scroll listener for tracking, <code>null</code> if
		 *            tracking should be disabled
		 * @return the final scroll listener
		 */
		private static OnScrollListener createScrollListener(final TrackingScrollListener trackingListener) {
			// The null check runs once, here, so neither returned listener has to test
			// trackingListener on each scroll event.
			return trackingListener != null ? new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					setFastScrollVisibility(view, scrollState);
					trackingListener.onScrollStateChanged(view, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									 int totalItemCount) {
					// Every position change is forwarded to tracking; the fast-scroll thumb reacts
					// only to state changes, never to onScroll.
					trackingListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			} : new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					setFastScrollVisibility(view, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									 int totalItemCount) {
					// ignore
				}
			};
		}
	}

	/**
	 * Assigned in onActivityCreated, so onResume and the other methods that use it depend on that
	 * callback having run first.
	 */
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;

	private DetailListAdapter adapter;

	/**
	 * The allow flags are set only from arguments in onCreate and default to false, so a missing
	 * argument keeps the matching action hidden.
	 */
	private boolean allowSaveElements = false;
	private boolean allowCopyElements = false;
	private boolean allowMoveElements = false;
	private boolean allowRemoveElements = false;

	private boolean allowDeleteElements = false;
	private boolean allowDeleteOfflineElements = false;

	/**
	 * Identifier of the list being shown, or null without a "basket_id" argument. It is passed to
	 * buildBasketMenu and used as the source list in moveToBasket and addToBasketCallback.
	 */
	private String basketId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adapter is used here, so createAdapter must have run before this point; otherwise these
		// calls throw NullPointerException. The three section flags are independent and can
		// combine, and sections are added in the order written.
		if (getArguments() != null) {
			if (getArguments().getBoolean("display_memo_sections", false)) {
				adapter.addSection(ListFilter.MY_TRACKS);
				adapter.addSection(ListFilter.MY_PLANNED_TOURS);
				adapter.addSection(ListFilter.TOURS);
				adapter.addSection(ListFilter.GEOGAMES);
				adapter.addSection(ListFilter.POIS);
				adapter.addSection(ListFilter.HUTS);
				adapter.addSection(ListFilter.LODGINGS);
				adapter.addSection(ListFilter.SKIRESORTS);
				adapter.addSection(ListFilter.EVENTS);
				adapter.addSection(ListFilter.OFFERS);
				adapter.addSection(ListFilter.CONDITIONS);
			}

			if (getArguments().getBoolean("display_own_tours_sections", false)) {
				adapter.addSection(ListFilter.MY_TRACKS);
				adapter.addSection(ListFilter.MY_PLANNED_TOURS);
				adapter.addSection(ListFilter.MY_TOURS);
			}

			if (getArguments().getBoolean("display_collector_sections", false)) {
				adapter.addSection(ListFilter.COLLECTED);
				adapter.addSection(ListFilter.NEARBY);
				adapter.addSection(ListFilter.REMAINING);
			}

			allowSaveElements = getArguments().getBoolean("allow_save_elements", false);
			allowCopyElements = getArguments().getBoolean("allow_copy_elements", false);
			allowMoveElements = getArguments().getBoolean("allow_move_elements", false);
			allowRemoveElements = getArguments().getBoolean("allow_remove_elements", false);
			allowDeleteElements = getArguments().getBoolean("allow_delete_elements", false);
			allowDeleteOfflineElements = getArguments().getBoolean("allow_delete_offline_elements", false);

			basketId = getArguments().getString("basket_id");
		}

		// Without this call the framework does not invoke onCreateOptionsMenu and
		// onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Edit needs at least one item, a list that is not a snow report, and at least one allowed
		// action. Example: 3 items, not a snow report, only allowMoveElements set gives a visible
		// entry; with 0 items it stays hidden whatever the flags say.
		menu.findItem(R.id.detaillistfragment_menu_edit).setVisible(
			adapter.getItemCount() > 0 &&
				!isSnowReport() &&
				(allowCopyElements || allowMoveElements || allowDeleteElements || allowDeleteOfflineElements || allowRemoveElements || allowSaveElements));
		// The country entry needs isSnowReport() while edit needs its negation, so the two entries
		// are never visible together.
		menu.findItem(R.id.detaillistfragment_menu_country).setVisible(isSnowReport());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.detaillistfragment_menu_edit) {
			// Passes this fragment as the callback, so onCreateActionMode, onPrepareActionMode and
			// onActionItemClicked below drive the selection menu.
			getBaseActivity().startSupportActionMode(this);
			handled = true;
		} else if (item.getItemId() == R.id.detaillistfragment_menu_country) {
			// Opens the ski resort screen in snow-report mode and finishes the current activity,
			// so Back does not return to this list.
			Intent intent = new Intent(getActivity(), SkiresortActivity.class);
			ActivityHelper.putHeaderResId(intent, R.string.Schneebericht);
			intent.putExtra("snowreport", true);
			startActivity(intent);
			getActivity().finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the layout
		ContentView view = ContentView.inflate(R.layout.listfragment_layout, inflater, container);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh is enabled only when "allow_refresh_elements" is set; without arguments
		// it stays off. refresh() can switch it on later.
		boolean enableRefresh = getArguments() != null && getArguments().getBoolean("allow_refresh_elements");
		refreshLayout.setEnabled(enableRefresh);

		return view.getView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = getListView();

		int listviewColor = ContextCompat.getColor(getContext(), android.R.color.white);
		listView.setBackgroundColor(listviewColor);

		// The cache color hint matches the background so scrolled rows are drawn over the same
		// white.
		listView.setCacheColorHint(listviewColor);
		listView.setVerticalScrollBarEnabled(false);

		// A tracking listener is created only when AppConfig2.isTracingEnabled(); otherwise null
		// selects the plain fast-scroll listener.
		TrackingScrollListener trackingScrollListener = (AppConfig2.isTracingEnabled() ? new TrackingScrollListener(
				adapter) : null);
		listView.setOnScrollListener(ScrollListeners.createScrollListener(trackingScrollListener));

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The cast assumes the hosting activity is a BaseTabActivity.
				final BaseTabActivity activity = (BaseTabActivity) getActivity();

				// onRefresh nicht mehrfach
				refreshLayout.setEnabled(false);

				// Of these callbacks, only onCategoriesDeleted turns the gesture back on and stops
				// the spinner. Until it is called, refresh stays disabled and the indicator keeps
				// spinning.
				activity.updateCategories(new OfflineDataManager.CategoryUpdateListener() {
					@Override
					public void onCategoriesUpdated(String[] mCategoryIds) {
					}

					@Override
					public void onCategoriesDeleted(String[] categoryIds) {
						refreshLayout.setEnabled(true);
						refreshLayout.setRefreshing(false);
					}

					@Override
					public void onCategoryObjectsUpdated(String mCategoryId, Set<TourOrPoi> objects) {
					}

					@Override
					public void onCategoryUpdated(String mCategory) {
					}

					@Override
					public void onCategoryDeleted(String mCategory) {
					}
				});
			}
		});

		DebugLog.logError(getClass(), "OnActivityCreated");

	}

	@Override
	public void onResume() {
		// On every resume the adapter is notified, so rows are redrawn from its current data.
		super.onResume();

		// Refresh the adapter
		adapter.notifyDataSetChanged();

		// Reset to top
		if (getArguments() != null && getArguments().getBoolean("IDetailListFragment-resetListPosition", false)) {
			// The flag is removed after use, so the jump to the top happens once per time the
			// argument is set; later resumes keep the scroll position.
			getArguments().remove("IDetailListFragment-resetListPosition");
			listView.setSelection(0);
		}

		DebugLog.logError(getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		DebugLog.logError(getClass(), "OnDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		DebugLog.logError(getClass(), "OnDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4373 is the request code saveElements uses for the login screen. The items are taken
		// again from the adapter's current selection, not from the list first passed to
		// saveElements.
		if (requestCode == 4373) {
			final List<TourOrPoi> saveItems = new ArrayList<TourOrPoi>(adapter.getSelectedItems());

			// When login succeeded, all selected items are saved. Otherwise CONDITION and TOUR
			// items are dropped, which are exactly the types that made saveElements ask for login,
			// so the second saveElements call cannot request login again.
			if (DetailNavigator.isLoginResult(resultCode)) {
				saveElements(saveItems);
			} else {
				final List<TourOrPoi> syncItems = new ArrayList<TourOrPoi>();
				for (TourOrPoi item : saveItems) {
					if (!item.is(OoiType.CONDITION) && !item.is(OoiType.TOUR)) {
						syncItems.add(item);
					}
				}

				saveElements(syncItems);
				Toaster.show(getActivity(), R.string.Zum_Loeschen_synchronisierter_Inhalte_bitte_einloggen_);
			}
		}
	}

	private boolean isSnowReport() {
		return getArguments() != null && getArguments().getBoolean("snowreport", false);
	}

	@Override
	protected ObjectListAdapter<TourOrPoi> createAdapter(Context context) {
		// With arguments present, "IDetailListFragment-tabType" must hold a valid SortOrder name:
		// a missing key gives valueOf(null), which throws NullPointerException, and an unknown
		// name throws IllegalArgumentException. Without any arguments the order is TEMPORARY.
		TourListView.SortOrder sortOrder = SortOrder.valueOf((getArguments() != null ? getArguments().getString(
				"IDetailListFragment-tabType") : TourListView.SortOrder.TEMPORARY.name()));

		// The adapter is kept in the field as well as returned, because every other method of this
		// fragment uses the DetailListAdapter type directly.
		adapter = new DetailListAdapter(getActivity(), sortOrder,
				isSnowReport(), getArguments() != null && getArguments().getBoolean("enable_long_titles", false));
		DebugLog.logError(getClass(), "onCreate(): create list adapter for " + sortOrder.name());
		return adapter;
	}

	@Override
	public void openPoi(final TourOrPoi poi) {
		// The superclass handling runs first; after it, the entry type decides where to navigate.
		super.openPoi(poi);
		switch (poi.getType()) {
			case TRACK:
				// Only tracks that have both a geolocation and a non-blank icon name get the
				// question. Yes opens the menu tree; any other result calls
				// startTrackingOrDetails. Tracks without either go straight to
				// startTrackingOrDetails.
				if (poi.hasGeolocation() && !StringUtils.isBlank(poi.getIconName())) {
					ListDialogBuilder.create()
							.setTitle(R.string.Aufzeichnung_abschliessen)
							.setMessage(R.string.Noch_keine_Tour_Aktivitaet_eingegeben_)
							.setPositiveButton(R.string.yes)
							.setNegativeButton(R.string.no)
							.build()
							.setCallback(DialogFactory.createListCallback(new ListCallback() {
								@Override
								public boolean onResult(int requestCode, ResultType resultType, Intent data) {
									if (resultType == ResultType.POSITIVE) {
										TrackingHelper.openMenuTree(getBaseActivity(), poi);
									} else {
										TrackingHelper.startTrackingOrDetails(getActivity(), poi);
									}
									return true;
								}
							}))
							.show(1, DialogTarget.forFragment(this));
				} else {
					TrackingHelper.startTrackingOrDetails(getActivity(), poi);
				}
				break;

			case COMMENT:
				// A comment entry opens the object it belongs to rather than the comment itself.
				DetailsTabActivity.open(getActivity(),
						poi.getComment().getRelatedOoi());
				break;

			case GEOGAME:
				GameNavigator.openGame(getBaseActivity(), poi.getGeoGame());
				break;

			default:
				DetailsTabActivity.open(getActivity(), poi);
				break;
		}
	}

	/**
	 * Category lists are not shown by this fragment, so this callback does nothing.
	 */
	@Override
	public void showCategories(List<Category> items, TreeType treeType) {
	}

	/** The list's arguments changed (e.g. refreshing allowed): see {@link #refresh()}. */
	public void reload() {
		refresh();
	}

	@Override
	public void refresh() {
		// Only ever enables the gesture, never disables it; refreshLayout is null until
		// onCreateView runs, hence the check.
		if (getArguments() != null && getArguments().getBoolean("allow_refresh_elements")) {
			if (refreshLayout != null) {
				refreshLayout.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Switched back off in onDestroyActionMode.
		adapter.setActionMode(true);

		mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);

		// Entries for actions that are not allowed are removed. Delete stays if either of the two
		// delete flags is set, because onActionItemClicked chooses between them.
		if (!allowSaveElements) {
			menu.removeItem(R.id.detaillisttabactivity_actionmode_download);
		}

		if (!allowCopyElements) {
			menu.removeItem(R.id.detaillisttabactivity_actionmode_copy);
		}

		if (!allowMoveElements) {
			menu.removeItem(R.id.detaillisttabactivity_actionmode_move);
		}

		if (!allowRemoveElements) {
			menu.removeItem(R.id.detaillisttabactivity_actionmode_remove);
		}

		if (!allowDeleteElements && !allowDeleteOfflineElements) {
			menu.removeItem(R.id.detaillisttabactivity_actionmode_delete);
		}

		// Select all and deselect all always go to the overflow menu; onPrepareActionMode toggles
		// their visibility.
		menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Example: 5 items with 2 selected shows both entries; all 5 selected shows only deselect
		// all; none selected shows only select all.
		menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setVisible(!adapter.isAllSelected());
		menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setVisible(adapter.hasSelection());
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		boolean handled = false;

		// Select all and deselect all work without any selection, so they are checked before the
		// empty-selection test.
		if (item.getItemId() == R.id.detaillisttabactivity_actionmode_select_all) {
			adapter.setAllSelected(true);
			handled = true;
		} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_deselect_all) {
			adapter.setAllSelected(false);
			handled = true;
		} else {
			// Copies the selection, so the dialogs and callbacks below act on the items selected
			// at click time even if the selection changes afterwards.
			final List<TourOrPoi> selected = new ArrayList<TourOrPoi>(adapter.getSelectedItems());

			// With nothing selected, a toast is shown, the mode stays open and handled stays
			// false.
			if (selected.size() == 0) {
				Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
			} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_download) {
				((DetailListTabActivity) getActivity()).setSelection(selected);
				mode.finish();
				handled = true;
			} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_copy) {

				// Searchable picker of target lists built for the current basketId, with an option
				// to create a new list.
				ListDialogBuilder builder = ListDialogBuilder.create()
						.setTitle(R.string.Kopieren_nach)
						.setSearchable(true)
						.setItems(BasketHelper.buildBasketMenu(getActivity(), basketId))
						.setCreateNewEnabled(true)
						.setNegativeButton(R.string.Abbrechen);

				showDialogWithCallback(builder, DialogFactory.createListCallback(new ListCallback() {

					@Override
					public boolean onResult(int requestCode, ResultType resultType, Intent data) {
						if (resultType == ResultType.ITEM_SELECTED) {
							MenuTreeNode selectedItem = DialogUtils.getSelectedItem(data);
							// An entry whose id is -1 leads to the new-list dialog. After saving,
							// the basket is looked up by the typed title; if none has that name,
							// nothing is copied and the mode stays open. Any other entry copies to
							// its key.
							if (selectedItem.getId() == -1) {
								showNewListDialog(new SaveListener() {
									@Override
									public void onSave(String title) {
										BasketItem item = BasketHelper.getBasketManager(getActivity()).findByName(title);
										if (item != null) {
											copyElements(mode, selected, item.getId());
										}
									}
								});
							} else {
								copyElements(mode, selected, selectedItem.getKey());
							}
						}
						return true;
					}
				}));

				handled = true;
			} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_move) {

				ListDialogBuilder builder = ListDialogBuilder.create()
						.setTitle(R.string.Verschieben_nach)
						.setSearchable(true)
						.setItems(BasketHelper.buildBasketMenu(getActivity(), basketId))
						.setCreateNewEnabled(true)
						.setNegativeButton(R.string.Abbrechen);

				showDialogWithCallback(builder, DialogFactory.createListCallback(new ListCallback() {

					@Override
					public boolean onResult(int requestCode, ResultType resultType, Intent data) {
						if (resultType == ResultType.ITEM_SELECTED) {
							MenuTreeNode selectedItem = DialogUtils.getSelectedItem(data);
							// Same flow as copy: id -1 asks for a new list title and moves to the
							// basket found under that name, any other entry moves to its key.
							if (selectedItem.getId() == -1) {
								showNewListDialog(new SaveListener() {
									@Override
									public void onSave(String title) {
										BasketItem item = BasketHelper.getBasketManager(getActivity()).findByName(title);
										if (item != null) {
											moveElements(mode, selected, item.getId());
										}
									}
								});
							} else {
								moveElements(mode, selected, selectedItem.getKey());
							}
						}
						return true;
					}
				}));

				handled = true;
			} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_remove) {

				// The message depends on the count: 1 selected item gives the singular text, 2 or
				// more the plural. On yes, the selection goes to downloadElements and the mode
				// closes.
				final ListDialogBuilder builder = ListDialogBuilder.create()
						.setMessage(
								selected.size() > 1 ?
										R.string.Sollen_die_Objekte_aus_der_Liste_entfernt_werden_ :
										R.string.Soll_das_Objekt_aus_der_Liste_entfernt_werden_)
						.setPositiveButton(R.string.yes)
						.setNegativeButton(R.string.no);

				showDialogWithCallback(builder, DialogFactory.createListCallback(new ListCallback() {
					@Override
					public boolean onResult(int requestCode, ResultType resultType, Intent data) {
						if (resultType == ResultType.POSITIVE) {
							downloadElements(selected);
							mode.finish();
						}
						return true;
					}
				}));
				handled = true;
			} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_delete) {
				// With allowDeleteElements set, a confirmation leads to saveElements. If only
				// allowDeleteOfflineElements is set, offline entries are removed at once, without
				// a dialog.
				if (allowDeleteElements) {

					final ListDialogBuilder builder = ListDialogBuilder.create()
							.setMessage(
									selected.size() > 1 ?
											R.string.Delete_Objects_Description :
											R.string.Delete_Object_Description)
							.setPositiveButton(R.string.yes)
							.setNegativeButton(R.string.no);

					showDialogWithCallback(builder, DialogFactory.createListCallback(new ListCallback() {
						@Override
						public boolean onResult(int requestCode, ResultType resultType, Intent data) {
							if (resultType == ResultType.POSITIVE) {
								saveElements(selected);
								mode.finish();
							}
							return true;
						}
					}));

				} else {
					deleteOfflineElements(selected);
					mode.finish();
				}

				handled = true;
			} else {
				// Any other action id closes the mode and reports the click as not handled.
				mode.finish();
			}
		}

		return handled;
	}

	private void showNewListDialog(SaveListener listener) {
		TitleInputDialog.create(getActivity(), listener)
				.setTitle(R.string.Neue_Liste)
				.setSaveText(R.string.Erstellen)
				.show();
	}

	/**
	 * The mode is closed and a change is announced whatever addToBasket does.
	 */
	private void copyElements(final ActionMode mode, final List<TourOrPoi> items, String to) {
		BasketHelper.addToBasket(getActivity(), items, to);
		mode.finish();

		DetailNavigator.notifyChanged(getActivity());
	}

	private void moveElements(final ActionMode mode, final List<TourOrPoi> items, String to) {
		// Selected items are removed from the activity's selection only when moveToBasket returns
		// true; the mode closes and a change is announced either way.
		if (BasketHelper.moveToBasket(getActivity(), items, basketId, to)) {
			((BaseTabActivity) getActivity()).getSelectedElements().removeAll(items);
		}
		mode.finish();
		DetailNavigator.notifyChanged(getActivity());
	}

	/**
	 * Marks the activity busy. The sync callback clears that state, either through
	 * deleteOfflineElements on success or directly on error.
	 */
	private void downloadElements(final List<TourOrPoi> items) {
		final DetailListTabActivity activity = (DetailListTabActivity) getActivity();
		activity.setBusy(true);
		Toaster.execute(new Runnable() {
			@Override
			public void run() {
				BasketHelper.addToBasketCallback(activity, items, basketId, createSyncCallback(activity, items));
			}
		});
	}

	/**
	 * Login is required when the user is not logged in and at least one item is a CONDITION or
	 * TOUR. Example: not logged in with [POI, TOUR] opens the login screen and saves nothing now;
	 * onActivityResult continues. Logged in, all items are saved.
	 */
	private void saveElements(final List<TourOrPoi> items) {
		// Check if there are tours in the basket and not logged in
		boolean needsLogin = false;

		if (!AppSettings.getInstance().isLoggedIn()) {
			for (TourOrPoi item : items) {
				if (item.is(OoiType.CONDITION) || item.is(OoiType.TOUR)) {
					needsLogin = true;
				}
			}
			if (needsLogin) {
				startActivityForResult(CommunityLink.communityIntent(getActivity()), 4373);
			}
		}

		// Login or not needed
		if (!needsLogin) {
			final DetailListTabActivity activity = (DetailListTabActivity) getActivity();
			activity.setBusy(true);
			Toaster.execute(new Runnable() {
				@Override
				public void run() {
					BasketHelper.saveToBasket(activity, items, createSyncCallback(activity, items));
				}
			});
		}
	}

	private void deleteOfflineElements(final List<TourOrPoi> items) {
		final DetailListTabActivity activity = (DetailListTabActivity) getActivity();
		activity.setBusy(true);
		// Removes the items' offline entries inside one begin/commit block. Afterwards, on the UI
		// side, it clears the busy state, drops the items from the activity's selection and lets
		// the activity check whether the list is now empty.
		new ProgressAsyncTask<Void, Void, Void>(activity, R.string._Wird_geloescht___, false) {

			@Override
			protected Void doInBackground(final Void... params) {
				OfflineEntryManager offlineEntryManager = new OfflineEntryManager(getContext());
				offlineEntryManager.begin();
				offlineEntryManager.remove(items);
				offlineEntryManager.commit();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				activity.setBusy(false);
				activity.getSelectedElements().removeAll(items);
				activity.checkEmptyState();
			}

		}.start(new Void[0]);
	}

	/**
	 * Shared by the save and sync paths. On success the offline copies of the same items are
	 * deleted. On error the busy state is cleared and the message shown on the UI thread, but only
	 * while the activity is active.
	 */
	private OperationCallback createSyncCallback(final DetailListTabActivity activity, final List<TourOrPoi> items) {
		return new OperationCallback() {

			@Override
			public void onSuccess() {
				deleteOfflineElements(items);
			}

			@Override
			public void onError(final int resId) {
				if (activity.isActive()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setBusy(false);
							activity.showMessage(resId);
						}
					});
				}
			}

		};
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		adapter.setActionMode(false);
	}

	@Override
	public void showTours(final Collection<TourOrPoi> oldItems, final Collection<TourOrPoi> newItems) {
		// oldItems is not used. When the adapter has a comparator, a copy of newItems is sorted in
		// the background and then applied; otherwise the items are applied in the given order.
		final Comparator<TourOrPoi> comparator = adapter.getComparator();
		if (comparator != null) {
			Toaster.runAsync(new Toaster.BackgroundTask<Collection<TourOrPoi>>() {
				@Override
				public Collection<TourOrPoi> doInBackground(AsyncTaskBase<Void, Void, Collection<TourOrPoi>> task) {
					List<TourOrPoi> sortedOoi = new ArrayList<TourOrPoi>(newItems);
					Collections.sort(sortedOoi, comparator);
					return sortedOoi;
				}

			}, new ResultCallback<Collection<TourOrPoi>>() {
				@Override
				public void onResult(Collection<TourOrPoi> result) {
					refreshAdapter(result);
				}
			});
		} else {
			refreshAdapter(newItems);
		}
	}

	/**
	 * Keeps the viewport steady across a data change. It records the item at the first visible
	 * position and the pixel top of the first child. Example: item at position 12 scrolled 30 px
	 * up gives top -30; after setItems the posted runnable looks up that item's new position and
	 * restores the -30 offset.
	 */
	private void refreshAdapter(Collection<TourOrPoi> sortedOoi) {
		// Save scroll position of list before refresh
		TourOrPoi topItem = null;
		int topItemOffset = 0;
		// Not resumed, no list view, or an empty adapter means there is nothing to restore, so
		// topItem stays null and the posted runnable skips the restore.
		if (!isResumed() || getListView() == null || adapter.getCount() <= 0) {
			topItem = null;
		} else {
			try {
				int pos = getListView().getFirstVisiblePosition();
				topItem = (TourOrPoi) adapter.getItem(pos);
				View v = getListView().getChildAt(0);
				topItemOffset = v == null ? 0 : v.getTop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Refresh list
		adapter.setItems(sortedOoi);

		// Restore old scroll position
		final TourOrPoi reselectItem = topItem;
		final int reselectOffset = topItemOffset;
		if (isResumed() && getListView() != null) {
			// Posted so the restore runs on a later pass of the UI loop, after setItems has
			// returned.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					if (reselectItem != null) {
						getListView().setSelectionFromTop(adapter.getPosition(reselectItem),
								reselectOffset);
					}
				}
			});
		}
		// Refresh the options menu
		if (getBaseActivity() != null) {
			// Invalidating the menu reruns onPrepareOptionsMenu, so the edit entry follows the new
			// item count.
			getBaseActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void selectTour(Collection<TourOrPoi> oldItems, TourOrPoi newItem) {
		// Wraps the single item in a list and delegates to updateTours.
		List<TourOrPoi> newItems = new ArrayList<TourOrPoi>();
		newItems.add(newItem);
		updateTours(oldItems, newItems);
	}

	@Override
	public void setTours(final Collection<TourOrPoi> tours) {
		sortAndSetItems(tours);
	}

	/**
	 * Sorts a copy, so the caller's collection is never reordered. Unlike showTours, this path
	 * does not restore the scroll position or refresh the options menu.
	 */
	private void sortAndSetItems(final Collection<TourOrPoi> ooi) {
		final List<TourOrPoi> items = new ArrayList<TourOrPoi>(ooi);
		final Comparator<TourOrPoi> comparator = adapter.getComparator();
		if (comparator != null) {
			Toaster.runAsync(new Toaster.BackgroundTask<List<TourOrPoi>>() {
				@Override
				public List<TourOrPoi> doInBackground(AsyncTaskBase<Void, Void, List<TourOrPoi>> task) {
					Collections.sort(items, comparator);
					return items;
				}
			}, new ResultCallback<List<TourOrPoi>>() {
				@Override
				public void onResult(List<TourOrPoi> result) {
					adapter.setItems(result);
				}
			});
		} else {
			adapter.setItems(items);
		}
	}

	@Override
	public void updateTours(Collection<TourOrPoi> oldItems, Collection<TourOrPoi> newItems) {
		// Only newItems reaches the adapter; oldItems is ignored.
		adapter.updateItems(newItems);
	}

	@Override
	public void currentDateTime() {
		// Asks the adapter to reload, so time-dependent rows are rebuilt for the current date and
		// time.
		adapter.reload();
	}

}
