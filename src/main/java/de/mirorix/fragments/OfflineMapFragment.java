/*
 * Hosts a base map child fragment and lets the user mark an area of it to save for offline use.
 * The download menu item calls requestSaveOffline, which may first run the external-storage
 * permission flow and then sets the enableActionMode flag. enableActionModeIfReady acts on that
 * flag only while the fragment is resumed. A request that arrives while paused is therefore
 * carried into onResume, and it survives recreation through the saved bundle. The action mode
 * shows MapSavingView over the map, and its save item passes the marked bounds through
 * startSaveArea to downloadMap. downloadMap launches SaveOfflineActivity and writes a PNG snapshot
 * of the map to the file it announced.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester;
import de.mirorix.framework.Connectivity;
import de.mirorix.maps.MapController;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapManager;
import de.mirorix.saveoffline.MapSavingView;
import de.mirorix.saveoffline.OfflineEntryManager;
import de.mirorix.saveoffline.SaveOfflineActivity;
import de.mirorix.saveoffline.SaveOfflineService;
import de.mirorix.saveoffline.StorageDirectories;

import com.outdooractive.concurrent.tasks.Toaster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public class OfflineMapFragment extends BaseFragment implements ActionMode.Callback {

    /**
     * Overlay on which the area to save is marked. It is shown by enableActionModeIfReady and
     * hidden again in onDestroyActionMode.
     */
    private MapSavingView mapSavingView;
    /**
     * Pending request to start the action mode. requestSaveOffline sets it,
     * enableActionModeIfReady clears it, and it is stored in the instance state so a request made
     * before recreation is still served.
     */
    private boolean enableActionMode;
    /**
     * Read once in onCreate; when false the download item is removed right after inflation.
     */
    private boolean downloadEnabled;

    public OfflineMapFragment() {}

    public static OfflineMapFragment newInstance(Bundle args) {
        OfflineMapFragment fragment = new OfflineMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadEnabled = AppConfig2.getDefaultPrefs().isDownloadMenuEnabled();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.standard_map_fragment, container, false);
        mapSavingView = (MapSavingView) rootView.findViewById(R.id.mapSavingView);
        // The child map is added only on first creation; after recreation the fragment manager
        // restores it under the same "basemap" tag, so adding it again would create a second map.
        if (savedInstanceState == null) {
            BaseMapFragment baseMapFragment = new BaseMapFragment();
            // The fragment's own arguments are handed to the base map unchanged.
            if (getArguments() != null) baseMapFragment.setArguments(getArguments());
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, baseMapFragment, "basemap").commit();
        } else {
            // Restores a pending request so that onResume can start the action mode.
            enableActionMode = savedInstanceState.getBoolean("enableActionMode", false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Serves a request that was set while the fragment was not resumed, for example when the
        // permission flow completed while paused.
        enableActionModeIfReady();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("enableActionMode", enableActionMode);
        super.onSaveInstanceState(outState);
    }

//--------------------------------------------------------------------------------------------------
// OPTIONSMENU

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is inflated only if the menu does not hold it yet, so the same menu never gets
        // it twice.
        if (menu.findItem(R.id.download_menu_item) == null) {
            inflater.inflate(R.menu.download_menu, menu);
            // Removed right after inflation, so onPrepareOptionsMenu then finds null and leaves
            // the menu alone.
            if (!downloadEnabled) menu.removeItem(R.id.download_menu_item);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.download_menu_item);
        // Re-evaluated each time the menu is prepared, so the item is visible only while
        // MapManager reports a network.
        if (item != null) item.setVisible(MapManager.getInstance().isNetworkAvailable());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.download_menu_item) {
            requestSaveOffline();
            consumed = true;
        }
        // Returning false for other items lets them be handled elsewhere.
        return consumed;
    }

//--------------------------------------------------------------------------------------------------
// ACTIONMODE

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.save_menu, menu);
        MenuItem item = menu.findItem(R.id.save_menu_item);
        if (item != null) item.setTitle(R.string.Offline_speichern);
        return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode the menu was not changed.
        return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.save_menu_item) {
            // The bounds are read from the overlay at the moment of the click. Every item click,
            // save or not, then finishes the mode.
            startSaveArea(mapSavingView.getSavingArea());
        }
        // Finishing the mode leads to onDestroyActionMode, which hides the overlay and brings the
        // map controls back.
        mode.finish();
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        mapSavingView.setVisibility(View.GONE);
        getBaseMapFragment().showControls();
    }

//--------------------------------------------------------------------------------------------------
// OFFLINE

    private void requestSaveOffline() {
        // The storage permission is considered only when external storage is enabled; otherwise
        // the action mode is requested directly.
        if (AppSettings.getInstance().isExternalStorageEnabled()) {
            // Without a needed permission the action mode starts at once.
            if (!needsPermission()) {
                enableActionMode = true;
                enableActionModeIfReady();
            } else
            getBaseActivity().requestPermissions(PermissionRequester.PermissionGroup.EXTERNAL_STORAGE, new PermissionRequester.OnPermissionsComplete() {
                @Override
                public void onPermissionsComplete() {
                    enableActionMode = true;
                    enableActionModeIfReady();
                }
            });
        } else {
            enableActionMode = true;
            enableActionModeIfReady();
        }
    }

    private void enableActionModeIfReady() {
        // The flag is consumed only while resumed; otherwise it stays set for the next onResume.
        if (enableActionMode && isResumed()) {
            // Cleared before the checks below, so a request that fails one of them is dropped
            // rather than retried on every resume.
            enableActionMode = false;
            // With external storage enabled and no connection the request ends here without any
            // message.
            if (AppSettings.getInstance().isExternalStorageEnabled() && !Connectivity.isConnected(getContext())) return;
            BaseMapFragment baseMapFragment = getBaseMapFragment();
            MapController map = (baseMapFragment != null) ? baseMapFragment.getMapHolder() : null;
            if (map == null || !map.isReady()) return;
            // Zoom is raised to at least 11: a map at 8 jumps to 11, a map at 14 stays at 14.
            map.setZoom(Math.max(map.getZoom(), 11.0F));
            ActionMode actionMode = startActionMode(this, R.string.Offline_speichern);
            mapSavingView.setActionMode(actionMode);
            mapSavingView.setMap(map);
            // The value is both given to the overlay and used as its bottom margin in pixels, so
            // the overlay ends that far above the container's bottom.
            int heightPadding = baseMapFragment.getLocationDegreesHeight();
            mapSavingView.setHeightPadding(heightPadding);
            // The cast requires the overlay to sit directly in a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mapSavingView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, heightPadding);
            mapSavingView.setLayoutParams(layoutParams);
            // Reset before it is shown so a previous marking does not carry over; the map controls
            // stay hidden until the mode ends.
            mapSavingView.reset();
            mapSavingView.setVisibility(View.VISIBLE);
            baseMapFragment.hideControls();
        }
    }

    private void startSaveArea(LatLngBounds area) {
        // When saving is not allowed, the user gets the storage migration prompt instead of a
        // download.
        if (!AppSettings.getInstance().isSaveAllowed()) {
            StorageDirectories.promptMigration(getBaseActivity());
        } else {
            // Same storage and connection check as in enableActionModeIfReady, but here the user
            // is told through an info dialog.
            if (AppSettings.getInstance().isExternalStorageEnabled() && !Connectivity.isConnected(getContext())) {
                showInfoDialog(R.string.Berechtigung_erforderlich, R.string.Zugriff_auf_externen_Speicher_nicht_moeglich);
            } else {
                downloadMap(area);
            }
        }
    }

    private void downloadMap(LatLngBounds area) {
        BaseMapFragment mapFragment = getBaseMapFragment();
        // Requires a network, a found base map and a ready map; if any is missing nothing happens
        // and no message is shown.
        if (MapManager.getInstance().isNetworkAvailable() && mapFragment != null && mapFragment.getMapHolder().isReady()) {
            final List<MapLayer> activeLayers;
            // The id is "m" followed by the current milliseconds, so a clock value of 12345 gives
            // "m12345". The same id goes to createSnapshotFile and into the intent.
            final String id = "m".concat(Long.toString(System.currentTimeMillis()));
            final File snapshotFile = OfflineEntryManager.createSnapshotFile(getActivity(), id);
            // Without a snapshot file the user gets a toast, no activity is started and the method
            // returns.
            if (snapshotFile != null) {
                CameraPosition cameraPosition = mapFragment.getMapHolder().getCameraPosition();
                Intent downloadIntent = new Intent(getActivity(), SaveOfflineActivity.class);
                downloadIntent.putExtra("download_mode", SaveOfflineService.DownloadMode.DOWNLOAD_MAP);
                downloadIntent.putExtra("id", id);
                downloadIntent.putExtra("map_camera_position", cameraPosition);
                downloadIntent.putExtra("snapshot", snapshotFile.getAbsolutePath());
                // The bounds travel as four doubles: north and south are the latitudes of the
                // corners, east and west their longitudes.
                downloadIntent.putExtra("north", area.northeast.latitude);
                downloadIntent.putExtra("west",  area.southwest.longitude);
                downloadIntent.putExtra("east",  area.northeast.longitude);
                downloadIntent.putExtra("south", area.southwest.latitude);
                startActivity(downloadIntent);
                // Map interaction stays off until the snapshot callback turns it back on.
                mapFragment.getMapHolder().setInteractionEnabled(false);
            } else {
                Toast.makeText(getActivity(), R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_, Toast.LENGTH_LONG).show();
                return;
            }
            // The layers are captured here so that the snapshot callback can restore them.
            activeLayers = MapManager.getInstance().getActiveLayers();
            if (MapManager.containsType(activeLayers, MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER)) {
                Toast.makeText(getActivity(), R.string.Hinweis__Die_aktuelle_Lawinenlage_steht_offline_nicht_zur_Verfuegung, Toast.LENGTH_LONG).show();
            }
            // The offline store is flushed before the snapshot is requested.
            mapFragment.getOfflineStore().flush();
            mapFragment.getMapHolder().takeSnapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(final Bitmap snapshot) {
                    // Runs when the snapshot is ready: layers and interaction are restored first,
                    // then the PNG writing is handed to Toaster.post.
                    MapManager.getInstance().restoreLayers(activeLayers);
                    mapFragment.getMapHolder().setInteractionEnabled(true);
                    Toaster.post(new Runnable() {
                        @Override
                        public void run() {
                            FileOutputStream out;
                            try {
                                out = new FileOutputStream(snapshotFile);
                                // Quality 100 is passed, which PNG ignores since it is lossless.
                                // The bitmap is recycled only after the file was written and
                                // closed.
                                snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                snapshot.recycle();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    private BaseMapFragment getBaseMapFragment() {
        // Returns null when no fragment carries the tag; enableActionModeIfReady and downloadMap
        // check for that.
        return (BaseMapFragment)getActivity().getSupportFragmentManager().findFragmentByTag("basemap");
    }

}
