/*
 * Saves one object in stages that share cached state: prepare picks the storage directory,
 * getDetails loads the full record that images, media, map bounds and registration all read, and
 * getRelatedObjects adds the related objects for a full save. Images and media go through
 * ParallelLoader, the map through a lazily built MapDownloader, and downloadOoi finally stores the
 * records and registers their ids. Every file written through store is listed in written, so
 * cleanup can delete exactly what this download produced. cancel sets a volatile flag that loader
 * threads read before each download and forwards to the map downloader.
 */
package de.mirorix.saveoffline;

import android.app.Service;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.api.OfflineDataManager;
import de.mirorix.image.ElevationHelper;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.mapsources.TileSourceBase;
import de.mirorix.maps.MapManager;
import de.mirorix.maps.RouteInfo;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.TourOrPoi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Saves one tour or point offline: its details, related objects, images, audio or video and the
 * map around it.
 */
public class OoiDownloader {
    // area around a point without a line, in degrees (about 2 km)
    private static final double POINT_MARGIN = 0.02;
    /**
     * Number of threads that fetch gallery images at once.
     */
    private static final int THREADS = 4;

    private final Service service;
    private final Ooi ooi;
    private final boolean fullSave;
    /**
     * Filled from several loader threads, so every access locks on the list itself.
     */
    private final List<File> written = new ArrayList<>();
    private File storageDir;
    private DetailedTourOrPoi details;
    private Set<DetailedTourOrPoi> related;
    private MapDownloader mapDownloader;
    /**
     * Volatile because cancel writes it from another thread while loader threads read it.
     */
    private volatile boolean cancelled;

    /**
     * @param fullSave also save the related objects and use the user's map layer selection
     */
    public OoiDownloader(Service service, Ooi ooi, boolean fullSave) {
        this.service = service;
        this.ooi = ooi;
        this.fullSave = fullSave;
    }

    public void prepare() {
        // Before prepare, storageDir is null, so hasStorage and hasEnoughSpace return false.
        storageDir = StorageDirectories.getInstance().getActiveDir();
    }

    public boolean hasStorage() {
        return storageDir != null && storageDir.canWrite();
    }

    /**
     * Loads the full details from the web; null if that fails.
     */
    public DetailedTourOrPoi getDetails() {
        // Cached once loaded; a failed load leaves details null, so the next call tries again.
        if (details == null) {
            Set<DetailedTourOrPoi> result = OfflineDataManager.getInstance(service).loadFullTours(ooi.getId());
            if (result != null && !result.isEmpty()) {
                // Only the first object of the returned set is used.
                details = result.iterator().next();
            }
        }
        return details;
    }

    /**
     * Full details of the related objects (only for a full save); null if loading fails.
     */
    public Set<DetailedTourOrPoi> getRelatedObjects() {
        // Needs getDetails first; until then the result is null.
        if (related == null && details != null) {
            List<String> ids = new ArrayList<>();
            if (fullSave && details.getRelatedObjects() != null) {
                for (TourOrPoi object : details.getRelatedObjects()) {
                    ids.add(object.getId());
                }
            }
            // A partial save, or one without related objects, gets an empty set without a web
            // request; otherwise all ids go in one comma-joined request, and a failed load leaves
            // related null for a retry.
            related = ids.isEmpty() ? new HashSet<DetailedTourOrPoi>()
                    : OfflineDataManager.getInstance(service).loadFullTours(TextUtils.join(",", ids));
        }
        return related;
    }

    private List<Images.Image> getImages() {
        return details != null ? details.getGalleryImages() : new ArrayList<Images.Image>();
    }

    public int getImageCount() {
        return getImages().size();
    }

    public void downloadImages(ParallelLoader.Callback<Void> callback) {
        ParallelLoader<Images.Image, Boolean> loader = new ParallelLoader<Images.Image, Boolean>(THREADS, new LinkedList<>(getImages())) {
            @Override
            protected Boolean load(Images.Image image) {
                File file = ElevationHelper.getLocalFile(service, image.getId());
                // A file already present counts as a success without downloading and is not added
                // to written, so cleanup keeps it. After cancel, the result only tells whether the
                // file exists.
                if (cancelled || file == null || file.isFile()) {
                    return file != null && file.isFile();
                }
                String url = new ImageUrlBuilder(ImageUrlBuilder.ImageType.FULLSCREEN, image.getId()).getUrl();
                byte[] data = TileSourceBase.download(url);
                return data != null && store(file, data);
            }
        };
        loader.setCallback(callback);
        loader.execute();
    }

    private String getMediaUrl() {
        if (details == null) {
            return null;
        }
        // Audio wins when both are set, so at most one media file is saved.
        return details.getAudio() != null ? details.getAudio() : details.getVideo();
    }

    public int getMediaCount() {
        return getMediaUrl() != null ? 1 : 0;
    }

    public void downloadMedia(ParallelLoader.Callback<Void> callback) {
        final DownloadItem item = new DownloadItem(getMediaUrl());
        // One thread and a queue of one item; it still gives the same callback progress as the
        // image download.
        ParallelLoader<DownloadItem, Boolean> loader = new ParallelLoader<DownloadItem, Boolean>(1, new LinkedList<>(java.util.Collections.singletonList(item))) {
            @Override
            protected Boolean load(DownloadItem input) {
                File file = input.resolveFile(service);
                if (cancelled || file == null || file.isFile()) {
                    return file != null && file.isFile();
                }
                byte[] data;
                try {
                    data = TileSourceBase.download(input.getUrl().toString());
                } catch (java.net.MalformedURLException e) {
                    return false;
                }
                return data != null && store(file, data);
            }
        };
        loader.setCallback(callback);
        loader.execute();
    }

    private MapDownloader getMapDownloader() {
        if (mapDownloader == null) {
            // Created once with the active map layers; later calls reuse it and its bounds.
            mapDownloader = new MapDownloader(service, ooi.getId(), null, MapManager.getInstance().getActiveLayers());
            mapDownloader.prepare();
            // The box covers every line point and the location, each widened by POINT_MARGIN.
            // Example: one point at 47.50, 11.00 gives latitudes 47.48 to 47.52 and longitudes
            // 10.98 to 11.02.
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            List<LatLng> points = new ArrayList<>();
            if (details != null && details.hasGeometry()) {
                points.addAll(new RouteInfo(null, new de.mirorix.routing.RoutingResult(0, 0, 0, 0, details.getGeometry())).getPoints());
            }
            if (details != null && details.hasGeolocation()) {
                points.add(new LatLng(details.getLatitude(), details.getLongitude()));
            }
            for (LatLng point : points) {
                minLat = Math.min(minLat, point.latitude - POINT_MARGIN);
                maxLat = Math.max(maxLat, point.latitude + POINT_MARGIN);
                minLon = Math.min(minLon, point.longitude - POINT_MARGIN);
                maxLon = Math.max(maxLon, point.longitude + POINT_MARGIN);
            }
            // With neither a line nor a location, setBounds is never called.
            if (!points.isEmpty()) {
                mapDownloader.setBounds(MapManager.getInstance().getActiveLayers(), minLon, maxLon, minLat, maxLat);
            }
        }
        return mapDownloader;
    }

    public long getMapSize() {
        return getMapDownloader().getMapSize();
    }

    public boolean hasEnoughSpace() {
        if (storageDir == null) {
            return false;
        }
        // Free bytes on the storage volume must exceed the map size from the MapDownloader.
        return new StatFs(storageDir.getAbsolutePath()).getAvailableBytes() > getMapSize();
    }

    /**
     * Downloads the map, then stores the details and registers the object as saved offline.
     */
    public void downloadOoi(ParallelLoader.Callback<Void> callback) {
        // Without details, or when the tiles fail, everything written so far is deleted and
        // nothing is registered.
        if (details == null || !getMapDownloader().downloadTiles(callback)) {
            cleanup();
            return;
        }
        OfflineDataManager manager = OfflineDataManager.getInstance(service);
        // The flag is set before saving so the stored record carries it.
        details.setSavedOffline(true);
        manager.saveDetailedTour(details);
        OfflineEntryManager entries = new OfflineEntryManager(service);
        // The main object and all related ids go into one transaction; commit also closes the
        // register.
        entries.begin();
        entries.addOoi(details.getId());
        if (related != null) {
            for (DetailedTourOrPoi object : related) {
                object.setSavedOffline(true);
                manager.saveDetailedTour(object);
                entries.addOoi(object.getId());
            }
        }
        entries.commit();
    }

    private boolean store(File file, byte[] data) {
        // Only files that were written successfully are recorded.
        if (TileSourceBase.writeFile(file, data)) {
            synchronized (written) {
                written.add(file);
            }
            return true;
        }
        return false;
    }

    public void cancel() {
        cancelled = true;
        if (mapDownloader != null) {
            mapDownloader.cancel();
        }
    }

    /**
     * Deletes what this download wrote.
     */
    public void cleanup() {
        // Locked so files added by loader threads are not missed while deleting.
        synchronized (written) {
            for (File file : written) {
                file.delete();
            }
            written.clear();
        }
        if (mapDownloader != null) {
            mapDownloader.cleanup();
        }
    }
}
