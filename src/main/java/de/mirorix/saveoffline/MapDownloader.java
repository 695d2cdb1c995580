package de.mirorix.saveoffline;

import android.app.Service;
import android.os.StatFs;

import com.google.android.gms.maps.model.CameraPosition;

import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.mapsources.TileSourceBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Saves the tiles of the active layers for an area, zoom 8 to 16, and registers the area as an
 * offline map.
 */
public class MapDownloader {
    // average size of a map tile, used to estimate the download
    private static final long AVERAGE_TILE_BYTES = 15 * 1024;
    private static final int MIN_ZOOM = 8;
    private static final int MAX_ZOOM = 16;
    private static final int THREADS = 4;

    private final Service service;
    private final String mapId;
    private final CameraPosition cameraPosition;
    private final List<MapLayer> layers;
    private final TileSourceBase tileSource;
    private final List<TileJob> jobs = new ArrayList<>();
    private final List<File> written = Collections.synchronizedList(new ArrayList<File>());
    private File storageDir;
    private String target;
    private volatile boolean cancelled;

    private static class TileJob {
        final MapLayerType type;
        final Tile tile;

        TileJob(MapLayerType type, Tile tile) {
            this.type = type;
            this.tile = tile;
        }
    }

    public MapDownloader(Service service, String mapId, CameraPosition cameraPosition, List<MapLayer> layers) {
        this.service = service;
        this.mapId = mapId;
        this.cameraPosition = cameraPosition;
        this.layers = layers;
        this.tileSource = new TileSourceBase(service);
    }

    public String getMapId() {
        return mapId;
    }

    public void prepare() {
        storageDir = StorageDirectories.getInstance().getActiveDir();
    }

    public boolean hasStorage() {
        return storageDir != null && storageDir.canWrite();
    }

    /**
     * The snapshot file of the area.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Lists the tiles of every downloadable layer (with the layers combined into it) that cover
     * the area.
     */
    public void setBounds(List<MapLayer> layers, double minLongitude, double maxLongitude,
                          double minLatitude, double maxLatitude) {
        jobs.clear();
        List<MapLayerType> types = new ArrayList<>();
        for (MapLayer layer : layers) {
            for (MapLayerType type : layer.getCombinedTypes()) {
                if (type.getPrimaryUrl() != null && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        for (MapLayerType type : types) {
            int minZoom = Math.max(MIN_ZOOM, type.getZoomRange().getMinZoom());
            int maxZoom = Math.min(MAX_ZOOM, type.getZoomRange().getMaxZoom());
            for (Tile tile : TileUtils.getTiles(minLongitude, maxLongitude, minLatitude, maxLatitude, minZoom, maxZoom)) {
                jobs.add(new TileJob(type, tile));
            }
        }
    }

    public long getMapSize() {
        return jobs.size() * AVERAGE_TILE_BYTES;
    }

    public boolean hasEnoughSpace() {
        if (storageDir == null) {
            return false;
        }
        StatFs stat = new StatFs(storageDir.getAbsolutePath());
        return stat.getAvailableBytes() > getMapSize();
    }

    /**
     * Downloads the tiles not saved yet; progress and cancelling go through the callback.
     */
    public void startDownload(ParallelLoader.Callback<Void> callback) {
        if (downloadTiles(callback)) {
            register();
        } else {
            cleanup();
        }
    }

    /**
     * True if all work ran (not cancelled).
     */
    boolean downloadTiles(ParallelLoader.Callback<Void> callback) {
        ParallelLoader<TileJob, Boolean> loader = new ParallelLoader<TileJob, Boolean>(THREADS, new LinkedList<>(jobs)) {
            @Override
            protected Boolean load(TileJob job) {
                if (cancelled) {
                    return false;
                }
                File file = TileSourceBase.getOfflineTileFile(job.type, job.tile);
                if (file == null) {
                    return false;
                }
                if (file.isFile()) {
                    return true;
                }
                byte[] data = TileSourceBase.download(tileSource.getTileUrl(job.type, job.tile, false));
                if (data == null) {
                    data = TileSourceBase.download(tileSource.getTileUrl(job.type, job.tile, true));
                }
                if (data != null && TileSourceBase.writeFile(file, data)) {
                    written.add(file);
                    return true;
                }
                return false;
            }
        };
        loader.setCallback(callback);
        loader.execute();
        return !cancelled && !callback.isStopped();
    }

    private void register() {
        OfflineEntryManager manager = new OfflineEntryManager(MyApplication.getAppContext());
        manager.begin();
        manager.addMap(new OfflineEntryManager.OfflineMapEntry(mapId, mapId,
                cameraPosition != null ? cameraPosition.target : null,
                cameraPosition != null ? cameraPosition.zoom : 0f,
                cameraPosition != null ? cameraPosition.bearing : 0f,
                cameraPosition != null ? cameraPosition.tilt : 0f,
                MapLayerType.toNames(layers)));
        manager.commit();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Deletes what this download wrote and its snapshot.
     */
    public void cleanup() {
        synchronized (written) {
            for (File file : written) {
                file.delete();
            }
            written.clear();
        }
        if (target != null) {
            new File(target).delete();
        }
    }
}
