/*
 * Shows one list of tours, points or tracks as a row of sortable tabs, plus a map tab and an
 * optional AR tab. onCreate builds a DetailListParams from a deep-link URI or from intent extras,
 * sets the permission flags, and hands both to initLoader with a LoadCallback, then builds the
 * tabs and calls loadElements. When a load ends, LoadCallback refreshes the selected fragment and
 * runs a FilterTask. A search intent runs a SearchTask, which adds a relevance tab, and
 * clearSearch runs a FilterTask that removes it again; all of these read and write the shared
 * getObjectContainer(). Own baskets also track sync through a SyncIndicator, and the reloadPending
 * flag links launchSync, onSyncFinished and onResume.
 */
package de.mirorix.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.outdooractive.framework.dialogs.DialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.filter.ElementFilter;
import com.outdooractive.framework.util.ResultCallback;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.text.StringFormatter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiTrackSync;
import de.mirorix.api.CategoryApi;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.community.ConditionActivity;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.ListParameters;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.fragments.ArLaunchFragment;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.MapFragment;
import de.mirorix.fragments.TourListView;
import de.mirorix.framework.DelayTimer;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.framework.TaskCallback;
import de.mirorix.images.DetailListParams;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.routing.TourLauncher;
import de.mirorix.saveoffline.OfflineListener;
import de.mirorix.saveoffline.SaveOfflineLauncher;
import de.mirorix.sync.SyncIndicator;
import de.mirorix.sync.SyncManager;
import de.mirorix.tracking.TrackingHelper;
import de.mirorix.ui.TabInfo;
import de.mirorix.ui.TabbedActivity;
import de.mirorix.ui.ToolbarActivity;
import de.mirorix.views.DialogFactory;
import de.mirorix.filter.BasketResult;
import de.mirorix.filter.BoundingBoxFilter;
import de.mirorix.filter.FavoriteResult;
import de.mirorix.filter.FilterFactory;
import de.mirorix.filter.ListFilter;
import de.mirorix.filter.ListFilterDialog;
import de.mirorix.filter.PeriodFilterDialog;
import de.mirorix.filter.RegionFilter;
import de.mirorix.filter.RegionFilterDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

/**
 * Besides the tab host, it reacts to map fragment events (fullscreen hides the action bar) and to
 * tab changes, and it supplies getSelectedOois and allowsMultiSelect to its supertypes.
 */
public class DetailListTabActivity extends BaseTabActivity implements
		BaseMapFragment.MapFragmentListener, TabbedActivity.TabChangeListener,
		OfflineListener
{
	/**
	 * list mode read from the intent
	 */
	private int activityMode;

	/**
	 * selected basket id, if applicable
	 */
	private String basketId;

	/**
	 * Set to true only in refreshFragments and never reset. It gates the filter menu item and the
	 * allow_refresh_elements argument given to tabs that are selected later.
	 */
	private boolean listLoaded;

	/**
	 * Holds the edit mode from startSupportActionMode until onSupportActionModeFinished. While it
	 * is non-null, onSyncFinished holds back its reload and onTabChanged ends the mode.
	 */
	private ActionMode actionMode;
	/**
	 * These flags are set once in onCreate from activityMode and basketId. createTabArguments
	 * copies them into each tab bundle, so changing them after initTabs leaves tabs that already
	 * exist untouched.
	 */
	private boolean isOwnBasket;
	private boolean allowDeleteElements;
	private boolean allowRefreshElements;
	private boolean allowMoveElements;
	private boolean allowCopyElements;
	private boolean allowRemoveElements;

	/**
	 * Stays null until setSelection gets a non-empty list, and until then getSelectedOois returns
	 * null.
	 */
	private List<TourOrPoi> selectedElements;

	// ad handling
	private AdView adView;
	/**
	 * Stays null unless AdMob is enabled, which is why onDestroy checks both this and adView.
	 */
	private LinearLayout adLayout;

	/**
	 * Both are used only by SearchTask: searchApi returns matching ids per category, and
	 * categoryApi supplies the root category used to look up parents.
	 */
	private OfflineDataManager searchApi;
	private CategoryApi categoryApi;

	// sync handling
	private SyncIndicator syncManager;
	/**
	 * Set when a sync is seen running or is requested by launchSync. Cleared after the reload that
	 * onResume or onSyncFinished performs.
	 */
	private boolean reloadPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		searchApi = OfflineDataManager.getInstance(this);
		categoryApi = CategoryApi.getInstance(this);

		String defaultTitle = null;
		DetailListParams params = new DetailListParams();

		// There are two input paths: a data URI, whose host picks the mode, or plain extras. For
		// example, a URI with host "category" and path /tour/123 gives mode 10, tree type TOUR and
		// category ids "123".
		if (getIntent().getData() != null)
		{
			Uri uri = getIntent().getData();

			String action = uri.getHost();

			if (action != null)
			{
				// An exception, such as TreeType.valueOf failing on an unknown segment, is only
				// printed. Values set before it remain, and an unknown host leaves activityMode at
				// 0.
				try
				{
					List<String> pathSegs = uri.getPathSegments();

					if (action.equals("category") && pathSegs != null
							&& pathSegs.size() >= 2)
					{
						activityMode = 10;
						params.setListType(DetailListParams.ListType.CATEGORY);

						params.setTreeType(TreeType.valueOf(pathSegs.get(0).toUpperCase(
								Locale.GERMAN)));
						params.setCategoryIds(pathSegs.get(1));
						defaultTitle = getString(R.string.app_name);

						allowRefreshElements = true;
						allowCopyElements = true;
					}
					else if ((action.equals("tours") || action.equals("pois")
							|| action.equals("skiresorts") || action
								.equals("oois")) && pathSegs != null
							&& pathSegs.size() >= 1)
					{
						// The first path segment holds the ids with all spaces removed, so "12,
						// 34" becomes "12,34".
						activityMode = 14;
						params.setListType(DetailListParams.ListType.OBJECT_ID_LIST);

						// allow copy
						allowCopyElements = true;

						switch (action)
						{
							case "tours":
								defaultTitle = getString(R.string.Touren);
								break;
							case "pois":
								defaultTitle = getString(R.string.POIs);
								break;
							case "skiresorts":
								defaultTitle = getString(R.string.Skigebiete);
								break;
							case "oois":
								defaultTitle = getString(R.string.app_name);
								break;
							default:
								break;
						}

						// set tour id list
						params.setExternalObjectIds(pathSegs.get(0).replace(" ", ""));

						// check if tab order is set
						final String sortOrderTab = uri.getQueryParameter("sort");
						// The sort query parameter is copied into the startTabKey extra, so
						// getStartTab reads it the same way it does for lists launched with
						// extras.
						if (sortOrderTab != null)
						{
							getIntent().putExtra("startTabKey", sortOrderTab);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// On the extras path a missing ACTIVITY_MODE defaults to 10, the category list.
			defaultTitle = ActivityHelper.readHeaderText(this);
			basketId = getIntent().getStringExtra("basket_id");

			activityMode = getIntent().getIntExtra("ACTIVITY_MODE", 10);

			// load data from categories
			if (activityMode == 10)
			{
				params.setListType(DetailListParams.ListType.CATEGORY);
				allowRefreshElements = true;
				allowCopyElements = true;
			}

			// load data from favorite basket
			if (activityMode == 12)
			{
				params.setListType(DetailListParams.ListType.FAVORITES);
				// Own baskets are the four types below; together with the recent basket they
				// cannot move or remove elements. Copying is blocked only for the comments and
				// conditions baskets, and deleting is allowed only for own tours and conditions.
				isOwnBasket = BasketType.OWNTOURS.getId().equals(basketId)
						|| BasketType.MYCOMMENTS.getId().equals(basketId)
						|| BasketType.MYCONDITIONS.getId().equals(basketId)
						|| BasketType.OWNPURCHASES.getId().equals(basketId);
				allowMoveElements = !isOwnBasket
						&& !BasketType.RECENT.getId().equals(basketId);
				allowCopyElements = !BasketType.MYCOMMENTS.getId().equals(
						basketId)
						&& !BasketType.MYCONDITIONS.getId().equals(basketId);
				allowRemoveElements = !isOwnBasket
						&& !BasketType.RECENT.getId().equals(basketId);
				allowDeleteElements = BasketType.OWNTOURS.getId().equals(
						basketId)
						|| BasketType.MYCONDITIONS.getId().equals(basketId);

				// init sync manager
				if (isOwnBasket)
				{
					// Only own baskets get a sync indicator, so syncManager stays null otherwise
					// and onResume and onPause skip it.
					initSyncView();
				}
			}

			// load data from track list
			if (activityMode == 13)
			{
				params.setListType(DetailListParams.ListType.TRACKS);
				allowDeleteElements = true;
				// Track mode overrides any basket_id extra with the tracks basket id, and that id
				// then reaches params and every tab bundle.
				basketId = BasketType.MYTRACKS.getId();
			}

			// load data from object list
			if (activityMode == 14)
			{
				params.setListType(DetailListParams.ListType.OBJECT_ID_LIST);
				allowCopyElements = true;
			}

			// mode to display offline data
			if (activityMode == 15)
			{
				// Mode 15 shares its list type with mode 14 but sets no permission flags.
				// createTabArguments instead gives it allow_delete_offline_elements and turns
				// saving off.
				params.setListType(DetailListParams.ListType.OBJECT_ID_LIST);
			}

			// mode to display comments from list
			if (activityMode == 16)
			{
				params.setListType(DetailListParams.ListType.COMMENTS);
			}

			// load data by list request
			String treeTypeName = getIntent().getStringExtra("treeType");

			// The name must match a TreeType constant exactly, because valueOf is case-sensitive
			// and this call is outside any try block.
			if (treeTypeName != null)
			{
				params.setTreeType(TreeType.valueOf(treeTypeName));
			}

			// get categories
			params.setCategoryIds(getIntent().getStringExtra("categoryIds"));
			params.setCategoryName(getIntent().getStringExtra("categoryName"));

			params.setBasketId(basketId);
			params.setRegions(getIntent().getStringArrayExtra("regions"));

			// get object ids
			params.setObjectIds(getIntent().getStringArrayExtra("objectIds"));
			params.setExternalObjectIds(getIntent().getStringExtra("externalObjectIds"));
			params.setSourceIds(getIntent().getStringArrayExtra("source_ids"));

			// get idlist request
			params.setIdListRequest(getIntent().getStringExtra("idListRequest"));

			// get community parameters
			params.setUserId(getIntent().getStringExtra("userId"));
		}

		/*
		 * load ad if configured
		 */

		if (AppConfig2.isIncludeAdmob())
		{
			// The ad view is added to adLayout only on its first successful load, and only if the
			// layout exists in this layout resource.
			adLayout = (LinearLayout) findViewById(R.id.detailListAdViewLayout);

			// Create an ad.
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_id));
			adView.setAdSize(AdSize.BANNER);

			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					if (adLayout != null)
					{
						// add the adview once
						if (adLayout.getChildCount() == 0)
						{
							adLayout.addView(adView);
						}
					}
				}
			});

			// Make an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Load the ad
			adView.loadAd(adRequest);
		}

		// filter params
		params.setUserLocation(getIntent().getParcelableExtra("useUserLocationAsRegion"));
		params.setSearchString(getIntent().getStringExtra("searchString"));

		// Loader events (start, update, result) come back to the LoadCallback instance passed
		// here.
		initLoader(params, new LoadCallback());

		// When the activity is recreated from saved state, initTabs and its registerFragment calls
		// are skipped here.
		if (savedInstanceState == null)
		{
			initTabs();
		}

		// A null title becomes an empty string. updateTitle then uses whether the title is empty
		// to decide between subtitle and title.
		setToolbarTitle(defaultTitle == null ? "" : defaultTitle);
		updateTitle();
		loadElements();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.detaillist_tabactivity;
	}

	private void initTabs()
	{
		Resources res = getResources();

		// The first match picks the tab order array: tour tree type, then the snowreport flag,
		// then condition lists or the conditions basket, then offer, then event, then the recent
		// basket, and otherwise the poi default.
		boolean detailInTourView = getListParams().getTreeType() != null
				&& getListParams().getTreeType() == TreeType.TOUR;

		// load predefined tab order by list type
		String[] tabOrder;

		if (detailInTourView)
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_tour);
		}
		else
		// check if intent has snowreport flag
		if (getIntent().getBooleanExtra("snowreport",
				false))
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_snowreport);
		}
		else
		if (getListParams().getTreeType() == TreeType.CONDITION
				|| BasketType.MYCONDITIONS.getId().equals(basketId))
		{
			tabOrder = res
					.getStringArray(R.array.tab_order_detaillist_condition);
		}
		else if (getListParams().getTreeType() == TreeType.OFFER)
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_offer);
		}
		else if (getListParams().getTreeType() == TreeType.EVENT)
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_event);
		}
		else if (BasketType.RECENT.getId().equals(basketId))
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_recent);
		}
		else
		{
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_poi);
		}

		List<TabInfo> tabInfos = new ArrayList<>();

		if ((tabOrder != null) && (tabOrder.length > 0))
		{
			for (String tab : tabOrder)
			{
				// Names for which fromName yields null are skipped.
				TourListView.SortOrder sortOrder = TourListView.SortOrder.fromName(tab);

				if (sortOrder == null)
				{
					continue;
				}

				// create parameters
				Bundle intentParams = createTabArguments(sortOrder);

				// Sort orders not listed in this switch add no tab even if they appear in the
				// array; the AR tab is added separately below.
				switch (sortOrder)
				{
					case MAP:
						Bundle mapFragParams = new Bundle();
						mapFragParams.putBoolean("hide_content_panel", true);
						mapFragParams.putBoolean("hide_my_map_panel", true);

						tabInfos.add(new TabInfo(getString(sortOrder.getLabelResId()), sortOrder.name(), MapFragment.class, mapFragParams));

						break;

					// With a search string this case falls through to the list-fragment case.
					// Without one, continue skips straight to the next array entry, because
					// continue applies to the for loop, not the switch.
					case SEARCH_RELEVANCE:
						// relevance tab only while searching
						if (!getListParams().isSearch())
						{
							continue;
						}
					case ALPHABET:
					case DISTANCE:
					case DIFFICULTY:
					case DURATION:
					case LENGTH:
					case RANKING:
					case DEPTH_OF_SNOW:
					case LAST_SNOWFALL:
					case CONDITION_DATE:
					case EVENT_DATE:
					case PRICE:
					case RECENT_LIST:
						tabInfos.add(new TabInfo(getString(sortOrder.getLabelResId()), sortOrder.name(), DetailListFragment.class, intentParams));
						break;
				}
			}
		}

		// Add the AR tab
		if (AppConfig2.isAugmentedRealityShown())
		{
			// Hide AR for detailLists of EVENTS
			if (getListParams().getTreeType() != TreeType.EVENT)
			{
				// The AR tab is always last, gets no arguments and is left out for event lists.
				tabInfos.add(new TabInfo(getString(TourListView.SortOrder.AR.getLabelResId()), TourListView.SortOrder.AR.name(), ArLaunchFragment.class));
			}
		}

		// The start tab is chosen by name before the fragments are registered. Each key is then
		// looked up so that TourListView fragments can listen to the object container.
		addTabsSelecting(getStartTab().name(), tabInfos.toArray(new TabInfo[tabInfos.size()]));
		onActivitySelected(this);

		for (String key : getTabIds())
		{
			registerFragment(key);
		}
	}

	private Bundle createTabArguments(TourListView.SortOrder sortOrder)
	{
		Bundle intentParams = new Bundle();

		intentParams.putString("IDetailListFragment-tabType", sortOrder.name());
		// Example: in mode 12 with the own-tours basket, memo sections are off because isOwnBasket
		// is true, and own-tours sections are on.
		intentParams.putBoolean("display_memo_sections", activityMode == 12 && !isOwnBasket && !BasketType.RECENT.getId().equals(basketId));
		intentParams.putBoolean("display_own_tours_sections", activityMode == 12 && BasketType.OWNTOURS.getId().equals(basketId));
		// Saving is allowed only outside modes 15 and 16, only while the save options are
		// available and not locked, and never for the comments basket.
		intentParams.putBoolean("allow_save_elements", activityMode != 15 && activityMode != 16 && AppConfig2.getSaveOptions().isAvailable() && !AppConfig2.getSaveOptions().isLocked() && !BasketType.MYCOMMENTS.getId().equals(basketId));
		intentParams.putBoolean("allow_copy_elements", allowCopyElements);
		intentParams.putBoolean("allow_move_elements", allowMoveElements);
		intentParams.putBoolean("allow_remove_elements", allowRemoveElements);
		intentParams.putBoolean("allow_delete_elements", allowDeleteElements);
		intentParams.putBoolean("allow_delete_offline_elements", activityMode == 15);
		intentParams.putString("basket_id", basketId);
		intentParams.putBoolean("snowreport", getIntent().getBooleanExtra("snowreport", false));

		return intentParams;
	}

	private TourListView.SortOrder getStartTab()
	{
		// startTabKey may come from the URI sort parameter set in onCreate. ListParameters turns
		// it into the SortOrder used both for the first selection and for reselection in
		// removeSearchRelevanceTab.
		ListParameters listParameters = new ListParameters(getIntent().getStringExtra("startTabKey"));
		listParameters.setRegionBoundingBox(getIntent().getStringExtra("regionBoundingBox"));

		return listParameters.getSortOrder();
	}

	private void registerFragment(String key)
	{
		Fragment fragment = findFragmentByTabKey(key);

		// Only TourListView fragments become container listeners, and a key with no fragment found
		// is just logged. The null check adds nothing, because instanceof is already false for
		// null.
		if (fragment != null && fragment instanceof TourListView)
		{
			DebugLog.logError(getClass(), "fragment registered on objectContainer " + key);
			getObjectContainer().addListener((TourListView) fragment);
		}
		else
		{
			DebugLog.logError(getClass(), "fragment NOT registered on objectContainer " + key);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// For own baskets, a reload requested while the activity was away runs once here, and
		// observing then restarts; onPause stops it again.
		if (isOwnBasket)
		{
			if (reloadPending)
			{
				reloadElements();

				reloadPending = false;
			}

			if (syncManager != null)
			{
				syncManager.startObserving();
			}
		}

		// The saveOffline extra starts the save-offline flow on every resume for as long as it
		// stays in the intent.
		if (getIntent().getBooleanExtra("saveOffline", false))
		{
			SaveOfflineLauncher.saveOffline(this, true);
		}
	}

	@Override
	protected void onPause()
	{
		// sync manager handling
		if (syncManager != null)
		{
			// Observing stops before super.onPause, mirroring the start after super.onResume.
			syncManager.stopObserving();
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The list and region filter settings are cleared so the next list starts unfiltered; the
		// period filter setting is kept.
		AppSettings.getFilterSettings().getListFilter().clear();
		AppSettings.getFilterSettings().getRegionFilter().clear();

		// ad handling
		if (adLayout != null && adView != null)
		{
			// The ad view is detached from its layout before it is destroyed.
			adLayout.removeView(adView);
			adLayout.removeAllViews();
			adView.destroy();
		}

		super.onDestroy();
	}

	/*
	 * OPTIONS MENU
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Two menu resources are inflated into the same menu, and onPrepareOptionsMenu looks up
		// items from both.
		inflater.inflate(R.menu.detaillisttabactivity_menu, menu);
		inflater.inflate(R.menu.sync_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem searchItem = menu.findItem(R.id.detaillisttabactivity_menu_search);
		// Search is shown only for modes 10 and 0, and never for condition lists.
		searchItem.setVisible(
				activityMode != 12 &&
				activityMode != 13 &&
				activityMode != 14 &&
				activityMode != 15 &&
				activityMode != 16 &&
				getListParams().getTreeType() != TreeType.CONDITION);

		MenuItem filterItem = menu
				.findItem(R.id.detaillisttabactivity_menu_filter);
		// Filtering stays hidden until the first load has passed through refreshFragments.
		filterItem.setVisible(getListParams().isFilterable() && listLoaded);

		MenuItem addItem = menu.findItem(R.id.detaillisttabactivity_menu_add);
		// Add is offered for own tours when a track recorder or tour planner exists, or for
		// condition lists when creating conditions is allowed.
		boolean hasAddOptions = BasketType.OWNTOURS.getId().equals(basketId) && (AppConfig2.hasTrackRecorder() || AppConfig2.hasTourPlanner());
		boolean hasCondition = (getListParams().getTreeType() == TreeType.CONDITION || BasketType.MYCONDITIONS.getId().equals(basketId)) && AppConfig2.canCreateCurrentConditions();

		addItem.setVisible(hasAddOptions || hasCondition);

		MenuItem syncItem = menu.findItem(R.id.sync_menu_item);
		syncItem.setVisible(isOwnBasket && AppConfig2.hasCommunity());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isSelected = true;

		// While a search result is shown, Home clears the search instead of navigating. Without a
		// search, Home goes to super.
		if (isHomeItem(item) && getObjectContainer().hasSearchResult())
		{
			// check of searchresult and clear the searchresult
			clearSearch();
		}
		else
		{
			if (item.getItemId() == R.id.detaillisttabactivity_menu_search)
			{
				onSearchRequested();
			}
			else if (item.getItemId() == R.id.detaillisttabactivity_menu_filter)
			{
				// show filter window on top of the list
				showFilter();
			}
			else if (item.getItemId() == R.id.detaillisttabactivity_menu_add)
			{
				// Outside own tours the add item is visible only for condition lists, so any other
				// case starts condition creation.
				if (BasketType.OWNTOURS.getId().equals(basketId))
				{
					// show dialog with list of create options
					showAddOptions();
				}
				else
				{
					startConditionCreation();
				}
			}
			// sync menu
			else if (item.getItemId() == R.id.sync_menu_item)
			{
				startSync();
			}
			else
			{
				isSelected = super.onOptionsItemSelected(item);
			}
		}

		return isSelected;
	}

	/**
	 * react to dialog result
	 */
	@Override
	public boolean onDialogResult(int requestCode,
			DialogUtils.ResultType resultType, Intent data)
	{
		boolean result = true;

		switch (requestCode)
		{
			// sync without wifi
			case 30:
				// Request 30 is the no-WLAN question from startSyncIfAllowed. The answer is stored
				// as a preference, so after a yes the question is no longer asked.
				boolean positive = resultType == DialogUtils.ResultType.POSITIVE;

				AppSettings.getCommunitySettings().setSyncWithoutWifi(positive);

				if (positive)
				{
					launchSync();
				}
				break;

			// hint about unclassified tracks
			case 31:
				// Request 31 is the hint from startSync, and only the positive button acts. A
				// ticked checkbox turns the hint off for later syncs.
				switch (resultType)
				{
					case POSITIVE:
						startSyncIfAllowed();

						boolean deactivate = DialogUtils.isCheckboxChecked(data);

						AppSettings.getCommunitySettings().setTrackHintEnabled(!deactivate);
						break;
				}
				break;

			default:
				result = super.onDialogResult(requestCode, resultType, data);
				break;
		}

		return result;
	}

	/*
	 * TABLOADER
	 */

	private class LoadCallback implements ElementLoaderTask.ElementLoaderListener
	{
		/**
		 * The timer and dialog are shared between the timer callback, which reaches the UI thread
		 * through runOnUiThread, and the loader callbacks. Both sides synchronize on the timer, so
		 * showing and dismissing cannot interleave.
		 */
		private DelayTimer progressTimer;
		private ProgressDialog progressDialog;
		private boolean reloadOnResume;

		@Override
		public void onLoadStarted(ElementLoaderTask task)
		{
			// Cancelling any earlier timer first keeps repeated loads from stacking dialogs.
			dismissProgress();

			// show the progress dialog only if loading takes a while
			progressTimer = new DelayTimer();
			progressTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (progressTimer)
							{
								// If the load finishes within 400 ms, dismissProgress has already
								// cancelled the timer, and no dialog appears.
								if (!progressTimer.isCancelled())
								{
									if (isActive())
									{
										DebugLog.logInfo(getClass(), "show progress");

										progressDialog = ProgressDialog.show(
												DetailListTabActivity.this,
												"",
												getString(R.string._Wird_geladen_____),
												true, true,
												new DialogInterface.OnCancelListener()
												{
													@Override
													public void onCancel(
															DialogInterface dialog)
													{
														// Cancelling the progress dialog closes the whole
														// list.
														dialog.dismiss();
														finish();
													}
												});

										progressDialog
												.setCanceledOnTouchOutside(false);
									}
								}
							}
						}
					});
				}
			}, 400L);

			// The toolbar progress shows at once, independent of the delayed dialog.
			setProgressVisible(true);
		}

		@Override
		public void onLoadResult(ElementLoaderTask task, int[] result)
		{
			dismissProgress();

			setProgressVisible(false);

			// result holds title and message of an error
			if (result != null)
			{
				resetList();

				// The comments and conditions baskets and the two listed messages get an info
				// dialog, and every other error gets an OK dialog. result[0] is the title and
				// result[1] is the message.
				if (BasketType.MYCOMMENTS.getId().equals(basketId)
						|| BasketType.MYCONDITIONS.getId().equals(basketId)
						|| result[1] == R.string.In_diesem_Zeitraum_keine_aktuelle_Bedingung_gefunden_
						|| result[1] == R.string.Keine_Treffer_fuer_Filtereinstellungen)
				{
					showInfoDialog(result[0], result[1]);
				}
				else
				{
					showOkDialog(result[0], result[1]);
				}
			}
			else
			{
				// The tab layout is shown once after an earlier onTaskUpdated reported allow
				// false.
				if (reloadOnResume)
				{
					setTabLayoutVisible(true);
					reloadOnResume = false;
				}

				// Refreshing the fragments, invalidating the menu and reapplying the filter are
				// skipped when the activity is not active.
				if (isActive())
				{
					refreshFragments();
					supportInvalidateOptionsMenu();
					applyFilter();
				}
			}
		}

		@Override
		public void onTaskUpdated(ElementLoaderTask task, boolean allow,
				String message)
		{
			dismissProgress();

			// A refused task marks reloadOnResume and shows the tab layout right away only if the
			// activity is resumed.
			if (!allow)
			{
				reloadOnResume = true;

				if (isActivityResumed())
				{
					setTabLayoutVisible(true);
				}
				else
				{
					DebugLog.logDebug(getClass(), "activity is not resumed");
				}
			}

			// The message replaces the title only when a title is already set.
			if (!StringUtils.isEmpty(getToolbarTitle()) && message != null)
			{
				setToolbarTitle(message);
			}
		}

		private void dismissProgress()
		{
			// The timer is cancelled only once, so a second call does nothing. The dialog is
			// dismissed only if it is showing, then dropped.
			if (progressTimer != null && !progressTimer.isCancelled())
			{
				synchronized (progressTimer)
				{
					progressTimer.cancel();

					if (progressDialog != null && progressDialog.isShowing())
					{
						DebugLog.logInfo(getClass(), "hide progress");
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}
	}

	private class FilterTask extends ProgressAsyncTask
	{
		/**
		 * listFilter takes precedence over regionFilter. If both are null, no filter runs, and the
		 * base collection is stored as the filter result unchanged.
		 */
		private ListFilter listFilter;
		private BasketResult regionFilter;
		private boolean clearSearchFirst;

		FilterTask(ToolbarActivity activity)
		{
			super(activity, activity);
		}

		FilterTask setListFilter(ListFilter listFilter)
		{
			this.listFilter = listFilter;
			return this;
		}

		FilterTask setRegionFilter(BasketResult regionFilter)
		{
			this.regionFilter = regionFilter;
			return this;
		}

		FilterTask setClearSearchFirst(boolean clearSearchFirst)
		{
			this.clearSearchFirst = clearSearchFirst;
			return this;
		}

		@Override
		protected void onDialogCancelled()
		{
			cancel(false);
		}

		protected Boolean runFilter(Void... args)
		{
			boolean success = false;

			try
			{
				// clear search if necessary
				if (clearSearchFirst)
				{
					// Clearing first means the base collection below falls back to all elements.
					getObjectContainer().clearSearchResult();
				}

				/* FILTER: create function to do the changes */

				ElementFilter filter = null;

				if (listFilter != null)
				{
					filter = BoundingBoxFilter.create(listFilter, getLocationProvider().getLocation());
				}
				else if (regionFilter != null)
				{
					filter = RegionFilter.create(regionFilter);
				}

				Collection filterResultTours;

				// use searchresult if searched
				if (getObjectContainer().hasSearchResult())
				{
					filterResultTours = getObjectContainer().getSearchResult();
				}
				else
				{
					filterResultTours = getObjectContainer().getElements();
				}

				// apply filter
				if (filter != null)
				{
					filterResultTours = filter.apply(filterResultTours);
				}

				// store new list in list element container
				if (!isCancelled())
				{
					getObjectContainer().setFilterResult(filterResultTours);
				}

				// Success means at least one element remains. An empty list leads to the info
				// dialog in onFilterDone.
				success = filterResultTours.size() > 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return success;
		}

		protected void onFilterDone(Boolean success)
		{
			super.onPostExecute(success);

			if (!isCancelled())
			{
				// store the listfilter settings
				if (listFilter != null)
				{
					AppSettings.getFilterSettings().getListFilter().set(listFilter);
				}
				// store the region filter
				else if (regionFilter != null)
				{
					AppSettings.getFilterSettings().getRegionFilter().set(regionFilter);
				}

				// inform about no search result
				if (!success)
				{
					showInfoDialog(R.string.Kein_Ergebnis,
							R.string.Keine_Treffer_fuer_Filtereinstellungen);
				}

				// After a cleared search, the title is refreshed and the relevance tab is removed.
				if (clearSearchFirst)
				{
					updateTitle();
					removeSearchRelevanceTab();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			// Callers pass new Void[0] explicitly, so the varargs array really is a Void[] and
			// this cast holds.
			return runFilter((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onFilterDone((Boolean) result);
		}
	}

	private class SearchTask extends ProgressAsyncTask
	{
		private TreeType treeType;
		private String searchQuery;

		public SearchTask(ToolbarActivity activity)
		{
			super(activity, activity);

			// The tree type comes only from the treeType extra. Deep links put it into params
			// instead, so for them it stays null and the parent merge below is skipped.
			Intent i = activity.getIntent();
			String treeTypeName = i.getStringExtra("treeType");

			if (treeTypeName != null)
			{
				treeType = TreeType.valueOf(treeTypeName);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// The relevance tab is added on the UI thread before the background search starts.
			addSearchRelevanceTab();
		}

		@Override
		protected void onDialogCancelled()
		{
			cancel(false);
		}

		protected Boolean runSearch(String... args)
		{
			// args[0] is a comma-separated list of category ids, and args[1] is the query.
			String search = args[0];
			String[] catIds = search.split(",");
			boolean success = false;

			// find parent of children
			ArrayList<String> searchCatIds = new ArrayList<>();
			Set<CategoryItem> parentCats = new HashSet<>();

			// add parent category
			if (treeType != null)
			{
				CategoryItem rootCat = categoryApi.getRootCategory(treeType);

				for (String catId : catIds)
				{
					searchCatIds.add(catId);

					CategoryItem parentCat = rootCat.findParentCategoryByChildId(catId);

					if (parentCat != null)
					{
						parentCats.add(parentCat);
					}
				}
			}

			// Without a tree type the ids are used exactly as split.
			if (searchCatIds.size() == 0)
			{
				searchCatIds.addAll(Arrays.asList(catIds));
			}

			// if all childs are in selection, query parent for search
			if (parentCats.size() == 1)
			{
				CategoryItem parentCat = parentCats.iterator().next();
				List<String> parentCatIds = parentCat.getChildrenIds(false);

				// parent is complete in list, search by parent
				if (parentCatIds.size() == searchCatIds.size() &&
						parentCatIds.containsAll(searchCatIds))
				{
					searchCatIds.clear();
					searchCatIds.add(parentCat.getId());
				}
			}

			// datensaetze holen und nach relevanz cachen
			searchQuery = args[1];

			try
			{
				List<TourOrPoi> relevanceMap = new ArrayList<>();

				// For each category the index of an id in the returned list becomes its relevance,
				// with 0 as the best. Ids without a matching element in the container are dropped,
				// and an element found for two categories is added twice, keeping the later index.
				for (String catId : searchCatIds)
				{
					ArrayList<String> tourIds = searchApi.searchTourIds(searchQuery,
							catId);
					DebugLog.logError(getClass(), tourIds.size() + " search results for category " + catId);

					for (int i = 0; i < tourIds.size(); i++)
					{
						String tourId = tourIds.get(i);

						for (TourOrPoi ooi : getObjectContainer())
						{
							if (ooi.getId().equals(tourId))
							{
								ooi.setSearchRelevance(i);
								relevanceMap.add(ooi);
								break;
							}
						}
					}
				}

				/* FILTER: create function to do the changes */
				ElementFilter filter = null;

				// Here the precedence is period, then list, then region. FilterTask has no period
				// step.
				if (getListParams().hasPeriodFilter())
				{
					filter = FilterFactory.create(getListParams().getPeriodFilter());
				}
				else if (getListParams().hasListFilter())
				{
					filter = BoundingBoxFilter.create(getListParams().getListFilter(), getLocationProvider().getLocation());
				}
				else if (getListParams().hasRegionFilter())
				{
					filter = RegionFilter.create(getListParams().getRegionFilter());
				}

				// apply filter if not null
				List<TourOrPoi> filterResultTours = filter != null ?
						filter.apply(relevanceMap) : relevanceMap;

				// store new list in list element container
				if (!isCancelled())
				{
					// Both the unfiltered relevance list and its filtered version are stored.
					getObjectContainer().setSearchResult(relevanceMap, filterResultTours);
				}

				// Success is read back from the container, not from the list sizes.
				success = getObjectContainer().hasSearchResult();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return success;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled search removes the relevance tab again.
			removeSearchRelevanceTab();
		}

		protected void onSearchDone(Boolean success)
		{
			super.onPostExecute(success);

			if (!isCancelled())
			{
				if (!success)
				{
					// inform about no search result
					removeSearchRelevanceTab();
					showInfoDialog(R.string.Kein_Ergebnis,
							R.string.Die_Suche_war_leider_erfolglos);
				}
				else
				{
					// show search text in header
					try
					{
						// The query is decoded for display only, and if decoding fails the raw
						// query is shown.
						searchQuery = URLDecoder.decode(searchQuery, "UTF-8");
					}
					catch (UnsupportedEncodingException | IllegalArgumentException e)
					{
						DebugLog.logError(getClass(), "searchTask: encode error");
					}

					String searchTitle = StringFormatter.from(DetailListTabActivity.this, R.string.Suche_nach).with(searchQuery).format();
					setToolbarSubtitle(searchTitle);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			return runSearch((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onSearchDone((Boolean) result);
		}
	}

	/**
	 * TABEVENT LISTENER
	 */

	@Override
	public void onTabChanged(String selectedTabKey)
	{
		// Switching tabs ends any active edit mode.
		if (actionMode != null)
		{
			actionMode.finish();
		}

		Fragment fragment = findFragmentByTabKey(selectedTabKey);

		// Each switch asks the fragment to reset its scroll position. Refresh is allowed only once
		// the list has loaded.
		if (fragment != null && fragment.getArguments() != null)
		{
			// refresh scroll position
			fragment.getArguments()
					.putBoolean(
							"IDetailListFragment-resetListPosition",
							true);

			if (fragment instanceof TourListView)
			{
				fragment.getArguments()
						.putBoolean("allow_refresh_elements", allowRefreshElements && listLoaded);
			}
		}
	}

	public void refreshFragments()
	{
		// Only the selected fragment is refreshed. It gets empty lists first and then refresh().
		listLoaded = true;
		// IMPORTANT: refresh fragment contents
		Fragment fragment = getSelectedFragment();

		if (fragment != null && fragment.getArguments() != null)
		{
			fragment.getArguments().putBoolean("allow_refresh_elements", allowRefreshElements);
		}

		if (fragment != null && fragment instanceof TourListView)
		{
			TourListView view = (TourListView) fragment;
			view.showTours(new ArrayList(), new ArrayList());
			view.refresh();
		}

		// inform the user if the list is empty
		checkEmptyState();
	}

	public boolean showFilter()
	{
		// The precedence is period, then list, then region. A period result is stored directly
		// after invalidateElements, while list and region results go through FilterTask, which
		// stores them on success.
		if (getListParams().hasPeriodFilter())
		{
			PeriodFilterDialog dialog = getListParams().createPeriodFilterDialog(this);

			if (dialog != null)
			{
				dialog.showPeriodFilter(AppSettings.getFilterSettings().getPeriodFilter(), new ResultCallback<FavoriteResult>()
				{
					@Override
					public void onResult(FavoriteResult result)
					{
						invalidateElements();

						AppSettings.getFilterSettings().getPeriodFilter().set(result);
					}
				});
			}
		}
		else
		if (getListParams().hasListFilter())
		{
			ListFilterDialog dialog = getListParams().createListFilterDialog(this);

			if (dialog != null)
			{
				dialog.show(AppSettings.getFilterSettings().getListFilter(), new ResultCallback<ListFilter>()
				{
					@Override
					public void onResult(ListFilter result)
					{
						new FilterTask(DetailListTabActivity.this).setListFilter(result).execute(new Void[0]);
					}
				});
			}
		}
		else if (getListParams().hasRegionFilter())
		{
			RegionFilterDialog dialog = getListParams().createRegionFilterDialog(this);

			if (dialog != null)
			{
				dialog.show(AppSettings.getFilterSettings().getRegionFilter(), new ResultCallback<BasketResult>()
				{
					@Override
					public void onResult(BasketResult result)
					{
						new FilterTask(DetailListTabActivity.this).setRegionFilter(result).execute(new Void[0]);
					}
				});
			}
		}

		// The return value is always true, whether or not a dialog was shown.
		return true;
	}

	public void showAddOptions()
	{
		// With both tools, a chooser appears where index 0 starts tracking and index 1 opens the
		// planner. With only one tool it starts directly, and with neither nothing happens.
		if (AppConfig2.hasTourPlanner() && AppConfig2.hasTrackRecorder())
		{
			showDialogWithCallback(DialogBuilder.create()
					.setTitle(R.string.Neu)
					.setItems(Arrays.asList(getString(R.string.Track_aufzeichnen), AppConfig2.getTourPlannerUrl()))
					.setNegativeButton(R.string.Abbrechen)
					.setCancelable(true),
					DialogFactory.wrap(new DialogUtils.ListCallback()
			{
				@Override
				public boolean onDialogResult(int requestCode,
						DialogUtils.ResultType resultType, Intent data)
				{
					if (resultType == DialogUtils.ResultType.ITEM_SELECTED)
					{
						switch (DialogUtils.getSelectedIndex(data))
						{
							case 0:
								TrackingHelper.startTracking(DetailListTabActivity.this);
								break;

							case 1:
								TourLauncher.loadTourForResult(DetailListTabActivity.this);
								break;
						}
					}

					return true;
				}
			}));
		}
		else if (AppConfig2.hasTourPlanner())
		{
			TourLauncher.loadTourForResult(DetailListTabActivity.this);
		}
		// check for track recorder only
		else if (AppConfig2.hasTrackRecorder())
		{
			TrackingHelper.startTracking(this);
		}
	}

	public void startConditionCreation()
	{
		Intent intent = new Intent(this, ConditionActivity.class);
		// onActivityResult checks request 432 for a created object.
		startActivityForResult(intent, 432);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Requests 432 and 435 reload after a created object; 433 reloads when the detail view
		// requires it; 2 builds a track from the chosen object.
		if (requestCode == 432 ||
				requestCode == 435)
		{
			// check if an object was created and refresh list
			if (DetailNavigator.isObjectChanged(resultCode))
			{
				DebugLog.logInfo(getClass(), "forced refreshing data after new object created");
				loadElements();
			}
		}
		else
		// details view was closed
		if (requestCode == 433)
		{
			// force refresh the data
			if (DetailNavigator.isRefreshRequired(resultCode, data))
			{
				DebugLog.logInfo(getClass(), "forced refreshing data after details view closed");
				reloadElements();
			}
		}
		else
		// create a track from the selected object
		if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				final MenuTreeNode selectedNode = data.getParcelableExtra("menu_tree");
				final Ooi sourceObject = data.getParcelableExtra("ooi");

				// create gpx track out of the sourceObject and the selected node
				if (sourceObject != null && selectedNode != null)
				{
					// The execute arguments (sourceObject, selectedNode) match params[0] and
					// params[1] in buildTrack.
					new DialogAsyncTask()
					{
						@Override
						protected Object doInBackground(Object[] objects)
						{
							return buildTrack(objects);
						}

						protected GPXTrack buildTrack(Object... params)
						{
							Ooi ooi = (Ooi) params[0];
							MenuTreeNode node = (MenuTreeNode) params[1];
							// The activity id and icon from the chosen menu node are applied
							// before finishTrack writes the track.
							GPXTrack track = (GPXTrack) ApiTrackSync.createTrack(ooi);

							if (track != null)
							{
								track.setActivityId(node.getActivityId());
								track.setIconName(node.getIconName());

								// create gpx file and update all lists
								TrackingHelper.finishTrack(
										DetailListTabActivity.this, track);
							}

							return track;
						}
					}.setTaskListener(new TaskCallback<GPXTrack>()
					{
						@Override
						public void onTaskResult(GPXTrack result)
						{
							if (result != null)
							{
								// re-add the track to update the list
								DetailListObjectContainer elements = getObjectContainer();
								// Removing and then adding the track reinserts it, so the
								// container listeners see the update.
								elements.remove(result);
								elements.add(result);
							}
						}

						@Override
						public void onTaskCancelled()
						{
							// do nothing
						}

						@Override
						public void onTaskStarted()
						{
							showProgressDialog(R.string._Wird_gespeichert____);
						}

						@Override
						public void onTaskFinished()
						{
							dismissProgressDialog();
						}
					}).execute(sourceObject, selectedNode);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A search runs only when the list already has elements. The category ids come from the
		// categoryIds extra, or else from the first element's category id.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())
				&& !getObjectContainer().isEmpty())
		{
			String catIds = getIntent().getStringExtra("categoryIds");

			if (catIds == null)
			{
				catIds = getObjectContainer().first().getCategoryid();
			}

			if (catIds != null)
			{
				String query = intent.getStringExtra(SearchManager.QUERY);

				SearchTask task = new SearchTask(this);
				task.execute(new String[]{catIds, query.trim()});
			}
		}
	}

	public void clearSearch()
	{
		if (getObjectContainer().hasSearchResult())
		{
			// Both stored filters are passed, but runFilter applies the region filter only when
			// the list filter is null.
			FilterTask task = new FilterTask(this);
			task.setListFilter(getListParams().getListFilter())
					.setRegionFilter(getListParams().getRegionFilter())
					.setClearSearchFirst(true)
					.execute(new Void[0]);
		}
	}

	private void applyFilter() {
		// This reapplies the stored filters after each load. With neither filter set, the filter
		// result is the full element list.
		FilterTask task = new FilterTask(this);
		task.setListFilter(getListParams().getListFilter())
				.setRegionFilter(getListParams().getRegionFilter())
				.execute(new Void[0]);
	}

	private void updateTitle()
	{
		// Example: with title "Tours" and a search string, the formatted search text replaces the
		// title and the subtitle is cleared. With an empty title, it goes into the subtitle
		// instead.
		if (getListParams().isSearch())
		{
			String searchTitle = StringFormatter.from(this, R.string.Suche_nach).with(getListParams().getSearchString()).format();

			if (StringUtils.isEmpty(getToolbarTitle()))
			{
				setToolbarSubtitle(searchTitle);
			}
			else
			{
				setToolbarSubtitle(null);
				setToolbarTitle(searchTitle);
			}
		}
		else
		{
			setToolbarSubtitle(null);
		}
	}

	@Override
	public Ooi[] getSelectedOois()
	{
		// Each selected element must be an Ooi, or toArray throws ArrayStoreException.
		return selectedElements != null ? selectedElements
				.toArray(new Ooi[selectedElements.size()]) : null;
	}

	@Override
	public boolean allowsMultiSelect()
	{
		return false;
	}

	public void setSelection(List<TourOrPoi> selectedElements)
	{
		// An empty selection only shows a toast, and any earlier selection is kept.
		if (selectedElements.size() == 0)
		{
			Toast.makeText(DetailListTabActivity.this,
					R.string.Sie_haben_keine_Auswahl_getroffen_,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			this.selectedElements = selectedElements;

			SaveOfflineLauncher.saveOffline(this, true);
		}
	}

	/*
	 * MAP FRAGMENT LISTENER
	 */

	@Override
	public void onFullscreenChanged(boolean isFullscreenSelected)
	{
		if (isFullscreenSelected)
		{
			hideActionBar();
		}
		else
		{
			showActionBar();
		}
	}

	@Override
	public void onCompassChanged(boolean isMapRotationEnabled)
	{
		// do nothing
	}

	@Override
	public void onLayerChanged()
	{
		// do nothing
	}

	public void checkEmptyState()
	{
		// raise empty_message?
		if (getObjectContainer().isEmpty())
		{
			// An empty own-tours list only refreshes the menu. Every other empty list shows a
			// message.
			if (basketId != null && basketId.equals(BasketType.OWNTOURS.getId()))
			{
				supportInvalidateOptionsMenu();
			}
			else
			{
				showEmptyMessage();
			}
		}
	}

	/*
	 * SYNC METHODS
	 */

	/**
	 * start the sync task if allowed
	 */
	private void startSyncIfAllowed()
	{
		// When offline, only a message appears. Wi-Fi or the stored preference syncs directly, and
		// otherwise dialog 30 asks first.
		if (!NetworkUtils.isOnline())
		{
			showMessage(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
		}
		else if (NetworkUtils.isWifi() || AppSettings.getCommunitySettings().isSyncWithoutWifi())
		{
			launchSync();
		}
		else
		{
			showYesNoDialog(30,
					R.string.Keine_WLAN_Verbindung,
					R.string.Liste_trotzdem_synchronisieren_,
					R.string.yes, R.string.no, true);
		}
	}

	private boolean hasTracksWithoutIcon()
	{
		boolean flag = false;

		// The search stops at the first track that has a geolocation but no icon.
		for (TourOrPoi element : getObjectContainer().getElements())
		{
			// track found, has no icon and a geolocation
			if (element.is(OoiType.TRACK) &&
					element.hasGeolocation() && element.getIconName() == null)
			{
				flag = true;
				break;
			}
		}

		return flag;
	}

	private void startSync()
	{
		// check if enabled and tracks found without icons
		if (AppSettings.getCommunitySettings().isTrackHintEnabled() && hasTracksWithoutIcon())
		{
			// show hint: classify tracks
			showDialogWithListener(31, DialogBuilder.create()
					.setTitle(R.string.Hinweis)
					.setMessage(R.string.Um_aufgezeichnete_Tracks_zu_synchronisieren__bitte_zuvor_)
					.setPositiveButton(R.string.ok)
					.setCheckboxVisible(true)
					.setCheckboxText(R.string.Diesen_Hinweis_nicht_mehr_zeigen));
		}
		else
		{
			startSyncIfAllowed();
		}
	}

	private void launchSync()
	{
		boolean authenticated = AppSettings.getCommunitySettings().isLoggedIn();

		// Without a login the community screen opens with request 17. With a login the reload is
		// marked pending before the full sync is requested.
		if (!authenticated)
		{
			// call login from community overview
			startActivityForResult(CommunityLink.communityIntent(this),
					17);
		}
		else
		{
			reloadPending = true;
			SyncManager.requestFullSync();
		}
	}

	/*
	 * MESSAGE HANDLING
	 */

	private void showEmptyMessage()
	{
		// show options to create or add new tours
		if (BasketType.OWNTOURS.getId().equals(basketId))
		{
			showAddOptions();
		}
		else
		{
			int title;

			// Track mode gets its own title, and the message is then chosen by basket first and
			// mode second.
			if (activityMode == 13)
			{
				title = R.string.Ihre_Tourenliste_ist_leer;
			}
			else
			{
				title = R.string.Diese_Liste_ist_leer;
			}

			if (BasketType.MYCOMMENTS.getId().equals(basketId))
			{
				showInfoDialog(title, R.string.Es_gibt_noch_keine_Kommentare_);
			}
			else if (BasketType.MYCONDITIONS.getId().equals(basketId))
			{
				showInfoDialog(title, R.string.Es_gibt_noch_keine_aktuellen_Bedingungen_);
			}
			else
			{
				int message;

				if (activityMode == 13)
				{
					message = R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_;
				}
				else if (activityMode == 15)
				{
					message = R.string.Inhalte_koennen_ueber_den_Menuepunkt__Mehr__der_Detailansichten_;
				}
				else
				{
					message = R.string.Sie_koennen_ueber_den_Menuepunkt__Mehr__der_Detailansichten_Inhalte_zum_Merkzettel_hinzufuegen_;
				}

				showOkDialog(title, message);
			}
		}
	}

	/*
	 * VIEW INIT
	 */

	private void initSyncView()
	{
		// init sync manager only if a community is set
		if (AppConfig2.hasCommunity())
		{
			// The spinner and label views are bound once, and each sync state change is forwarded
			// to onSyncFinished.
			syncManager = new SyncIndicator(this);
			syncManager.bindSpinner(findViewById(R.id.sync_progress_image), true);
			syncManager.bindLabel(findViewById(R.id.sync_info_layout),
					(TextView) findViewById(R.id.last_sync_info_text));

			// init observing
			syncManager.setListener(new SyncIndicator.SyncListener()
			{
				@Override
				public void onSyncChanged(boolean isRunning)
				{
					onSyncFinished(isRunning);
				}
			});
		}
	}

	private void onSyncFinished(boolean isRunning)
	{
		// remember that a sync has been started
		if (isRunning)
		{
			reloadPending = true;
		}

		// A sync that ends during edit mode keeps reloadPending set, so the reload waits for the
		// next sync event or, for own baskets, the next onResume.
		if (!isRunning && reloadPending && actionMode == null)
		{
			reloadElements();
			reloadPending = false;
		}
	}

	private void addSearchRelevanceTab()
	{
		// add the relevance tab after the map tab
		if (!hasTab(TourListView.SortOrder.SEARCH_RELEVANCE.name()))
		{
			List<TabInfo> tabInfos = new ArrayList<>();
			tabInfos.add(new TabInfo(getString(TourListView.SortOrder.SEARCH_RELEVANCE.getLabelResId()), TourListView.SortOrder.SEARCH_RELEVANCE.name(), DetailListFragment.class, createTabArguments(TourListView.SortOrder.SEARCH_RELEVANCE)));
			insertTabs(indexOfTab(TourListView.SortOrder.MAP.name()) + 1, TourListView.SortOrder.SEARCH_RELEVANCE.name(), tabInfos.toArray(new TabInfo[tabInfos.size()]));
			registerFragment(TourListView.SortOrder.SEARCH_RELEVANCE.name());
		}
	}

	private void removeSearchRelevanceTab()
	{
		// without an active search the relevance tab is removed
		// and the start tab is selected again
		if (!getListParams().isSearch() && isActivityResumed())
		{
			removeTabs(new String[] { TourListView.SortOrder.SEARCH_RELEVANCE.name() });
			selectTab(getStartTab().name());
		}
	}

	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback)
	{
		// The mode is stored so onTabChanged and onSyncFinished can see it, and it always gets the
		// edit title.
		actionMode = super.startSupportActionMode(callback);
		actionMode.setTitle(R.string.Bearbeiten);

		return actionMode;
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode)
	{
		super.onSupportActionModeFinished(mode);

		// Only the stored mode clears the field, so finishing some other mode leaves it set.
		if (mode == actionMode)
		{
			actionMode = null;
		}
	}
}
