package de.mirorix.sync;

/**
 * The same sync adapter for the my-tours provider: Android reads one sync adapter description per
 * service, so this second service carries res/xml/syncadapter_tours.
 */
public class TourSyncService extends SyncService {
}
