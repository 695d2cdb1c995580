package de.mirorix.saveoffline;

import android.content.Context;
import android.net.Uri;

import de.mirorix.application.ApiConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A media file to download: its address and where it is kept on the device (the media folder
 * of the active storage, named after the address).
 */
public class DownloadItem {
    private final String url;

    public DownloadItem(String url) {
        this.url = url;
    }

    public static DownloadItem[] fromUrls(String[] urls) {
        if (urls == null) {
            return new DownloadItem[0];
        }
        DownloadItem[] items = new DownloadItem[urls.length];
        for (int i = 0; i < urls.length; i++) {
            items[i] = new DownloadItem(urls[i]);
        }
        return items;
    }

    public static DownloadItem[] createItems(String[] urls) {
        return fromUrls(urls);
    }

    /**
     * The address; a relative one (e.g. "audio/x.mp3") lies below the API server's base.
     */
    public URL getUrl() throws MalformedURLException {
        return new URL(new URL(ApiConfig.getServerBase() + "/"), url);
    }

    private String getFileName() {
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "media";
        }
        // the hash keeps files of equally named addresses apart
        return Integer.toHexString(url != null ? url.hashCode() : 0) + "_" + name;
    }

    /**
     * Where the file is kept, whether or not it was downloaded; null without storage.
     */
    public File getFile(Context context) {
        File dir = StorageDirectories.getInstance().getActiveDir();
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
        }
        return dir != null ? new File(new File(dir, "media"), getFileName()) : null;
    }

    /**
     * Like {@link #getFile} but creates the folder, ready for writing.
     */
    public File resolveFile(Context context) {
        File file = getFile(context);
        if (file != null) {
            File parent = file.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                return null;
            }
        }
        return file;
    }
}
