/*
 * Loads PNG tiles for a layer type from three places in order: the offline directory on the
 * storage that StorageDirectories reports as active, the app's cache directory, and then the
 * type's primary and secondary URL templates. A downloaded tile is written into the cache so the
 * next load finds it there. Both local locations use the same tiles/TYPE/z/x/y.png layout. The
 * offline directory is static state shared by all instances; it is remembered for
 * STORAGE_LOOKUP_MS and can be cleared with onStorageChanged.
 */
package de.mirorix.mapsources;

import android.content.Context;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.maps.MapLayerType;
import de.mirorix.saveoffline.StorageDirectories;
import de.mirorix.saveoffline.Tile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the tiles of a layer type: saved offline first, then the tile cache, then the tile server
 * named by the type's URLs.
 */
public class TileSourceBase {
    /**
     * This is the number of servers the template's first format argument chooses from.
     */
    private static final int SERVER_COUNT = 4;
    // the storage directory is looked up again after this time (looking it up rescans the mounts)
    private static final long STORAGE_LOOKUP_MS = 60000;
    /**
     * Both statics are only touched inside the static synchronized methods, so they share the
     * class lock.
     */
    private static File storageDir;
    private static long storageLookedUp;
    private final Context context;

    public TileSourceBase(Context context) {
        this.context = context;
    }

    /**
     * When this is false, loadTile skips the cache entirely, both for reading and for writing.
     * That includes a null context, which getCacheFile could not use.
     */
    public boolean isCacheEnabled() {
        return context != null && context.getCacheDir() != null;
    }

    public String getTileUrl(MapLayerType type, Tile tile, boolean secondary) {
        String template = secondary ? type.getSecondaryUrl() : type.getPrimaryUrl();
        if (template == null) {
            return null;
        }
        // servers are numbered from 1; neighbouring tiles go to different servers
        int server = (tile.x + tile.y) % SERVER_COUNT + 1;
        // Arguments go to the template in the order server, zoom, x, y. Example: x=5, y=6 gives
        // (11 % 4) + 1 = 4.
        return String.format(java.util.Locale.US, template, server, tile.z, tile.x, tile.y);
    }

    /**
     * Where an offline map keeps this tile, or null without storage.
     */
    public static File getOfflineTileFile(MapLayerType type, Tile tile) {
        // While no active storage directory is known, no offline file exists for any tile.
        File dir = getStorageDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, "tiles/" + type.name() + "/" + tile.z + "/" + tile.x + "/" + tile.y + ".png");
    }

    private static synchronized File getStorageDir() {
        long now = System.currentTimeMillis();
        // A remembered null is looked up again on every call, not only after the interval, because
        // the null check comes first.
        if (storageDir == null || now - storageLookedUp > STORAGE_LOOKUP_MS) {
            storageDir = StorageDirectories.getInstance().getActiveDir();
            storageLookedUp = now;
        }
        return storageDir;
    }

    /**
     * Called after another offline storage was chosen: the next tile lookup finds the directory
     * anew instead of using the remembered one.
     */
    public static synchronized void onStorageChanged() {
        // Null makes the next getStorageDir look up again regardless of storageLookedUp.
        storageDir = null;
    }

    public boolean hasOfflineTile(MapLayerType type, Tile tile) {
        File file = getOfflineTileFile(type, tile);
        return file != null && file.isFile();
    }

    private File getCacheFile(MapLayerType type, Tile tile) {
        return new File(context.getCacheDir(), "tiles/" + type.name() + "/" + tile.z + "/" + tile.x + "/" + tile.y + ".png");
    }

    /**
     * PNG data of the tile, or null if it is neither stored nor downloadable.
     */
    public byte[] loadTile(MapLayerType type, Tile tile) {
        File offline = getOfflineTileFile(type, tile);
        if (offline != null && offline.isFile()) {
            return readFileBytes(offline);
        }
        // When the cache is disabled, cached stays null, which also keeps a downloaded tile from
        // being written below.
        File cached = isCacheEnabled() ? getCacheFile(type, tile) : null;
        if (cached != null && cached.isFile()) {
            return readFileBytes(cached);
        }
        // The secondary URL is tried only when the primary yields nothing: a missing template, a
        // non-200 status or an I/O error.
        byte[] data = download(getTileUrl(type, tile, false));
        if (data == null) {
            data = download(getTileUrl(type, tile, true));
        }
        // The result of writeFile is ignored; a failed write only means the tile is downloaded
        // again next time.
        if (data != null && cached != null) {
            writeFile(cached, data);
        }
        return data;
    }

    public OfflineCoverage getOfflineCoverage(MapLayerType type) {
        return new OfflineCoverage(this, type);
    }

    /**
     * Returns null for a null URL, any status other than 200, a timeout (10 s to connect, 15 s to
     * read) or any other IOException. The finally block disconnects on every path.
     */
    public static byte[] download(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ReaderUtils.readAll(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public static byte[] readFileBytes(File file) {
        try {
            return ReaderUtils.readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(File file, byte[] data) {
        File parent = file.getParentFile();
        // Creates missing parent directories first; if that fails, nothing is written and false is
        // returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and on failure once the stream is open; an error while closing is
            // dropped and does not change the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
