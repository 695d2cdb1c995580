/*
 * Shows one tour or point of interest in a tabbed screen, loading its detail record in the
 * background and handing it to the tab fragments, the map layer, the options menu and an optional
 * audio or video player. onCreate builds the target object from a deep-link URI or from an "ooi"
 * intent extra, builds the tabs from a resource-defined order, registers a sync receiver and
 * starts DetailLoadTask. The task chooses cached or web data according to an UpdatePolicy read
 * from the intent and resolves referenced objects by id. On success it stores the record in the
 * details field, which the menu, media, comment and game callbacks read afterwards. Intent extras
 * double as shared state, since several callbacks write updatePolicy, ooi or save_offline back
 * into the intent so that the next load or lifecycle step sees the change.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.DetailMenuHelper;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.actions.ScreenRotation;
import de.mirorix.actions.SyncStatusReceiver;
import de.mirorix.api.ApiTrackSync;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsFragment;
import de.mirorix.fragments.GalleryFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.IDetailsFragment.TabKind;
import de.mirorix.fragments.MapFragment;
import de.mirorix.framework.Connectivity;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.ResultListener;
import de.mirorix.framework.TaskCallback;
import de.mirorix.image.DownloadableProvider;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocationRequest;
import de.mirorix.location.LocationServiceConnection;
import de.mirorix.location.LocationTracker;
import de.mirorix.maps.OoiLayerMapLayer;
import de.mirorix.maps.QrCodeMapLayer;
import de.mirorix.media.MediaPlayerConnection;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.qrcode.QRCodeScannerActivity;
import de.mirorix.saveoffline.DownloadItem;
import de.mirorix.saveoffline.FileDownloadTask;
import de.mirorix.saveoffline.OfflineListener;
import de.mirorix.saveoffline.SaveOfflineLauncher;
import de.mirorix.tools.GameNavigator;
import de.mirorix.tools.GameServiceConnection;
import de.mirorix.tools.GameStateListener;
import de.mirorix.tools.GeoGamingService;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;
import de.mirorix.ui.TabbedActivity;
import de.mirorix.ui.TabInfo;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.MediaPlayerView;

import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.util.ConnectivityChecker;
import com.outdooractive.framework.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as map-fragment listener, download provider for the offline saver, tab-change listener and
 * offline listener, so fragments and helpers call back into this activity rather than holding
 * their own copy of the loaded record.
 */
public class DetailsTabActivity extends TabbedActivity implements BaseMapFragment.MapFragmentListener,
		DownloadableProvider, TabbedActivity.TabChangeListener, OfflineListener {
	
	/**
	 * Null until DetailLoadTask.onSuccess runs. The options menu and the sync receiver check for
	 * null before using it; the media, comment and offline-save helpers assume a load has already
	 * finished.
	 */
	private DetailedTourOrPoi details;

	/**
	 * The most recently started load. Each loadDetails call replaces it, the receiver cancels it
	 * before reloading, and onActivityResult reuses it to attach a one-off result callback.
	 */
	private DetailLoadTask loadTask;
	/**
	 * Object being shown; it is replaced when the sync receiver reports that the server assigned a
	 * new id.
	 */
	private Ooi ooi;
	/**
	 * Created only in bindGeoGame, and only when a "game_id" extra is present, so it stays null
	 * for ordinary detail screens.
	 */
	private GameServiceConnection geoGamingConnection;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private SyncStatusReceiver updateReceiver;
	private MediaPlayerView mediaPlayerView;
	/**
	 * Created in setupMediaPlayer only for audio content, so it stays null for video-only records
	 * and when no media is present; every use checks for that.
	 */
	private MediaPlayerConnection mediaPlayerConnection;
	/**
	 * Kept so that onDestroy can cancel a media download the user started from the prompt dialog.
	 */
	private FileDownloadTask offlineTask;
	/**
	 * Bound in startAudioLocation once location permission is granted, and unbound in onDestroy.
	 */
	private LocationServiceConnection localServiceConnection;
	private OfflineDataManager dataStore;

	/**
	 * Set by the completion callback of onPrepareOptionsMenu; onOptionsItemSelected needs it to
	 * build the grouped "more" menu and ignores the click while it is null.
	 */
	private MenuItem moreMenuItem;
	/**
	 * Read only on the non-deep-link path from the header text that open() stores; otherwise the
	 * toolbar title is filled later from the loaded record.
	 */
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The load task reads and writes this store from its background thread.
		dataStore = OfflineDataManager.getInstance(this);

		// A deep link encodes the type as the URI host and the id as the first path segment; with
		// no path segments the id becomes an empty string. For example, host "tour" with path
		// "/42" gives an Ooi with id "42" and the type OoiType.getByName("tour") returns.
		if (getIntent().getData() != null) {
			Uri intentData = getIntent().getData();
			List<String> segments = intentData.getPathSegments();
			ooi = new Ooi((segments.size() > 0 ? segments.get(0) : ""), OoiType.getByName(intentData.getHost()));
			// LocationTracker is initialised only on the deep-link path; activities opened from
			// inside the app skip this call.
			LocationTracker.init();
		} else {
			title = ActivityHelper.readHeaderText(this);
			ooi = getIntent().getParcelableExtra("ooi");
		}

		// Tabs are added only when there is no saved state; a recreated activity does not rebuild
		// them here.
		if (savedInstanceState == null) {
			setupTabs();
		}

		if (title != null) {
			setToolbarTitle(title);
		}

		// The caller can request portrait mode; ScreenRotation.lockOrientation is then called with
		// 5000L in addition to the fixed orientation.
		if (getIntent().getBooleanExtra("orientation_portrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenRotation.lockOrientation(this, 5000L);
		}

		// Reacts to sync broadcasts. A reload happens only when the broadcast concerns the object
		// currently shown, and for plain updates only when the shown record is not saved offline,
		// so offline copies are not replaced behind the user's back.
		updateReceiver = new SyncStatusReceiver() {
			@Override
			public void onOoiUpdated(String ooiId) {
				if (ooi != null && ooi.getId() != null && ooi.getId().equals(ooiId) && details != null && !details.isSavedOffline()) {
					// The running load is cancelled without interruption before a new one starts,
					// so at most one load is meant to report back to this activity.
					if (loadTask != null) {
						loadTask.cancel(false);
					}
					loadDetails();
				}
			}

			@Override
			public void onOoiIdChanged(String oldId, String newId) {
				if (ooi != null && ooi.getId() != null && ooi.getId().equals(oldId)) {
					// The replacement is always typed TOUR, whatever the previous type was.
					// Writing it into the intent means a later recreation of the activity reads
					// the new id rather than the stale one.
					ooi = new Ooi(newId, OoiType.TOUR);
					getIntent().putExtra("ooi", ooi);

					if (loadTask != null) {
						loadTask.cancel(false);
					}
					loadDetails();
				}
			}
		};
		// Uses the receiver's own filter, so only the actions that SyncStatusReceiver declares
		// reach the two callbacks above.
		registerReceiver(updateReceiver, updateReceiver.getIntentFilter());

		// Runs on every onCreate, including recreation after a rotation, because details is not
		// kept in saved state.
		loadDetails();
	}

	/**
	 * Returns the details_tabactivity layout resource id to the base class.
	 */
	@Override
	protected int onTitleCancelled() {
		return R.layout.details_tabactivity;
	}

	/**
	 * Always creates a new task and overwrites loadTask; callers that need an earlier load stopped
	 * cancel it first, as the receiver does.
	 */
	private void loadDetails() {
		loadTask = new DetailLoadTask();
		loadTask.execute(new Ooi[] { ooi });
	}

	/**
	 * Builds the tab list from a string-array resource, with one order for tours and another for
	 * POIs. Names that TabKind.fromName does not recognise are skipped. Each tab's id is its
	 * TabKind name. All DetailsFragment tabs share one class and tell themselves apart through the
	 * "IDetailsFragment-tabtype" bundle entry. For example, an order of DETAILS, MAP, LIFTS for a
	 * POI that is not a ski resort produces two tabs, because LIFTS is added only for ski resorts.
	 */
	private void setupTabs() {
		Resources res = getResources();
		String[] tabOrder;
		if (ooi.isTour()) {
			tabOrder = res.getStringArray(R.array.tab_order_details_tour);
		} else {
			tabOrder = res.getStringArray(R.array.tab_order_details_poi);
		}

		List<TabInfo> tabs = new ArrayList<TabInfo>();
		if (tabOrder != null && tabOrder.length > 0) {
			for (String tabOrderStr : tabOrder) {
				TabKind detailType = TabKind.fromName(tabOrderStr);
				if (detailType == null)
					continue;

				Bundle b = new Bundle();
				switch (detailType) {
				case DETAILS:
					b.putString("IDetailsFragment-tabtype", detailType.name());
					tabs.add(new TabInfo(getString(R.string.Details), detailType.name(), DetailsFragment.class, b));
					break;
				case MAP:
					// The map tab receives the QR content, the game id and a flag hiding its own
					// panel through its argument bundle, so MapFragment can react to a QR or game
					// launch before any details arrive.
					if (getIntent().hasExtra("qrCodeContent")) {
						b.putString("qrCodeContent",
								getIntent().getStringExtra("qrCodeContent"));
					}
					b.putString("game_id", getIntent().getStringExtra("game_id"));
					b.putBoolean("hide_my_map_panel", true);
					tabs.add(new TabInfo(getString(R.string.Karte), detailType.name(), MapFragment.class, b));
					break;
				case LIFTS:
					if (ooi.is(OoiType.SKIRESORT)) {
						b.putString("IDetailsFragment-tabtype", detailType.name());
						tabs.add(new TabInfo(getString(R.string.Lifte_Pisten), detailType.name(), DetailsFragment.class, b));
					}
					break;
				case IMAGES:
					// The gallery is added without an argument bundle, unlike the other tabs.
					tabs.add(new TabInfo(getString(R.string.Bilder), detailType.name(), GalleryFragment.class));
					break;
				case ELEVATIONPROFILE:
					b.putString("IDetailsFragment-tabtype", detailType.name());
					tabs.add(new TabInfo(getString(R.string.Profil), detailType.name(), DetailsFragment.class, b));
					break;
				case OFFLINE:
					b.putString("IDetailsFragment-tabtype", detailType.name());
					tabs.add(new TabInfo(getString(R.string.Offline), detailType.name(), DetailsFragment.class, b));
					break;
				default:
					break;
				}
			}
		}

		// A forced single tab hides the tab bar and takes precedence over a start tab. When no tab
		// carries the given id, the id is read as a TabKind name and replaced by that constant's
		// canonical name, so both spellings select the same tab.
		String tabIdTemp = null;
		if (getIntent().getStringExtra("forcedSingleTabKey") != null) {
			tabIdTemp = getIntent().getStringExtra("forcedSingleTabKey");
			setTabLayoutVisible(false);
		} else if (getIntent().getStringExtra("startTabKey") != null) {
			tabIdTemp = getIntent().getStringExtra("startTabKey");
		}
		if (tabIdTemp != null && !hasTab(tabIdTemp)) {
			TabKind tabKind = TabKind.fromName(tabIdTemp);
			if (tabKind != null) {
				tabIdTemp = tabKind.name();
			}
		}
		// Adds all tabs at once together with the initial selection; a null id leaves the choice
		// to the base class.
		addTabsSelecting(tabIdTemp, tabs.toArray(new TabInfo[tabs.size()]));

		onActivitySelected(this);
	}

	/**
	 * Runs again after a geo game has loaded and after empty tabs are removed, so the tab named by
	 * the intent extras stays selected even when the tab set changes.
	 */
	public void selectInitialTab() {
		if (getIntent().getStringExtra("forcedSingleTabKey") != null) {
			selectTab(getIntent().getStringExtra("forcedSingleTabKey"), true);
		} else if (getIntent().getStringExtra("startTabKey") != null) {
			selectTab(getIntent().getStringExtra("startTabKey"), false);
		} else {
			selectTabAt(0);
		}
	}

	/**
	 * check for tab id, show only this one tab if flag set 
	 */
	private void selectTab(String id, boolean single) {
		// Unknown ids leave the current selection unchanged, and the tab bar is hidden only when
		// the requested tab actually exists.
		String tabId = id;
		if (!hasTab(id)) {
			TabKind tabKind = TabKind.fromName(id);
			if (tabKind != null) {
				tabId = tabKind.name();
			}
		}
		if (hasTab(tabId)) {
			switchToTab(tabId);
			if (single) {
				setTabLayoutVisible(false);
			}
		}
	}

	/**
	 * Resolves the policy in a fixed order. An explicit "updatePolicy" extra wins, and an unknown
	 * name falls back to NONE. Without the extra, ski resorts use STRICT and everything else uses
	 * NONE. No network overrides every case with NONE. For example, an extra of "FORCE" on an
	 * offline device yields NONE, so the stored copy is read instead of attempting a web fetch.
	 */
	private UpdatePolicy getUpdatePolicy() {
		UpdatePolicy updatePolicy = UpdatePolicy.NONE;
		if (getIntent().hasExtra("updatePolicy")) {
			try {
				updatePolicy = UpdatePolicy.valueOf(getIntent().getStringExtra("updatePolicy"));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				updatePolicy = UpdatePolicy.NONE; // fallback strategy
			}
		} else if (ooi.is(OoiType.SKIRESORT)) {
			updatePolicy = UpdatePolicy.STRICT;
		}
		if (!NetworkUtils.isNetworkAvailable())
			updatePolicy = UpdatePolicy.NONE;
		return updatePolicy;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The media service is rebound on every resume to match the unbind in onStop; the
		// connection exists only after an audio record has been loaded.
		if (AppConfig2.isIncludeAudioguide() && mediaPlayerConnection != null) {
			Intent playerIntent = new Intent(this, MediaPlayerService.class);
			bindService(playerIntent, mediaPlayerConnection, Context.BIND_AUTO_CREATE);
		}
		// Launches an offline save on every resume while the "saveOffline" extra is true; this
		// differs from the "save_offline" extra that offerOfflineSave reads.
		if (getIntent().getBooleanExtra("saveOffline", false)) {
			SaveOfflineLauncher.saveOffline(this, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When a finished game returns here, the game service is stopped and the extra removed
		// before the dialog is shown, so a later onStart does not show it again.
		if (getIntent().hasExtra("show_finished_dialog")) {
			stopService(new Intent(this, GeoGamingService.class)); // stop game
																	// service
			getIntent().removeExtra("show_finished_dialog");
			GameNavigator.showFinishedIfNeeded(this, getIntent().getStringExtra("game_id"));
		} else if (getIntent().hasExtra("game_id")) {
			// A geo game is bound only while connected; without a connection the game service is
			// stopped instead of bound.
			if (Connectivity.isConnected(this)) {
				bindGeoGame();
			} else {
				stopService(new Intent(this, GeoGamingService.class)); // stop
																		// game
																		// service
			}
		}
	}

	@Override
	protected void onPause() {
		// The loading dialog is dismissed before pausing so it is not left attached to a stopped
		// window.
		dismissDialogAsync();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppConfig2.isIncludeAudioguide() && mediaPlayerConnection != null) {
			// Player state is saved with the record's title and the intent before unbinding, so
			// playback can be restored later.
			mediaPlayerConnection.saveState(details.getTitle(), getIntent());
			unbindService(mediaPlayerConnection);
		}

		if (geoGamingConnection != null) {
			geoGamingConnection.unbindGame();
		}

	}

	@Override
	public void onBackPressed() {
		// Playing audio is paused before the screen closes.
		if (AppConfig2.isIncludeAudioguide() && mediaPlayerConnection != null && mediaPlayerConnection.isPlaying()) {
			mediaPlayerConnection.pause();
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// The load task is cancelled with interruption, while the file download is cancelled
			// without it.
			loadTask.cancel(true);
			loadTask = null;
		}
		if (offlineTask != null) {
			offlineTask.cancel(false);
			offlineTask = null;
		}
		// The media service is stopped only when nothing is playing, so audio that is still
		// playing keeps running after the screen is destroyed.
		if (AppConfig2.isIncludeAudioguide() && mediaPlayerConnection != null && !mediaPlayerConnection.isPlaying()) {
			stopService(new Intent(this, MediaPlayerService.class));
		}
		if (localServiceConnection != null) {
			localServiceConnection.unbind();
		}

		unregisterReceiver(updateReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		DebugLog.logDebug(getClass(), "ONCREATEOPTIONSMENU");

		// Menu resources are inflated only once details exist; onSuccess calls
		// supportInvalidateOptionsMenu so this runs again after loading.
		if (details != null) {
			MenuInflater aid = getMenuInflater();
			aid.inflate(R.menu.more_menu, menu);
			aid.inflate(R.menu.detailstabactivity_menu, menu);
			DebugLog.logDebug(getClass(), "CurrentObjectData != null ");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		// The background step does no work; it only defers configureDetailMenu to the completion
		// callback. The method returns true at once, so the menu can appear before it has been
		// configured.
		Toaster.execute(new Toaster.Background<Void>() {
			@Override
			public Void doInBackground(AsyncTaskBase<Void, Void, Void> task) {
				return null;
			}
			
		}, new Toaster.Completion<Void>() {
			@Override
			public void onComplete(Void result) {
				// The menu items are changed here, on the UI thread.
				DetailMenuHelper.configureDetailMenu(DetailsTabActivity.this, details, menu);
				moreMenuItem = menu != null ? menu.findItem(R.id.details_submenu_mehr) : null;
				// The "more" entry is shown only when its submenu has at least one visible item.
				if (moreMenuItem != null && moreMenuItem.hasSubMenu()) {
					SubMenu subMenu = moreMenuItem.getSubMenu();
					menu.findItem(R.id.more_menu_item).setVisible(subMenu.hasVisibleItems());
				}
				DebugLog.logDebug(getClass(), "ONPREPAREOPTIONSMENU, MenuSize: " + menu.size());
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The base class gets the first chance. Only an unhandled "more" click opens
		// GroupedMenuActivity with the submenu wrapped in a MenuTreeNode; its selection comes back
		// through onActivityResult with request code 33.
		if (!super.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.more_menu_item && moreMenuItem != null) {
				Intent moreIntent = new Intent(this, GroupedMenuActivity.class);
				moreIntent.putExtra("menu_tree", new MenuTreeNode(moreMenuItem));
				startActivityForResult(moreIntent, 33);
			} else {
				handled = false;
			}
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 432 and 434 reload with the current policy when the result is OK.
		if (requestCode == 432 || requestCode == 434) {
			if (DetailNavigator.isResultOk(resultCode)) {
				DebugLog.logInfo(getClass(), "forced refreshing data after new condition or comment was created");
				loadDetails();
			}
		} else if (requestCode == 433) { // details
			if (DetailNavigator.isRefreshRequested(resultCode, data)) {
				DebugLog.logInfo(getClass(), "forced refreshing data after details view closed");
				getIntent().putExtra("updatePolicy", UpdatePolicy.FORCE.name());
				loadDetails();
			}
		} else if (requestCode == 5320) { // callback from
											// share via
											// email
			if (DetailNavigator.isResultOk(resultCode)) {
				DebugLog.logInfo(getClass(), "send mail succeeded");
				GameNavigator.showFinishedIfNeeded(this, getIntent().getStringExtra("game_id"));
			}
		} else if (requestCode == 33) {
			// When details have not arrived yet, the chosen menu action is delayed: a load is
			// started if none exists, and the callback performs the action once the record is
			// loaded and only while the activity is still active.
			if (DetailNavigator.isResultOkWithData(resultCode, data)) {
				final MenuTreeNode menuTree = data.getParcelableExtra("menu_tree");
				if (details != null) {
					DetailMenuHelper.handleMenuItemClick(this, details, menuTree);
				} else {
					if (loadTask == null) {
						loadTask = new DetailLoadTask();
						loadTask.execute(new Ooi[] { ooi });
					}
					loadTask.setCallback(new ResultListener<DetailedTourOrPoi>() {
						@Override
						public void onResult(DetailedTourOrPoi result) {
							if (isActive()) {
								DetailMenuHelper.handleMenuItemClick(DetailsTabActivity.this, result, menuTree);
							}
						}

						@Override
						public void onFailure() {
						}
					});
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onDialogResult(int dialogId, ResultType resultType, Intent extra) {
		switch (dialogId) {
		// 201 is the id of the offline-save dialog that offerOfflineSave shows; a positive answer
		// starts the save.
		case 201:
			if (resultType == ResultType.POSITIVE) {
				SaveOfflineLauncher.saveOffline(this, false);
			}
			return true;
		default:
			return super.onDialogResult(dialogId, resultType, extra);
		}
	}

	@Override
	public String[] getCommentImageIds(int pos) {
		final Comment c = details.getComments().get(pos);
		String[] temp = new String[c.getGalleryImages().size()];
		for (int i = 0; i < c.getGalleryImages().size(); i++) {
			temp[i] = c.getGalleryImages().get(i).getId();
		}
		return temp;
	}

	@Override
	public String[] showMessage2(int position) {
		final Comment c = details.getComments().get(position);
		String[] temp = new String[c.getGalleryImages().size()];
		for (int i = 0; i < c.getGalleryImages().size(); i++) {
			temp[i] = c.getGalleryImages().get(i).getDescription();
		}
		return temp;
	}

	/**
	 * used by offline downloader to download the current ooi
	 * interface downloadableProvider
	 */
	@Override
	public Ooi[] getOoisToDownload() {
		// A game id takes precedence, so during a geo game the whole game is downloaded instead of
		// the single object. The result is null when there is neither a game id nor an object.
		Ooi[] ooiToDownload = null;
		String gameId = getIntent().getStringExtra("game_id");

		if (gameId != null) {
			DebugLog.logDebug(getClass(), "ooi to download is geo game " + gameId);
			ooiToDownload = new Ooi[] { new Ooi(gameId, OoiType.GEOGAME) };
		} else if (ooi != null) {
			ooiToDownload = new Ooi[] { ooi };
		}

		return ooiToDownload;
	}

	@Override
	public boolean isDownloadEnabled() {
		// Downloading is always offered, whatever the object type or network state.
		return true;
	}

	private void startMediaPlayback() {
		// Starts playback only when the player has no source yet. It plays the local file of the
		// media URL when one exists; otherwise it asks the user to download it, and a successful
		// download calls this method again.
		if (AppConfig2.isIncludeAudioguide() && mediaPlayerConnection != null && !mediaPlayerConnection.isPrepared()) {
			final DownloadItem item = new DownloadItem(getMediaUrl());
			File file = item.getFile(this);
			if (file != null && file.exists()) {
				mediaPlayerConnection.setSource(Uri.fromFile(file));
			} else {
				promptOfflineDownload(item);
			}
		}
	}

	private void resumeOrStartPlayback() {
		// A prepared player is resumed; an unprepared one goes through the local-file check in
		// startMediaPlayback first.
		if (!mediaPlayerConnection.isPrepared()) {
			startMediaPlayback();
		} else {
			mediaPlayerConnection.resume();
		}
	}

	private void pausePlayback() {
		mediaPlayerConnection.pause();
	}

	private void setupMediaPlayer() {
		// Audio gets seek buttons, a seekable progress bar and a bound MediaPlayerService. Video
		// gets only the play button, which opens a separate video screen.
		mediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);
		mediaPlayerView.setVisibility(View.VISIBLE);
		mediaPlayerView.setOnPlayButtonClickedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailsTabActivity.this.onPlayButtonClicked();
			}
		});
		if (details.getAudio() != null) { // only audio supports seeking
			mediaPlayerView.setOnFwdButtonClickedListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The forward and back buttons pass 15000 and -15000 to seekBy.
					DetailsTabActivity.this.seekMedia(15000);
				}
			});
			mediaPlayerView.setOnBwdButtonClickedListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailsTabActivity.this.seekMedia(-15000);
				}
			});
			mediaPlayerView.setOnProgressChangedListener(new MediaPlayerView.OnProgressChangedListener() {
				@Override
				public void onProgressChanged(int progress, boolean fromUser) {
					// Only user drags seek, so progress updates coming from the player do not feed
					// back into it.
					if (fromUser && mediaPlayerConnection != null) {
						mediaPlayerConnection.seekTo(progress);
					}
				}
			});

			mediaPlayerConnection = new MediaPlayerConnection(mediaPlayerView);
			Intent playerIntent = new Intent(this, MediaPlayerService.class);
			startService(playerIntent);
			bindService(playerIntent, mediaPlayerConnection, Context.BIND_AUTO_CREATE);

			startMediaPlayback();
		}
	}

	private void onPlayButtonClicked() {
		// For audio the button toggles pause and resume. For video it opens VideoViewActivity with
		// the absolute path of the downloaded file, or offers the download when the file is
		// missing.
		if (details.getAudio() != null) {
			if (mediaPlayerConnection != null) {
				if (mediaPlayerConnection.isPlaying()) {
					pausePlayback();
				} else {
					resumeOrStartPlayback();
				}
			}
		} else {
			final DownloadItem item = new DownloadItem(getMediaUrl());
			File file = item.getFile(this);
			if (file != null && file.exists()) {
				Intent intent = new Intent(this, VideoViewActivity.class);
				intent.putExtra("VIDEO_URI", file.getAbsolutePath());
				startActivity(intent);
			} else {
				promptOfflineDownload(item);
			}
		}
	}

	private void seekMedia(int delta) {
		if (mediaPlayerConnection != null) {
			mediaPlayerConnection.seekBy(delta);
		}
	}

	private void promptOfflineDownload(final DownloadItem item) {
		// The prompt text depends on whether the record has audio; any other case is treated as
		// video.
		int resId = details.getAudio() != null ? R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_
				: R.string.Der_Videokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_;
		showDialogWithCallback(ListDialogBuilder.create().title(R.string.Hinweis).message(resId)
				.positiveButton(R.string.Herunterladen).negativeButton(R.string.Abbrechen),
				DialogFactory.fromCallback(new ListCallback() {
			@Override
			public boolean onDialogResult(int id, ResultType type, Intent data) {
				if (type == ResultType.POSITIVE) {
					// The task is stored in offlineTask so onDestroy can cancel it. On success
					// startMediaPlayback is retried with the now-local file.
					offlineTask = new FileDownloadTask(DetailsTabActivity.this, false);
					offlineTask.setSuccessListener(new FileDownloadTask.OnSuccessListener() {
						@Override
						public void onSuccess() {
							DetailsTabActivity.this.startMediaPlayback();
						}
					});
					offlineTask.execute(new DownloadItem[] { item });
				}
				return true;
			}
		}));
	}

	private String getMediaUrl() {
		// Audio is preferred when a record has both audio and a video URL.
		return details.getAudio() != null ? details.getAudio() : details.getVideo();
	}

	private void bindGeoGame() {
		final String gameId = getIntent().getStringExtra("game_id");
		if (gameId != null) {
			// The presence of the "start_game" extra, not its value, tells the connection whether
			// to start the game. Listener callbacks reselect the initial tab and refresh the
			// visible fragment, show the next-station hint, open the current station, or unbind
			// and close the screen when the game ends.
			geoGamingConnection = new GameServiceConnection(this, gameId, getIntent().hasExtra("start_game"),
					new GameStateListener() {
						@Override
						public void onGameLoaded() {
							selectInitialTab();
							refreshDetailFragment();
						}

						@Override
						public void onOpenGameDetails() {
							GameNavigator.openCurrentStation(DetailsTabActivity.this, gameId);
						}

						@Override
						public void onGameEnded() {
							if (geoGamingConnection != null) {
								geoGamingConnection.unbindGame();
							}
							finish();
						}

						@Override
						public void onNextStation() {
							refreshDetailFragment();
							showNextStationHint();
						}
					});

			Intent intent = new Intent(this, GeoGamingService.class);
			bindService(intent, geoGamingConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void refreshDetailFragment() {
		// Assumes the selected tab's fragment implements IDetailsFragment; it passes the current
		// details, which can still be null before the first load.
		IDetailsFragment fragment = (IDetailsFragment) getSelectedFragment();
		if (fragment != null) {
			fragment.updateDetails(details);
		}
	}

	private BaseMapFragment getMapFragment() {
		// Looks the map fragment up by its tab id; returns null when the tab order has no map tab.
		return (BaseMapFragment) findFragment(TabKind.MAP.name());
	}

	private void showNextStationHint() {
		showMessage(0, R.string.Die_naechste_Station_ist_in_der_Karte_markiert_, R.string.Los_gehts_);
	}

	private void offerOfflineSave() {
		// A one-shot prompt: the extra is cleared before the dialog is shown, so later reloads do
		// not ask again, and it is skipped when the record is already saved offline.
		if (!details.isSavedOffline() && getIntent().getBooleanExtra("save_offline", false)) {
			getIntent().putExtra("save_offline", false);
			showDialog(201, R.string.Offline_speichern, R.string.Save_Offline_Hint,
					R.string.Offline_speichern, R.string.Spaeter, false);
		}
	}

	@Override
	public void onFullscreenChanged(boolean fullscreen) {
		// Hides the action bar while the map is in fullscreen and restores it afterwards.
		if (fullscreen) {
			hideActionBar();
		} else {
			showActionBar();
		}
	}

	@Override
	public void onCompassChanged(boolean enabled) {
		// do nothing
	}

	@Override
	public void onLayerChanged() {
		// do nothing
	}

	public DetailedTourOrPoi getDetailedData() {
		return details;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (mediaPlayerView != null) {
			// The media player bar is visible only on the details tab.
			mediaPlayerView.setVisibility(tabId.equals(TabKind.DETAILS.name()) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * @param activity calling activity to receive callback
	 * @param tour 	 Object of interest
	 */
	public static void open(Activity activity, TourOrPoi tour) {
		// The header text lets the opened screen show the title immediately, before its own load
		// finishes. Request code 433 lets the caller's onActivityResult react to a refresh
		// request.
		Intent intent = new Intent(activity, DetailsTabActivity.class);
		ActivityHelper.putHeaderText(intent, tour.getTitle());
		intent.putExtra("ooi", tour);
		DebugLog.logDebug(DetailsTabActivity.class, "opening details for object of type "+tour.getType().getName());
		activity.startActivityForResult(intent, 433);
	}
	
	/**
	 * Loads one record in the background, then reports through the TaskCallback from
	 * dispatchStatus, which shows and dismisses the loading dialog and applies the result to the
	 * activity.
	 */
	private class DetailLoadTask extends DialogAsyncTask {

		/**
		 * Read once when the task is constructed, so changes to the intent after that do not reach
		 * this load.
		 */
		private String gameId = getIntent().getStringExtra("game_id");
		
		/**
		 * Optional one-off listener set from onActivityResult; it is told of success or failure in
		 * addition to the normal handling.
		 */
		private ResultListener<DetailedTourOrPoi> callback;

		public DetailLoadTask() {
			setTaskListener(dispatchStatus());
		}
		
		public void setCallback(ResultListener<DetailedTourOrPoi> callback) {
			this.callback = callback;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadDetailedData((Ooi[]) params);
		}

		/**
		 * Planned and recorded tracks come from the track sync API, with the basket as a fallback
		 * for locally created ids; no policy applies to them. Other objects read the offline store
		 * unless the policy is FORCE. MODERATE and STRICT compare the record's age with their
		 * cache time and fetch from the web when it is stale or missing. For example, with STRICT,
		 * a record extracted two hours ago and a one-hour strict cache time triggers a web fetch;
		 * if that fetch fails, the stored record is still shown.
		 */
		protected DetailedTourOrPoi loadDetailedData(Ooi... ooi) {
			// Read up front so the saved-offline flag can be set from the same snapshot after
			// population.
			Set<String> menuTreeIds = dataStore.getOfflineEntryIds();
			Ooi tourLoad = ooi[0];
			DetailedTourOrPoi result = null;

			//// track sync

			if (tourLoad.is(OoiType.PLANNED) || tourLoad.is(OoiType.TRACK)) {
				result = (DetailedTourOrPoi) ApiTrackSync.fetch(tourLoad);
				if (result == null && tourLoad.hasLocalId()) {
					result = BasketHelper.getBasketManager(DetailsTabActivity.this).find(tourLoad.getId());
				}

				//// regular load strategy

			} else {

				boolean validCache = false;

				//// resolve update policy

				UpdatePolicy updatePolicy = getUpdatePolicy();

				//// load from local storage

				if (updatePolicy != UpdatePolicy.FORCE) {
					result = dataStore.getSavedTour(tourLoad.getId());
				}

				//// check cache validity

				switch (updatePolicy) {
				case MODERATE: {
					if (result != null && System.currentTimeMillis() - result.getExtractionTime()
							<= TileCacheConfig.getInstance().getModerateCacheTime(1.0)) {
						break;
					}
					DebugLog.logInfo(getClass(), "Cache version out of date. Update policy is " + updatePolicy.name());
					DetailedTourOrPoi tempResult = fetchFromWeb(tourLoad);
					if (tempResult != null) {
						result = tempResult;
						validCache = true;
					}
					break;
				}
				case STRICT: {
					if (result != null && System.currentTimeMillis() - result.getExtractionTime()
							<= TileCacheConfig.getInstance().getStrictCacheTime(1.0)) {
						break;
					}
					DebugLog.logInfo(getClass(), "Cache version out of date. Update policy is " + updatePolicy.name());
					DetailedTourOrPoi tempResult = fetchFromWeb(tourLoad);
					if (tempResult != null) {
						result = tempResult;
						validCache = true;
					}
					break;
				}
				case FORCE: {
					DebugLog.logInfo(getClass(), "Cache version out of date. Update policy is " + updatePolicy.name());
					DetailedTourOrPoi tempResult = fetchFromWeb(tourLoad);
					if (tempResult != null) {
						result = tempResult;
						validCache = true;
					}
					break;
				}
				default:
					break;
				}

				//// load from web storage

				if (!validCache) {
					if (result == null) {
						result = fetchFromWeb(tourLoad);
						if (result != null) {
							DebugLog.logDebug(getClass(),
									"PopulateTourTemplateTask: received detailData from web");
						}
					} else if (NetworkUtils.isNetworkAvailable()) {
						DebugLog.logDebug(getClass(),
										"PopulateTourTemplateTask: received detailData from InternalStorage, updateThread started.");
						final Ooi finalObject = tourLoad;
						Toaster.runInBackground(new Runnable() {
							@Override
							public void run() {
								fetchFromWeb(finalObject);
							}
						});
					}
				}

			}
			//// finish strategy

			// populate details
			if (result != null) {
				// Each populate step replaces id-only references with fully loaded objects through
				// the data store. The steps run on the background thread and may each load further
				// data.
				populateConditions(result);
				populateProtectedAreas(result);
				populateRelatedObjects(result);
				populateSubEvents(result);
				populateLodgings(result);
				populateReststops(result);
				populateTourRecommendations(result);
				populateTransitTours(result);
				populateAccessTours(result);
				populateWeather(result);
				populateAvalancheReport(result);
				populateGeoGame(result);
				populateStageTours(result);
				// A record tied to a geo game counts as saved offline when the game is; otherwise
				// its own id decides.
				if (result.getGeoGameId() != null) {
					result.setSavedOffline(menuTreeIds.contains(result.getGeoGameId()));
				} else {
					result.setSavedOffline(menuTreeIds.contains(result.getId()));
				}
			}

			//// notify fragments

			Set<String> tabIds = getTabIds();
			DebugLog.logDebug(getClass(), "Trying to invoke onNewDetailedDataAsync for " + tabIds.size()
					+ " fragments.");
			for (String tabId : tabIds) {
				Fragment fragment = findFragment(tabId);
				if (fragment != null && fragment instanceof IDetailsFragment) {
					DebugLog.logDebug(getClass(), "onNewDetailedDataAsync called for Fragment with tag " + tabId);
					((IDetailsFragment) fragment).onNewDetailedDataAsync(result);
				} else {
					DebugLog.logDebug(getClass(), "onNewDetailedDataAsync NOT called for Fragment with tag " + tabId);
				}
			}

			// Game stations are kept out of the recent-objects list.
			if (result != null && result.getGeoGameId() == null) {
				AppSettings.getInstance().addRecentObject(result.getId());
			}

			return result;
		}
		

		private TaskCallback<DetailedTourOrPoi> dispatchStatus() {
			return new TaskCallback<DetailedTourOrPoi>() {
				
				@Override
				public void onTaskStarted() {
					// Shows the loading dialog that onPause and onTaskFinished dismiss.
					showFinishDialog(R.string._Wird_geladen_____);
				}

				@Override
				public void onTaskFinished() {
					dismissDialogAsync();
					
				}

				@Override
				public void onError() {
					if (callback != null) {
						callback.onFailure();
					}
					// A failed load started from a QR code hands the code to
					// QRCodeScannerActivity.launchExternal and closes this screen. If that launch
					// throws, the connection error dialog is shown and the failure is tracked.
					if (getIntent().hasExtra("qrCodeContent")) {
						try {
							QRCodeScannerActivity.launchExternal(DetailsTabActivity.this,
									getIntent().getStringExtra("qrCodeContent"));
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							showOkDialog(R.string.Verbindungsfehler,
									R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
							Tracker.getInstance().trackEvent(AspectX.QRCODE_FAILED);
						}
					} else {
						showOkDialog(R.string.Verbindungsfehler,
								R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
					}
				}

				@Override
				public void onSuccess(DetailedTourOrPoi result) {
					// details must be set first, because the multimedia collection, the menu, the
					// media player and the fragment refresh below all read the field.
					details = result;
					if (callback != null) {
						callback.onResult(result);
					}
					
					
					// Multimedia POIs are collected off the UI thread and used to start
					// location-based audio or video alerts, but not during a geo game.
					if ((AppConfig2.isIncludeAudioguide() || AppConfig2.isIncludeVideoguide()) && gameId == null) {
						Toaster.execute(new Toaster.Background<Set<TourOrPoi>>() {
							@Override
							public Set<TourOrPoi> doInBackground(AsyncTaskBase<Void, Void, Set<TourOrPoi>> task) {
								DebugLog.logDebug(getClass(), "Getting multimedia POIs");
								return collectMultimediaPois(details);
							}
						}, new Toaster.Completion<Set<TourOrPoi>>() {

							@Override
							public void onComplete(Set<TourOrPoi> result) {
								startAudioLocation(result);
							}
						});
					}

					String currentTitle = getToolbarTitle();
					// Keeps a title supplied by the caller and replaces it only when the toolbar
					// is empty or shows the app name.
					if (!StringUtils.isNotEmpty(currentTitle) || currentTitle.equals(getString(R.string.app_name))) {
						setToolbarTitle(details.getTitle());
					}

					// Removing empty tabs changes the UI, so it happens only while the activity is
					// resumed.
					if (isResumed2()) {
						showDelayedDialog();
					} else {
						DebugLog.logDebug(getClass(), "activity is not resumed");
					}

					if ((AppConfig2.isIncludeAudioguide() && details.getAudio() != null)
							|| (AppConfig2.isIncludeVideoguide() && details.getVideo() != null)) {
						setupMediaPlayer();
					}

					supportInvalidateOptionsMenu();

					// Outside a QR launch the map always shows this object's layer. A QR launch
					// shows it only when the QR content does not form a valid QrCodeMapLayer.
					if (!getIntent().hasExtra("qrCodeContent")) {

						// show map layer of this object
						BaseMapFragment mapFragment = getMapFragment();
						if (mapFragment != null) {
							mapFragment.setMapLayer(new OoiLayerMapLayer(details));
						}
					} else {
						ConnectivityChecker checker = new ConnectivityChecker(getApplicationContext());
						// A review request appears only when app-store reviews are enabled, no
						// offline save was requested and the device is connected.
						if (AppConfig2.isAppStoreReviewEnabled()
								&& !getIntent().getBooleanExtra("save_offline", false)
								&& checker.isConnected()) {
							AppReviewRequestActivity.start(DetailsTabActivity.this);
						}
						Tracker.getInstance().track((details.isTour() ? AspectX.QRCODE_TOUR : AspectX.QRCODE_POI),
								details);

						if (!new QrCodeMapLayer(getIntent().getStringExtra("qrCodeContent"))
								.isValid()) {
							// show map layer of this object
							BaseMapFragment mapFragment = getMapFragment();
							if (mapFragment != null) {
								mapFragment.setMapLayer(new OoiLayerMapLayer(details));
							}
						}
					}

					refreshDetailFragment();

					offerOfflineSave();
					Tracker.getInstance().track(AspectX.DETAIL, details);
				}
				
			};
		}
		
		/**
		 * Removes the gallery tab when there are no images and the profile tab when there is no
		 * elevation profile. It then reselects the initial tab, because the removed tab may have
		 * been the selected one. Nothing changes when both have content.
		 */
		private void showDelayedDialog() {
			// remove tabs without content
			List<String> tabsToRemove = new ArrayList<String>();

			if (!details.hasGalleryImages()) {
				tabsToRemove.add(TabKind.IMAGES.name());
			}

			if (details.getElevationProfile() == null) {
				tabsToRemove.add(TabKind.ELEVATIONPROFILE.name());
			}

			if (!tabsToRemove.isEmpty()) {
				removeTabs(tabsToRemove.toArray(new String[tabsToRemove.size()]));
				selectInitialTab();
			}
		}

		/**
		 * Ski resorts use loadFullTours and other objects use loadDetailedTours. The first element
		 * of the returned set is saved to the store and returned; a null or empty set gives null
		 * and nothing is saved.
		 */
		private DetailedTourOrPoi fetchFromWeb(Ooi ooi) {
			Set<DetailedTourOrPoi> details = null;
			if (ooi.is(OoiType.SKIRESORT)) {
				details = dataStore.loadFullTours(ooi.getId());
			} else {
				details = dataStore.loadDetailedTours(ooi.getId());
			}
			DetailedTourOrPoi partialResult = null;
			if (details != null && details.size() > 0) {
				// received the full List and extract the first entry as result
				partialResult = details.iterator().next();
			}

			DetailedTourOrPoi result = partialResult;
			if (result != null) {
				DebugLog.logDebug(getClass(), "PopulateTourTemplateTask: received detailData from web");
				dataStore.saveDetailedTour(result);
			}
			return result;
		}

		/**
		 * Returns null when the record or its POI list is missing. Otherwise it returns a set,
		 * possibly empty, of the linked POIs that carry audio or video.
		 */
		private Set<TourOrPoi> collectMultimediaPois(DetailedTourOrPoi details) {
			Set<TourOrPoi> tours = null;
			if (details != null) {
				final Pois pois = details.getPois();
				if (pois != null) {
					List<String> tourOrPoiIds = new ArrayList<String>(pois.getPoiIds());
					Set<DetailedTourOrPoi> detailedTourOrPoi = dataStore.loadAdditionalObjects2(
							tourOrPoiIds, true);
					tours = new HashSet<TourOrPoi>();
					if (detailedTourOrPoi != null) {
						for (DetailedTourOrPoi tour : detailedTourOrPoi) {
							if (tour.getAudio() != null || tour.getVideo() != null) {
								tours.add(tour);
							}
						}
					}
				}
			}
			return tours;
		}

		/**
		 * Does nothing for a null or empty set. The location service is bound only after location
		 * permission is granted, and the stored connection is unbound in onDestroy; without
		 * permission the user is told that interactive notifications are off.
		 */
		private void startAudioLocation(final Set<TourOrPoi> result) {
			if (result != null && result.size() > 0) {
				requestPermissionGroup(PermissionRequester.PermissionGroup.LOCATION, new PermissionRequester.OnChecksReady() {
					@Override
					public void onChecksReady(PermissionRequester.PermissionChecks checks) {
						// The location service is bound only with location permission.
						if (checks.hasLocationPermission()) {
							LocationRequest request = new LocationRequest(result);
							request.setNotificationIcon(R.drawable.ic_notify_reached_audio_station);
							localServiceConnection = new LocationServiceConnection(DetailsTabActivity.this, request);
							Intent localServiceIntent = new Intent(DetailsTabActivity.this, LocalService.class);
							bindService(localServiceIntent, localServiceConnection, Context.BIND_AUTO_CREATE);
						} else {
							Toaster.show(DetailsTabActivity.this,
									R.string.Interaktive_Mitteilungen_deaktiviert_);
						}
					}
				});
			}
		}

		/**
		 * Only regions flagged as protected areas are resolved; records without regions keep
		 * whatever protected areas they already have.
		 */
		private void populateProtectedAreas(DetailedTourOrPoi result) {
			if (result != null) {
				if (result.hasRegions()) {
					result.setProtectedAreas(resolveProtectedRegions(result.getRegions()));
				}
			}
		}
		
		private void populateConditions(DetailedTourOrPoi result) {
			if (result != null) {
				if (result.hasConditionIds()) {
					result.setConditions(resolveTours(result.getConditionIds()));
				}
			}
		}

		/**
		 * The stub list is replaced by loaded objects in the same order; an empty list is left
		 * untouched.
		 */
		private void populateRelatedObjects(DetailedTourOrPoi result) {
			if (result != null) {
				if (result.getRelatedObjects() != null && result.getRelatedObjects().size() > 0) {
					result.setRelatedObjects(resolveTours(result.getRelatedObjects()));
				}
			}
		}

		private void populateSubEvents(DetailedTourOrPoi result) {
			if (result != null) {
				if (result.getSubEvents() != null && result.getSubEvents().size() > 0) {
					result.setSubEvents(resolveTours(result.getSubEvents()));
				}
			}
		}

		private void populateLodgings(DetailedTourOrPoi result) {
			if (result != null && result.getSkiresort() != null) {
				Skiresort skiresort = result.getSkiresort();
				if (skiresort.getLodgings() != null && skiresort.getLodgings().size() > 0) {
					skiresort.setLodgings(resolveTours(skiresort.getLodgings()));
				}
			}
		}

		/**
		 * restaurant at ski resorts
		 */
		private void populateReststops(DetailedTourOrPoi result) {
			if (result != null && result.getSkiresort() != null) {
				Skiresort skiresort = result.getSkiresort();
				if (skiresort.getReststops() != null && skiresort.getReststops().size() > 0) {
					skiresort.setReststops(resolveTours(skiresort.getReststops()));
				}
			}
		}

		private void populateTourRecommendations(DetailedTourOrPoi result) {
			if (result != null) {
				if (result.getTourRecommendations() != null && result.getTourRecommendations().size() > 0) {
					result.setTourRecommendations(resolveTours(result.getTourRecommendations()));
				}
			}
		}

		/**
		 * tours leading to a mountain hut
		 */
		private void populateTransitTours(DetailedTourOrPoi result) {
			if (result != null && result.getMountainHut() != null) {
				if (result.getMountainHut().getTransitTours() != null
						&& result.getMountainHut().getTransitTours().size() > 0) {
					result.getMountainHut().setTransitTours(resolveTours(result.getMountainHut().getTransitTours()));
				}
			}
		}

		private void populateAccessTours(DetailedTourOrPoi result) {
			if (result != null && result.getMountainHut() != null) {
				if (result.getMountainHut().getAccessTours() != null
						&& result.getMountainHut().getAccessTours().size() > 0) {
					result.getMountainHut().setAccessTours(resolveTours(result.getMountainHut().getAccessTours()));
				}
			}
		}

		/**
		 * Simple Weather data
		 */
		private void populateWeather(DetailedTourOrPoi result) {
			// Weather is loaded only when enabled and only for records without a local id.
			if (AppConfig2.isWeatherEnabled() && result != null && !result.hasLocalId()) {
				result.setWeather(OfflineDataManager.getInstance(DetailsTabActivity.this).getWeatherForTour(result));
			}
		}

		/**
		 * information concerning the avalanche state
		 */
		private void populateAvalancheReport(DetailedTourOrPoi result) {
			if (AppConfig2.isAvalancheReportsEnabled() && result != null && result.getAvalancheRegions() != null) {
				// Avalanche regions are a comma-separated id string; for example "A,B" requests
				// regions A and B. The report is left unset when the store returns null.
				String[] array = result.getAvalancheRegions().split(",");
				if (array.length > 0) {
					List<AvalancheReport.AvalancheRegion> reports = OfflineDataManager.getInstance(DetailsTabActivity.this)
							.getAvalancheRegions(true, array);
					if (reports != null) {
						result.setAvalancheReport(reports);
					}
				}
			}
		}

		/**
		 * Adding Geogame data, if a game id was passed
		 */
		private void populateGeoGame(final DetailedTourOrPoi result) {
			// Attaches the game only when geogaming is enabled and the game is found in the
			// offline store. The game id set here later decides the saved-offline flag and keeps
			// the record out of the recent objects.
			if (AppConfig2.isGeogamingEnabled() && gameId != null) {
				// load the gamedata from offlinemanager
				GeoGame game = OfflineDataManager.getInstance(DetailsTabActivity.this).getGeoGame(gameId);
				if (game != null) {
					result.setGeoGameId(gameId);
					result.setGeoGame(game);
				}
			}
		}
		
		/**
		* Get TourOrPoi of other parts of potential StageTour.
		*
		* @param tourOrPoi
		*/
		private void populateStageTours(final DetailedTourOrPoi tourOrPoi) {
		  // A whole stage tour resolves its parts. A single part resolves its parent instead, by
		  // wrapping the parent id in a stub, so getStageTours then holds the parent.
		  if (tourOrPoi != null) {
		      if (tourOrPoi.isStageTour() && tourOrPoi.getStageTours() != null && tourOrPoi.getStageTours().size() > 0) {
					DebugLog.logError(getClass(), "ADDITIONAL: STAGETOUR ");
		          tourOrPoi.setStageTours(resolveTours(tourOrPoi.getStageTours()));
					DebugLog.logError(getClass(), "ADDITIONAL: STAGETOUR END ");
		      } else if (tourOrPoi.isStageTourPart() && tourOrPoi.getParentId() != null) {
		          List<TourOrPoi> relatedPois = new ArrayList<TourOrPoi>();
		          TourOrPoi parent = new TourOrPoi();
		          parent.setId(tourOrPoi.getParentId());
		          relatedPois.add(parent);
		          tourOrPoi.setStageTours(resolveTours(relatedPois));
		      }
		  }
		}
		
		/**
		 * Loads the referenced objects in one call and sorts them back into the input order by the
		 * index saved per id. For example, input ids c, a, b give indices 0, 1, 2, and the loaded
		 * set comes back as c, a, b. A repeated id keeps only its last index. A null load result
		 * gives an empty list.
		 */
		private ArrayList<TourOrPoi> resolveTours(List<TourOrPoi> tours) {
			// save indice for later sorting
			final Map<String, Integer> indices = new HashMap<String, Integer>();
			for (int i = 0; i < tours.size(); i++) {
				indices.put(tours.get(i).getId(), i);
			}

			Set<DetailedTourOrPoi> loaded = dataStore.loadAdditionalObjects2(indices.keySet(), false);
			final ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();
			if (loaded != null) {
				result.addAll(loaded);
				// Sort result to keep original order
				Collections.sort(result, new Comparator<Object>() {
					public int compare(Object obj1, Object obj2) {
						TourOrPoi tour1 = (TourOrPoi) obj1;
						TourOrPoi tour2 = (TourOrPoi) obj2;
						return indices.get(tour1.getId()).compareTo(indices.get(tour2.getId()));
					}
				});
			}
			return result;
		}

		/**
		 * Filters twice: ids are limited to regions flagged as protected, and loaded descriptions
		 * not flagged as protected are dropped. A null load result gives an empty list.
		 */
		private ArrayList<RegionDescription> resolveProtectedRegions(List<Region> regions) {
			List<String> ids = new ArrayList<String>();
			for (Region r : regions) {
				if (r.isProtectedArea()) {
					ids.add(r.getId());
				}
			}

			ArrayList<RegionDescription> result = OfflineDataManager.getInstance(DetailsTabActivity.this)
					.loadProtectedAreaDescriptions(ids);
			if (result != null) {
				for (Iterator<RegionDescription> iterator = result.iterator(); iterator.hasNext();) {
					if (!iterator.next().isProtectedArea()) {
						iterator.remove();
					}
				}
				return result;
			}
			return new ArrayList<RegionDescription>();
		}
		

	}

	/**
	 * how strictly cached details are refreshed before they are shown
	 */
	public enum UpdatePolicy {
		/**
		 * Uses the stored copy as is; when a copy exists and the network is up, a background
		 * refresh still runs.
		 */
		NONE,
		/**
		 * Refetches when the stored copy is older than the moderate cache time from
		 * TileCacheConfig.
		 */
		MODERATE,
		/**
		 * Like MODERATE, but compared against the strict cache time; it is the default for ski
		 * resorts.
		 */
		STRICT,
		/**
		 * Skips the offline store and always fetches from the web, falling back to a web retry
		 * when that fetch fails.
		 */
		FORCE,;
	}

}
