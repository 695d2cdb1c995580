package de.mirorix.image;

import de.mirorix.objects.Ooi;

/**
 * Detail screen whose content can be downloaded for offline use and whose comments' images open
 * in the gallery.
 */
public interface DownloadableProvider extends GalleryHost {
    Ooi[] getOoisToDownload();

    boolean isDownloadEnabled();
}
