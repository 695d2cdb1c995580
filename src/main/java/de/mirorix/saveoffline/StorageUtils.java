package de.mirorix.saveoffline;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage places for offline data: the active app directory and the mounted external volumes.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean hasExternalStorage(Context context) {
        return StorageDirectories.getInstance().hasExternalDirs();
    }

    /**
     * Bytes free on the volume of the path; 0 if it cannot be read.
     */
    public static long getFreeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * The directory offline data goes to: the active app directory, or the app's internal files.
     */
    public static File getStorageDir(Context context) {
        File dir = StorageDirectories.getInstance().getActiveDir();
        // Falls back to internal files when there is no active directory.
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Like {@link #getStorageDir} but null if it cannot be written.
     */
    public static File getWritableDirectory(Context context) {
        File dir = getStorageDir(context);
        return dir != null && dir.canWrite() ? dir : null;
    }

    /**
     * The app directories on all mounted external volumes.
     */
    public static List<String> getStoragePaths(Context context) {
        StorageDirectories directories = StorageDirectories.getInstance();
        // Mounts are rescanned on each call, so a newly mounted volume is listed.
        directories.scanMounts();
        List<String> paths = new ArrayList<>();
        for (String dir : directories.getExternalDirs()) {
            paths.add(directories.buildAppPath(dir));
        }
        return paths;
    }

    /**
     * The name of the volume holding the directory (e.g. "SD card"), or null if unknown.
     */
    public static String getLabel(File dir) {
        // StorageManager.getStorageVolume(File) exists only from API 24 (N).
        if (dir == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        // The application context is used because no context is passed in.
        Context context = de.mirorix.application.MyApplication.getAppContext();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = manager != null ? manager.getStorageVolume(dir) : null;
        return volume != null ? volume.getDescription(context) : null;
    }
}
