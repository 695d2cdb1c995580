/*
 * Drives track recording from a tabbed screen with a map, image list, waypoint list and statistics
 * tab, all attached to a bound TrackRecorderService. startRecorderService copies this activity's
 * intent extras to the service, starts it and binds it, after a permission check for file imports
 * and instant starts. RecorderServiceConnection then stores the service and registers this
 * activity as its listener. It either asks before ending another running recording (dialog 3) or
 * starts the service's load task. The service's callbacks (track ready, location batches, status
 * and elevation changes) are passed on to the selected fragment or the map tab. The shared
 * recorderService field is null whenever no service is bound, so many methods check it first. The
 * unbindService override clears it on every unbind path.
 */
package de.mirorix.tracking;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import de.mirorix.actions.AdBanner;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.DetailMenuHelper;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.activities.AppReviewRequestActivity;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester.OnChecksReady;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionChecks;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.format.TimeFormatter.FormatStyle;
import de.mirorix.fragments.BaseMapFragment.MapFragmentListener;
import de.mirorix.fragments.DetailListFragment2;
import de.mirorix.fragments.DetailsFragment;
import de.mirorix.fragments.IDetailsFragment.TabKind;
import de.mirorix.fragments.PoiSelectionListener;
import de.mirorix.fragments.TrackingMapFragment;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.TaskCallback;
import de.mirorix.image.GalleryIntents;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.saveoffline.OfflineListener;
import de.mirorix.tools.SensorHelper.SensorListener;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;
import de.mirorix.tracking.TrackRecorder.RecorderStatus;
import de.mirorix.ui.TabInfo;
import de.mirorix.ui.TabbedActivity;
import de.mirorix.ui.TabbedActivity.TabChangeListener;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.TitleInputDialog;
import de.mirorix.views.TitleInputDialog.CancelListener;
import de.mirorix.views.TitleInputDialog.SaveListener;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.concurrent.tasks.Toaster.BackgroundTask;
import com.outdooractive.framework.util.ResultCallback;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.sensors.OrientationTracker;
import com.outdooractive.framework.sensors.OrientationTracker.OrientationListener;
import com.outdooractive.framework.review.ReviewTracker;
import com.outdooractive.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * control activity for track recording and detail views (map and statistic).
 * Tracking requires mounted external storage.
 */
public class TrackingTabActivity extends TabbedActivity implements
		View.OnClickListener, MapFragmentListener, TabChangeListener,
		OfflineListener, SensorListener, TrackRecorderService.TrackListener,
		RecorderListener, TrackingActivity
{
	/**
	 * Key under which trackingRequested is kept across recreation; onRestoreInstanceState reads it
	 * back and onResume acts on it.
	 */
	private static final String EXTRA_START_TRACKING_REQUESTED = "startTrackingRequested";
	/**
	 * Request code for the GroupedMenuActivity opened from the more-menu item; a matching OK
	 * result is passed to DetailMenuHelper in onActivityResult.
	 */
	private static final int RC_TRACKCHOOSER = 33;
	/**
	 * Request code compared in onActivityResult; a matching OK result's data URI is treated as a
	 * picked image and passed to addImage.
	 */
	private static final int RC_PICK_IMAGE = 0x0303;
	/**
	 * Bound recorder; null before the connection arrives and after any unbind, which
	 * getCurrentTrack and getRecorderStatus report as no track and STOPPED.
	 */
	private TrackRecorderService recorderService;
	private RecorderServiceConnection connection;
	/**
	 * Set by onNewIntent so that the next onResume switches back to the first tab.
	 */
	private boolean refreshOnResume;
	private MenuItem moreMenuItem;
	/**
	 * Set by restartRecording; the next track delivered to onTrackReady triggers startTracking
	 * once and clears it.
	 */
	private boolean recordingPending;
	/**
	 * Set when the permission flow ends while the activity is not resumed, so that onResume starts
	 * tracking later.
	 */
	private boolean trackingRequested;
	/**
	 * Last started action mode, kept so that a tab change can finish it.
	 */
	private ActionMode actionMode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitleRes(R.string.Track_aufzeichnen);

		// Tabs are built only on a fresh start, not when the activity is recreated from saved
		// state.
		if (savedInstanceState == null)
		{
			loadTabs();
		}

		recordingPending = false;
		refreshOnResume = false;

		// The connection must exist before startRecorderService, because every bind call,
		// including the ones in permission callbacks, passes this object.
		connection = new RecorderServiceConnection();
		startRecorderService();

		if (AppConfig2.isIncludeAdmob())
		{
			new AdBanner(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(EXTRA_START_TRACKING_REQUESTED, trackingRequested);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			trackingRequested = savedInstanceState.getBoolean(EXTRA_START_TRACKING_REQUESTED, false);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Acts once per new intent: the flag is cleared on every resume, whether or not the tab
		// changed.
		if (refreshOnResume && getSelectedPosition() != 0)
		{
			selectTabAt(0);
		}
		refreshOnResume = false;

		// Cleared before calling startTracking, because startTracking may set it again if the
		// activity is not resumed when permissions complete.
		if (trackingRequested)
		{
			trackingRequested = false;
			startTracking();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Menus are inflated only once a track is loaded; onTrackReady calls
		// supportInvalidateOptionsMenu so that they appear when the track arrives.
		if (getCurrentTrack() != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.more_menu, menu);
			inflater.inflate(R.menu.detailstabactivity_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The detail menu is configured and item visibility is changed only in the result
		// callback, on the UI thread.
		Toaster.runAsync(new BackgroundTask<Void>()
		{
			@Override
			public Void run(AsyncTaskBase<Void, Void, Void> task)
			{
				return null;
			}
		}, new ResultCallback<Void>()
		{
			@Override
			public void onResult(Void result)
			{
				// Without a bound service the detail menu is left unconfigured, but the more item
				// is still looked up below.
				if (recorderService != null)
				{
					DetailMenuHelper.configureDetailMenu(TrackingTabActivity.this, getCurrentTrack(), menu);
				}
				moreMenuItem = menu != null ? menu.findItem(R.id.details_submenu_mehr) : null;
				if (moreMenuItem != null && moreMenuItem.hasSubMenu())
				{
					SubMenu moreSubMenu = moreMenuItem.getSubMenu();
					MenuItem asTemplate = moreSubMenu.findItem(R.id.details_menu_als_vorlage_verwenden);
					if (asTemplate != null)
					{
						// The "use as template" entry is shown only while the recorder is STOPPED;
						// onRecorderStatusChanged invalidates the menu so this is checked again.
						asTemplate.setVisible(recorderService.getState() == RecorderStatus.STOPPED);
					}

					// The more item stays visible only if its submenu has a visible entry and the
					// current track has a geolocation.
					final boolean visible = moreSubMenu.hasVisibleItems() && getCurrentTrack() != null && getCurrentTrack().hasGeolocation();
					menu.findItem(R.id.more_menu_item).setVisible(visible);
				}
			}
		});
		// Returns true at once so the menu shows before the deferred callback adjusts it.
		return true;
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		// Every unbind path (stopRecording, releaseService, restartRecording) goes through here,
		// so the service listeners are always detached and the field is set to null.
		super.unbindService(conn);
		if (recorderService != null)
		{
			recorderService.removeRecorderListener(this);
			recorderService.setListener(null);
			recorderService.addSensorListener(null);
			recorderService = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		if (isHomeItem(item))
		{
			// While a recording is active, home only shows the background-recording notice.
			// Otherwise askSaveTrack may open dialog 1; in that case the item is consumed without
			// navigating.
			if (recorderService != null && recorderService.isActive())
			{
				showRecordingRunningDialog();
			}
			else
			{
				if (!askSaveTrack())
				{
					stopRecording();
					handled = handleNavigationItem(item);
				}
			}
		}
		else if (item.getItemId() == R.id.more_menu_item && moreMenuItem != null)
		{
			// Track statistics are synced first; the more submenu is then wrapped in a
			// MenuTreeNode for GroupedMenuActivity, whose result comes back with RC_TRACKCHOOSER.
			pauseRecorder();
			Intent intent = new Intent(this, GroupedMenuActivity.class);
			intent.putExtra("menu_tree", new MenuTreeNode(moreMenuItem));
			startActivityForResult(intent, RC_TRACKCHOOSER);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	@Override
	public Ooi[] getOoisToDownload()
	{
		GPXTrack currentTrack = getCurrentTrack();
		// Offers the current track for offline download, or nothing while no track is loaded.
		return currentTrack != null ? new Ooi[] { currentTrack } : null;
	}

	@Override
	public boolean isDownloadEnabled()
	{
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Released before super: an active recording keeps running with only the binding dropped,
		// and an idle service is stopped.
		releaseService();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Same rule as the home item: active recording shows the notice, otherwise a pending save
		// question blocks finishing.
		if (recorderService != null && recorderService.isActive())
		{
			showRecordingRunningDialog();
		}
		else
		{
			if (!askSaveTrack())
			{
				stopRecording();
				finish();
			}
		}
	}

	@Override
	public boolean onDialogResult(int type, ResultType resultType, Intent data)
	{
		boolean shouldClose = true;

		switch (type)
		{
			// Dialog 1 comes from askSaveTrack. Positive opens the menu tree for the track; any
			// other result stops the service and closes.
			case 1:

				if (resultType == ResultType.POSITIVE)
				{
					TrackingHelper.openMenuTree(this, getCurrentTrack());
				}
				else
				{
					stopRecording();
					finish();
				}
				break;
			// Dialog 2 comes from showMergeTracksHint. Positive opens track index 0 in a new
			// activity, then the base class decides whether to close.
			case 2:
				if (resultType == ResultType.POSITIVE)
				{
					openTrackInNewActivity(0);
				}
				shouldClose = super.onDialogResult(type, resultType, data);
				break;
			// Dialog 3 comes from onServiceConnected when a different track is recording. Negative
			// leaves; positive stops that recording and recreates the activity, so it binds again.
			case 3:
				if (resultType == ResultType.NEGATIVE)
				{
					finish();
				}
				else if (resultType == ResultType.POSITIVE)
				{
					stopRecording();
					recreate();
				}
				break;
			default:
				shouldClose = super.onDialogResult(type, resultType, data);
		}
		return shouldClose;
	}

	private void showRecordingRunningDialog()
	{
		// Dialog id -2 is not matched in onDialogResult, so its result goes to the base class.
		showCustomDialog(-2, R.string.Aufzeichnung_laeuft,
				R.string.Die_Aufzeichnung_wird_im_Hintergrund_fortgesetzt_, R.string.ok, R.string.Zurueck, true);
	}

	private boolean askSaveTrack()
	{
		GPXTrack track = getCurrentTrack();
		// A dialog is shown only for a track that has geometry and a blank activity id; its
		// result is handled as dialog id 1.
		boolean shouldAsk = track != null && track.hasGeometry() && StringUtils.isBlank(track.getActivityId());

		if (shouldAsk)
		{
			showCustomDialog(1, R.string.Aufzeichnung_abschliessen,
					R.string.Noch_keine_Tour_Aktivitaet_eingegeben_, R.string.yes, R.string.no, false);
		}
		return shouldAsk;
	}

	private void stopRecording()
	{
		// stopSelf is called while the reference is still valid, because unbindService clears the
		// field.
		if (recorderService != null)
		{
			recorderService.stopSelf();
			unbindService(connection);
			recorderService = null;
		}
	}

	/**
	 * Receives the bound service and wires this activity to it.
	 */
	public class RecorderServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			DebugLog.logError(getClass(), "Service connected");
			// This is called when the connection with the service has been established, giving us the service object we can use
			// to interact with the service. Because we have bound to an explicit service that we know
			// is running in our own process, we can cast its IBinder to a concrete class and directly access it.
			recorderService = ((TrackRecorderService.LocalBinder) service).getService();
			// Registered as recorder, track and sensor listener; the unbindService override
			// removes all three again.
			recorderService.addRecorderListener(TrackingTabActivity.this); // notify recorderService of this
																			// activity
			recorderService.setListener(TrackingTabActivity.this);

			// Recording is started on every connection, before deciding whether to ask or to load.
			recorderService.startRecording();
			recorderService.addSensorListener(TrackingTabActivity.this);

			// another track than the requested one is being recorded: ask before ending it,
			// otherwise load the track unless recording was started instantly
			if (!getIntent().getBooleanExtra("fromNotification", false)
					&& recorderService.getState() != RecorderStatus.STOPPED
					&& recorderService.getTrack() != null && recorderService.getTrack().getId() != null
					&& getIntent().getParcelableExtra("ooi") != null
					&& !recorderService.getTrack().getId().equals(((Ooi) getIntent().getParcelableExtra("ooi")).getId()))
			{
				// Result handled as case 3 in onDialogResult.
				showDialogWithListener(
						3,
						ListDialogBuilder.create()
								.setTitle(R.string.Aufzeichnung_laeuft)
								.setMessage(R.string.Die_aktuelle_Aufzeichnung_wird_beendet__Wirklich_fortfahren_)
								.setPositiveButton(R.string.yes)
								.setNegativeButton(R.string.Abbrechen));
			}
			else if (!getIntent().getBooleanExtra("startInstantly", false))
			{
				// Skipped for instant starts; otherwise the service's load task runs, with this
				// activity registered above as its listener.
				recorderService.startLoadTask();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// This is called when the connection with the service has been unexpectedly disconnected
			DebugLog.logError(getClass(), "Service disconnected");
			// A lost connection closes the activity instead of leaving it without a recorder.
			finish();
		}
	}

	private void showElevationInfo(int elevation)
	{
		TrackingMapFragment mapFragment = getMapTab();
		if (mapFragment != null)
		{
			// For an elevation of 350 the bar reads the collected-so-far label, ": 350 " and the
			// metres label.
			mapFragment.showInfoBar("",
					getString(R.string.Bisher_gesammelt).concat(": ")
							.concat(elevation + " ").concat(getString(R.string.Hoehenmeter)), "");
		}
	}

	@Override
	public void onElevationGained(int height)
	{
		showElevationInfo(height);
	}

	@Override
	public void onElevationReset(int elevation)
	{
		// A reset hides the bar rather than showing zero.
		TrackingMapFragment mapFragment = getMapTab();
		if (mapFragment != null)
		{
			mapFragment.hideInfoBar();
		}
	}

	@Override
	public void onElevationUpdated(int elevation)
	{
		showElevationInfo(elevation);
	}

	private void loadTabs()
	{
		// Tab order comes from a resource array. Keys that TabKind.fromKey does not map, and kinds
		// not in the switch, produce no tab.
		String[] tabOrder = getResources().getStringArray(R.array.tab_order_details_trackrecord);
		List<TabInfo> tabs = new ArrayList<TabInfo>();
		TabKind tabKind;
		Bundle bdl;
		if (tabOrder != null && tabOrder.length > 0)
		{
			for (String key : tabOrder)
			{
				tabKind = TabKind.fromKey(key);
				if (tabKind != null)
				{
					bdl = new Bundle();
					switch (tabKind)
					{
						case MAP:
							// Only the map tab receives the layer info passed in the intent.
							if (getIntent() != null && getIntent().hasExtra("ooi_layer_info"))
							{
								bdl.putParcelable("ooi_layer_info",
										getIntent().getParcelableExtra("ooi_layer_info"));
							}
							tabs.add(new TabInfo(getString(R.string.Karte), tabKind.name(),
									TrackingMapFragment.class,
									bdl));
							break;
						case IMAGES:
							// List and detail fragments receive the tab kind name so they know
							// which content to show.
							bdl.putString("IDetailsFragment-tabtype", tabKind.name());
							tabs.add(new TabInfo(getString(R.string.Bilder), tabKind.name(),
									DetailListFragment2.class,
									bdl));
							break;
						case WAYPOINTS:
							bdl.putString("IDetailsFragment-tabtype", tabKind.name());
							tabs.add(new TabInfo(getString(R.string.Wegpunkte), tabKind.name(),
									DetailListFragment2.class,
									bdl));
							break;
						case TRACK_STATISTIC:
							bdl.putString("IDetailsFragment-tabtype", tabKind.name());
							tabs.add(new TabInfo(getString(R.string.Statistik), tabKind.name(),
									DetailsFragment.class,
									bdl));
							break;
						default:
							break;
					}
				}
			}
		}
		// The initially selected tab is the one named by the "startTabKey" extra.
		addTabsSelecting(getIntent().getStringExtra("startTabKey"), tabs.toArray(new TabInfo[tabs.size()]));
		onActivitySelected(this);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// ignore this intent if the activity is opened from the tracking notification
		if (!intent.getBooleanExtra("fromNotification", false))
		{
			// The map's offline store is cleared before the intent is swapped, so data from the
			// old intent is dropped.
			TrackingMapFragment mapFragment = getMapTab();
			if (mapFragment != null)
			{
				mapFragment.getOfflineStore().clear();
			}

			// set new intent replacing the old one
			setIntent(intent);

			// Makes onResume return to the first tab for the new content.
			refreshOnResume = true;

			// The old binding is released before a new service is started with the new intent's
			// extras.
			releaseService();
			startRecorderService();
		}
		// call super method after
		super.onNewIntent(intent);
	}

	private void releaseService()
	{
		if (recorderService != null)
		{
			// Only an idle service is stopped; an active one keeps recording after unbinding.
			if (!recorderService.isActive())
			{
				stopRecording();
			}
			else
			{
				unbindService(connection);
			}
		}
	}

	private void startRecorderService()
	{
		final Intent serviceIntent = new Intent(this, TrackRecorderService.class);
		// All activity extras go to the service, so it sees the same ooi, startInstantly and
		// similar flags.
		serviceIntent.putExtras(getIntent());

		// check if activity was opened from external file intent
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals("android.intent.action.VIEW")
				&& getIntent().getData() != null)
		{
			// For a VIEW intent with data, the URI goes over as a string with a flag. The import
			// starts only after the storage permission check.
			serviceIntent.putExtra("openedExternal", true);
			serviceIntent.putExtra("dataUriString", getIntent().getData().toString());
			serviceIntent.putExtra("ooi", (Parcelable) getIntent().getParcelableExtra("ooi"));
			// Start the service
			checkPermissions(PermissionGroup.EXTERNAL_STORAGE, new OnChecksReady()
			{
				@Override
				public void onChecksReady(PermissionChecks checks)
				{
					// The import starts only with storage permission; otherwise the activity
					// closes.
					if (checks.hasStoragePermission())
					{
						startService(serviceIntent);
						bindService(serviceIntent, connection, 0);
					}
					else
					{
						finish();
					}
				}
			});

		}
		else
		{
			// Instant starts require location and storage permission, else the activity closes;
			// plain opens start without a check.
			if (getIntent().getBooleanExtra("startInstantly", false))
			{
				checkPermissions(PermissionGroup.TRACK_RECORDING, new OnChecksReady()
				{
					@Override
					public void onChecksReady(PermissionChecks checks)
					{
						if (checks.hasLocationAndStorage())
						{
							startService(serviceIntent);
							bindService(serviceIntent, connection, 0);
						}
						else
						{
							finish();
						}
					}
				});
			}
			else
			{
				// Start the service
				startService(serviceIntent);
				// Bind flags 0 do not create the service, so the startService call just before is
				// required.
				bindService(serviceIntent, connection, 0);
			}

		}
	}

	@Override
	public GPXTrack getCurrentTrack()
	{
		return recorderService == null ? null : recorderService.getTrack();
	}

	@Override
	public void onOpenGallery()
	{
		// An image needs a last location, since addImage takes its coordinates from it.
		if (isGpsAvailable())
		{
			GalleryIntents.openPicker(this);
		}
		else
		{
			// If no GPS --> dont add image.
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void addNewWaypoint()
	{
		if (isGpsAvailable())
		{
			GPXWaypoint gpxWaypoint = new GPXWaypoint();
			// This id is provisional; addWaypoint's save handler replaces it with a "wp"-prefixed
			// one.
			gpxWaypoint.setId(Long.toString(System.currentTimeMillis()));
			addWaypoint(gpxWaypoint);
		}
		else
		{
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public RecorderStatus getRecorderStatus()
	{
		return recorderService != null ? recorderService.getState() : RecorderStatus.STOPPED;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result that DetailNavigator does not judge OK is ignored.
		if (DetailNavigator.isResultOk(resultCode, data))
		{

			if (requestCode == RC_TRACKCHOOSER)
			{
				MenuTreeNode node = data.getParcelableExtra("menu_tree");
				DetailMenuHelper.handleMenuItemClick(this, getCurrentTrack(), node);
			}
			else if (requestCode == RC_PICK_IMAGE)
			{
				// The picked URI string becomes the image id; cancelling the title dialog deletes
				// the file that FileNameUtil maps to that id.
				Uri returnUri = data.getData();
				if (returnUri != null)
				{
					GPXImage gpxImage = new GPXImage();
					gpxImage.setId(returnUri.toString());
					addImage(gpxImage);
				}
			}
			else if (requestCode == 2)
			{
				MenuTreeNode menuTreeNode = data.getParcelableExtra("menu_tree");
				if (recorderService != null)
				{
					GPXTrack track = recorderService.applyMenuTreeNode(menuTreeNode);
					new DialogAsyncTask<GPXTrack, GPXTrack>()
					{
						@Override
						protected GPXTrack doInBackground(GPXTrack... params)
						{
							GPXTrack currentTrack = params[0];
							if (currentTrack != null)
							{
								// The finishing work runs off the UI thread and is skipped for a
								// null track.
								TrackingHelper.finishTrack(TrackingTabActivity.this, currentTrack);
							}
							return currentTrack;
						}
					}.setTaskListener(new TaskCallback<GPXTrack>()
					{
						@Override
						public void onCancelled()
						{
						}

						@Override
						public void onResult(GPXTrack result)
						{
							// close TabActivity; quit Service
							DetailNavigator.navigateBack(TrackingTabActivity.this);
							// Once saved, the view navigates back, the service stops and the
							// activity closes.
							stopRecording();
							finish();
							ReviewTracker reviewTracker = new ReviewTracker(getApplicationContext());
							// A review request appears only if the config enables it and the
							// tracker reports one is due.
							if (AppConfig2.isAppStoreReviewEnabled() && reviewTracker.isReviewDue())
							{
								AppReviewRequestActivity.start(TrackingTabActivity.this);
							}
						}

						@Override
						public void onStart()
						{
							showDialogDefault(R.string._Wird_gespeichert____);
						}

						@Override
						public void onFinish()
						{
							dismissDialogAsync();
						}
					}).execute(track);
				}
				else
				{
					// Without a service there is nothing to save, so it just stops and closes.
					stopRecording();
					finish();
				}
			}
		}
	}

	@Override
	public boolean isGpsAvailable()
	{
		// Counts as available once the service holds any last location, regardless of the GPS
		// switch.
		return recorderService != null && recorderService.getLastLocation() != null;
	}

	@Override
	public void onResumeClicked()
	{
		if (recorderService != null)
		{
			recorderService.resumeRecording();
		}
	}

	@Override
	public void onPauseClicked()
	{
		if (recorderService != null)
		{
			recorderService.pauseRecording();
		}
	}

	@Override
	public void onStopClicked()
	{
		if (recorderService != null)
		{
			recorderService.stopRecording();
		}
	}

	@Override
	public void startTracking()
	{

		// After the permission flow, tracking starts only when resumed; otherwise it is deferred
		// through trackingRequested to onResume.
		checkPermissions(PermissionGroup.TRACK_RECORDING, new OnPermissionsComplete()
		{
			@Override
			public void onPermissionsComplete()
			{
				if (isResumed2())
				{
					startTrackingWithGpsCheck();
				}
				else
				{
					trackingRequested = true;
				}
			}
		});

	}

	private void startTrackingWithGpsCheck()
	{
		// GPS must be enabled and external storage mounted; each failure shows a toast and nothing
		// starts.
		if (!LocationTracker.getInstance().isGpsEnabled())
		{
			Toaster.show(this, R.string.GPS_nicht_verfuegbar);
		}
		else if (!AppDirectories.ExternalStorage.isMounted())
		{
			Toaster.show(
					this,
					R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers);
		}
		else
		{
			GPXTrack track = getCurrentTrack();

			// A missing track or one without an id asks for a name. Otherwise the user picks new
			// (0), continue (1) or template (2).
			if (track == null || track.getId() == null)
			{
				showSaveRouteDialog();
			}
			else
			{
				showDialogWithCallback(ListDialogBuilder.create()
						.setTitle(R.string.Aufzeichnen)
						.setMessage(
								R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_)
						.setItems(
								Arrays.asList(getString(R.string.Neu), getString(R.string.Fortsetzen),
										getString(R.string.Vorlage)))
						.setNegativeButton(R.string.Abbrechen).setCancelable(true),
						DialogFactory.createCallback(new ListCallback()
						{
							@Override
							public boolean onResult(int requestCode, ResultType resultType, Intent data)
							{
								if (resultType == ResultType.ITEM_SELECTED)
								{
									int indID = DialogUtils.getSelectedIndex(data);
									switch (indID)
									{
										case 0:
											// A new recording without a template.
											restartRecording(null);
											break;
										case 1:
											if (recorderService != null)
											{
												recorderService.resumeRecording();
											}
											break;
										case 2:
											if (recorderService != null)
											{
												// The current track's encoded geometry becomes the
												// template for the new recording.
												restartRecording(recorderService.getTrack().getEncodedGeometry());
											}
											break;
										default:

									}
								}
								// Every result is reported as handled, including cancel.
								return true;
							}
						}));
			}
		}
	}

	@Override
	public void onWaypointsDeleted(Collection<GPXWaypoint> deleted)
	{
		GPXTrack track = getCurrentTrack();
		// Deleted images are first removed from the track's image list.
		for (GPXWaypoint waypoint : deleted)
		{
			if (waypoint instanceof GPXImage)
			{
				track.getGpxImages().remove(waypoint);
			}
		}

		// Replaces the track image if it was deleted
		Set<String> ids = new HashSet<String>();
		for (GPXWaypoint waypoint : deleted)
		{
			// The file mapped to each deleted id is removed as well.
			ids.add(waypoint.getId());
			FileNameUtil.getImageFile(waypoint.getId()).delete();
		}
		// If the track image was deleted, the first remaining image takes over, or null if none
		// remain. For example, deleting "a" with images [b, c] left sets "b".
		if (track.getImageId() != null && ids.contains(track.getImageId()))
		{
			if (track.getGpxImages().size() > 0)
			{
				track.setImageid(track.getGpxImages().get(0).getId());
			}
			else
			{
				track.setImageid(null);
			}
			DetailNavigator.navigateBack(this);
		}

		// The track is saved only when at least one item was deleted.
		if (ids.size() > 0)
		{
			updateMapTab();
		}
	}

	@Override
	public void onWaypointsRemoved(final Collection<GPXWaypoint> waypoints)
	{
		// Removes the waypoints from the track's list without deleting any files.
		getCurrentTrack().getGpxWaypoints().removeAll(waypoints);
	}

	@Override
	public void onFullscreenChanged(boolean isOn)
	{
		if (isOn)
		{
			hideActionBar();
		}
		else
		{
			showActionBar();
		}
	}

	@Override
	public void onCompassChanged(boolean isOn)
	{
	}

	@Override
	public void onLayerChanged()
	{
	}

	private void restartRecording(String templatePolyline)
	{
		// The title is cleared until the new track arrives. recordingPending makes onTrackReady
		// run startTracking on the fresh service.
		setToolbarTitle("");
		recordingPending = true;

		Intent intent = new Intent(this, TrackRecorderService.class);

		if (templatePolyline != null)
		{
			intent.putExtra("geometryTemplate", templatePolyline);
		}

		// The old service is stopped before unbinding so it does not keep recording.
		if (recorderService != null)
		{
			recorderService.stopSelf();
		}

		// The new service intent carries only the optional template, not the activity's original
		// extras.
		unbindService(connection);
		startService(intent);
		bindService(intent, connection, 0);
	}

	private void showSaveRouteDialog()
	{
		TitleInputDialog.create(this, new SaveListener()
		{
			@Override
			public void onSave(String name)
			{
				setToolbarTitle(name);

				DetailNavigator.refresh(TrackingTabActivity.this);

				// notify recorderService
				if (recorderService != null)
				{
					// Saved under the entered name, then recording resumes.
					recorderService.saveTrack(name);
					recorderService.resumeRecording();
				}

				Toaster.show(
						TrackingTabActivity.this,
						R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_);

				// The tracked event depends on whether community is enabled in the user settings.
				Tracker.getInstance()
						.track(AppSettings.getUserSettings().isCommunityEnabled()
								? AspectX.TRACK_RECORDED_COMMUNITY
								: AspectX.TRACK_RECORDER_ANONYMOUS);
			}
		})
				.setTitle(R.string.Tourname)
				.show();
	}

	private void addWaypoint(final GPXWaypoint waypoint)
	{
		// Stats are synced first so that the length and movement time in the suggested text are
		// current.
		recorderService.syncTrackStats();

		String suggestedTitle = getString(R.string.Wegpunkt);
		String formattedLength = getFormatters().getDistanceFormatter().format(recorderService.getTrack().getLength());
		// Movement time is divided by 60 and rounded; for example 3725 becomes 62.08, giving 62
		// minutes.
		long movementTimeInMinutes = Math.round(recorderService.getTrack().getMovementTime() / 60.0);
		String formattedDuration = getFormatters().getTimeFormatter().format2(FormatStyle.HH_MM_h_m, movementTimeInMinutes)
				+ ")";
		// Gives "<waypoint label> <length> (+ <duration>)"; the closing parenthesis was appended
		// to the duration above.
		String waypointInfoText = suggestedTitle + " " + formattedLength + " (" + "+ " + formattedDuration;

		TitleInputDialog.create(this, new SaveListener()
		{
			@Override
			public void onSave(String name)
			{
				// based on lastlocation of geolocation tracker
				Location loc = recorderService.getLastLocation();

				waypoint.setTitle(name);
				// The id becomes "wp" followed by the current milliseconds, replacing the one set
				// in addNewWaypoint.
				waypoint.setId(String.format(Locale.GERMAN, "wp%d", System.currentTimeMillis()));

				// Set coordinate
				waypoint.setLatitude(loc.getLatitude());
				waypoint.setLongitude(loc.getLongitude());
				// Integer.MAX_VALUE marks a location without altitude.
				waypoint.setAltitude(loc.hasAltitude() ? (int) loc.getAltitude() : Integer.MAX_VALUE);

				GPXTrack track = getCurrentTrack();

				// The list is created on first use, so the track may start with none.
				if (track.getGpxWaypoints() == null)
				{
					track.setGpxWaypoints(new ArrayList<GPXWaypoint>());
				}
				track.getGpxWaypoints().add(waypoint);

				// false: views refresh without navigating back.
				refreshTrackViews(false);
			}
		})
				.setTitle(R.string.Wegpunkt_Titel)
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15)
				.setSaveText(R.string.Uebernehmen)
				.setText(waypointInfoText)
				.show();
	}

	private void addImage(final GPXImage image)
	{
		TitleInputDialog.create(this, new SaveListener()
		{
			@Override
			public void onSave(String name)
			{
				// based on lastlocation of geolocation tracker
				Location loc = recorderService.getLastLocation();

				image.setTitle(name);
				image.setLatitude(loc.getLatitude());
				image.setLongitude(loc.getLongitude());
				image.setAltitude(loc.hasAltitude() ? (int) loc.getAltitude() : Integer.MAX_VALUE);
				// MAX_VALUE stands until the first orientation callback. That listener removes
				// itself after one reading, so the heading may be filled after the image is added.
				image.setHeading(Integer.MAX_VALUE);
				final OrientationTracker orientationTracker = OrientationTracker.getInstance(TrackingTabActivity.this);
				orientationTracker.addListener(new OrientationListener()
				{
					@Override
					public void onOrientationChanged(int azimuth, float pitch, float roll, int accuracy)
					{
						image.setHeading(azimuth);
						orientationTracker.removeListener(this);
					}
				});

				GPXTrack track = getCurrentTrack();

				// The first image becomes the track image, whether the list was null or empty.
				if (track.getGpxImages() == null)
				{
					track.setGpxImages(new ArrayList<GPXImage>());
					track.setImageid(image.getId());
				}
				else if (track.getGpxImages().size() == 0)
				{
					track.setImageid(image.getId());
				}
				track.getGpxImages().add(image);

				// true: after the refresh the view navigates back.
				refreshTrackViews(true);
			}
		})
				.setCancelListener(new CancelListener()
				{
					@Override
					public void onCancel()
					{
						// delete unused copied image file
						FileNameUtil.getImageFile(image.getId()).delete();
					}
				})
				.setValidator(new TitleInputDialog.Validator()
				{
					@Override
					public boolean validate(String name)
					{
						// A title is rejected if it equals an existing image title or maps to the
						// same file name as one.
						String filename = FileNameUtil.toFileName(name);
						// check for title collision
						ArrayList<GPXImage> images = getCurrentTrack()
								.getGpxImages();
						if (images != null)
						{
							for (GPXImage image : images)
							{
								if (image.getTitle().equals(name)
										|| FileNameUtil.toFileName(image.getTitle())
												.equals(filename))
								{
									return false;
								}
							}
						}
						return true;
					}
				})
				.setTitle(R.string.Bild_Titel)
				.setText(getFormatters().getTimeFormatter().currentDateTime())
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15)
				.show();

	}

	/**
	 * Saves the recorded track in the service, if bound.
	 */
	private synchronized void updateMapTab()
	{
		if (recorderService != null)
		{
			recorderService.saveRecordedTrack();
		}
	}

	/**
	 * Only syncs track statistics; the recorder state is left unchanged.
	 */
	private synchronized void pauseRecorder()
	{
		if (recorderService != null)
		{
			recorderService.syncTrackStats();
		}
	}

	@Override
	public void onClick(View v)
	{
		boolean removeImageFile = false;

		// The view tag holds an item id; the first item with that id is removed from the combined
		// list and from its image or waypoint list.
		if (v.getTag() != null && v.getTag() instanceof String)
		{
			String id = (String) v.getTag();
			GPXTrack track = getCurrentTrack();
			for (int i = 0; i < track.getGpxItems().size(); i++)
			{
				if (track.getGpxItems().get(i).getId().equals(id))
				{
					GPXWaypoint waypoint = track.getGpxItems().remove(i);

					// Removing an image also deletes its file and makes the refresh navigate back.
					if (waypoint instanceof GPXImage)
					{
						// remove file
						removeImageFile = true;
						track.getGpxImages().remove(waypoint);
						FileNameUtil.getImageFile(waypoint.getId()).delete();
					}
					else
					{
						track.getGpxWaypoints().remove(waypoint);
					}
					break;
				}
			}
			refreshTrackViews(removeImageFile);
		}
	}

	@Override
	public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback)
	{
		// Every started action mode gets the edit title and is stored so onTabChanged can finish
		// it.
		actionMode = super.startSupportActionMode(callback);
		if (actionMode != null)
		{
			actionMode.setTitle(R.string.Bearbeiten);
		}
		return actionMode;
	}

	@Override
	public void onTabChanged(String tab)
	{
		// Switching to the statistics tab saves the track first.
		if (tab.equals(TabKind.TRACK_STATISTIC.name()))
		{
			updateMapTab();
		}

		if (actionMode != null)
		{
			actionMode.finish();
		}
	}

	@Override
	public void onLocationUpdate(Vector<Location> unsentLocations, Location firstUnbufferedLocation)
	{
		// Menu and views are refreshed only when a batch holds exactly one location; every batch
		// still goes to the map tab.
		if (unsentLocations.size() == 1)
		{
			supportInvalidateOptionsMenu();
			refreshTrackViews(true);
		}

		TrackingMapFragment mapTab = getMapTab();
		if (mapTab != null)
		{
			mapTab.onLocationUpdate(getCurrentTrack(), unsentLocations, firstUnbufferedLocation);
		}
	}

	@Override
	public void onElapsedSeconds(final int elapsedSeconds)
	{
		// NOP for Fragments
	}

	@Override
	public void onLocationChanged(final Location location)
	{
		// NOP for Fragments
	}

	@Override
	public void onRecorderStatusChanged(RecorderStatus status)
	{
		TrackingMapFragment mapTab = getMapTab();
		if (mapTab != null)
		{
			mapTab.setRecordingState(status);
		}
		// Rebuilds the menu so onPrepareOptionsMenu re-checks the template entry for the new
		// status.
		invalidateOptionsMenu();
	}

	@Override
	public BaseActivity getActivityCallback()
	{
		return this;
	}

	@Override
	public void onNoTrack()
	{
		// Handled like a null track, which shows the import error dialog.
		onTrackReady(null);
	}

	@Override
	public void onTrackReady(GPXTrack track)
	{
		if (track != null)
		{
			// A non-track ooi is handed to DetailsTabActivity and this activity closes.
			if (track.getType() != OoiType.TRACK)
			{
				final Intent intent = new Intent(this, DetailsTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("ooi", track);
				startActivity(intent);
				finish();
			}
			else
			{
				setToolbarTitle(track.getTitle());
				supportInvalidateOptionsMenu();

				updateTrackInfo(track);

				// Set by restartRecording; tracking starts on the new track once, then the flag is
				// cleared.
				if (recordingPending)
				{
					startTracking();
					recordingPending = false;
				}
			}
		}
		else
		{
			showOkDialog(R.string.Fehler_beim_Importieren, R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden);
		}
	}

	@Override
	public void onTracksReady(List<GPXTrack> tracks)
	{
		List<String> titles = new ArrayList<String>();
		for (GPXTrack track : tracks)
		{
			titles.add(track.getTitle());
		}

		showDialogWithCallback(ListDialogBuilder.create().setTitle(R.string.Welchen_Track_moechten_Sie_importieren_)
				.setItems(titles).setSingleChoice(true)
				.setNegativeButton(R.string.Abbrechen).setCancelable(true), DialogFactory.createCallback(new
						ListCallback()
				{
					@Override
					public boolean onResult(int requestCode, ResultType resultType, Intent data)
					{
						if (resultType == ResultType.ITEM_SELECTED)
						{
							int indID = DialogUtils.getSelectedIndex(data);
							// Index 0 shows the merge hint, whose positive button opens index 0 in
							// a new activity. Other indexes open directly, and any non-item result
							// closes.
							if (indID == 0)
							{
								showMergeTracksHint();
							}
							else
							{
								openTrackInNewActivity(indID);
							}
						}
						else
						{
							finish();
						}
						return true;
					}
				}));
	}

	private void openTrackInNewActivity(int indID)
	{
		// Opens another instance of this activity with the same extras plus trackIndex; VIEW data
		// is passed again as a string.
		final Intent intent = new Intent(this, TrackingTabActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra("trackIndex", indID);

		// check if activity was opened from external file intent
		if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")
				&& getIntent().getData() != null)
		{
			intent.putExtra("openedExternal", true);
			intent.putExtra("dataUriString", getIntent().getData().toString());
		}

		startActivity(intent);
	}

	private void showMergeTracksHint()
	{
		showDialogWithListener(
				2,
				ListDialogBuilder.create().setTitle(R.string.Hinweis)
						.setMessage(R.string.Einzelne_Tracks_werden_systemisch_bedingt_per_Luftlinie_miteinander_verbunden_)
						.setPositiveButton(R.string.ok));
	}

	private void refreshTrackViews(boolean removeTabFragment)
	{
		updateTrackInfo(getCurrentTrack());

		if (removeTabFragment)
		{
			DetailNavigator.navigateBack(TrackingTabActivity.this);
		}
	}

	private void updateTrackInfo(GPXTrack track)
	{
		// The selected fragment is cast to PoiSelectionListener, so every tab fragment shown here
		// is expected to implement it.
		PoiSelectionListener fragment = (PoiSelectionListener) getSelectedFragment();
		if (fragment != null)
		{
			fragment.onTrackSelected(track);
		}
	}

	private TrackingMapFragment getMapTab()
	{
		// Looks the map fragment up by its tab tag; null when that tab is not created.
		return (TrackingMapFragment) findFragment(TabKind.MAP.name());
	}
}
