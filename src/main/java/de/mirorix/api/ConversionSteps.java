package de.mirorix.api;

import android.content.Context;

import de.mirorix.actions.DebugLog;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The steps that bring data of an earlier app version into the current form; CompatibilityService
 * runs them once each, in the background.
 */
final class ConversionSteps {

    /**
     * Space the app wants free on the device: 50 MB.
     */
    static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    private ConversionSteps() {
    }

    /**
     * The old memo list ("oids-merkzettel") becomes the memo basket.
     */
    static void convertFavorites(Context context) {
        // The items are added before the old file is deleted. The file is deleted even when the
        // list is empty.
        List<TourOrPoi> watchList = OfflineDataManager.getInstance(context).getWatchList();
        if (!watchList.isEmpty()) {
            BasketHelper.getBasketManager(context).addItems(watchList, BasketType.MEMOS.getId());
        }
        context.deleteFile("oids-merkzettel");
        DebugLog.logDebug(ConversionSteps.class, "converted " + watchList.size() + " favorites");
    }

    /**
     * Stored planned tours that are in no basket yet go to the planned tours basket.
     */
    static void convertPlannedTours(Context context) {
        // Each tour is checked before it is added, so a second run adds nothing new.
        for (TourOrPoi tour : storedOfType(OoiType.PLANNED)) {
            addIfMissing(context, tour, BasketType.MYROUTES);
        }
    }

    /**
     * Stored tracks go to the track basket and to the tour sync.
     *
     * @return whether every track was handed over
     */
    static boolean convertTracks(Context context) {
        boolean allDone = true;
        for (TourOrPoi track : storedOfType(OoiType.TRACK)) {
            addIfMissing(context, track, BasketType.MYTRACKS);
            if (track instanceof GPXTrack) {
                // &= keeps going through every track after a failure; a single failure makes the
                // result false. Tracks that are no GPXTrack only go into the basket.
                allDone &= ApiTrackSync.syncTrack((GPXTrack) track);
            }
        }
        return allDone;
    }

    /**
     * Removes temporary files that an interrupted earlier version left behind.
     */
    static void convertCache(Context context) {
        // Only the top level of the files directory is searched. The result of delete is not
        // checked.
        context.deleteFile("oids-temp");
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Reads and writes every track of the track basket again, so all are stored in the current
     * form, and hands them to the tour sync.
     */
    static void reImportTracks(Context context) {
        Set<String> ids = BasketHelper.getBasketManager(context).getContentIds(BasketType.MYTRACKS.getId());
        for (String id : ids) {
            TourOrPoi track = ApiTrackSync.get(id);
            if (track instanceof GPXTrack) {
                // The result of the sync is not used; ids that are not stored as GPXTrack are
                // skipped.
                ApiTrackSync.syncTrack((GPXTrack) track);
            }
        }
    }

    static long getFreeSpace(Context context) {
        // Usable bytes on the file system that holds the app's files directory.
        return context.getFilesDir().getUsableSpace();
    }

    static boolean hasEnoughSpace(long availableSpace) {
        // 50 * 1024 * 1024 = 52,428,800 bytes; exactly that much counts as enough.
        return availableSpace >= MIN_FREE_SPACE;
    }

    private static List<TourOrPoi> storedOfType(OoiType type) {
        List<TourOrPoi> result = new ArrayList<>();
        for (String id : ApiTrackSync.storedIds()) {
            // Ids with nothing stored under them are skipped.
            TourOrPoi stored = ApiTrackSync.get(id);
            if (stored != null && stored.is(type)) {
                result.add(stored);
            }
        }
        return result;
    }

    private static void addIfMissing(Context context, TourOrPoi tourOrPoi, BasketType type) {
        BasketManager manager = BasketHelper.getBasketManager(context);
        if (!manager.isInBasket(tourOrPoi, type.getId())) {
            manager.add(tourOrPoi, type);
        }
    }
}
