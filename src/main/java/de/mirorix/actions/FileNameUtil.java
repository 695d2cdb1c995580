package de.mirorix.actions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import de.mirorix.application.AppDirectories;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Tells local file names, file URLs and web URLs apart, and turns titles into file names.
 */
public class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * A title as a file name: umlauts spelled out, accents dropped, anything else but letters,
     * digits, "-" and "_" replaced by "_".
     */
    public static String toFileName(String title) {
        if (title == null) {
            return "";
        }
        // Umlauts go first, since the NFD step would split "ä" into "a" and a mark and then drop
        // the mark.
        String name = title.trim()
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
        name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Each run of other characters becomes one "_": "Zugspitze (2962 m)" gives
        // "Zugspitze_2962_m_".
        return name.replaceAll("[^A-Za-z0-9_\\-]+", "_");
    }

    public static boolean isUrl(String value) {
        if (value == null) {
            return false;
        }
        // Only the scheme is compared, case-insensitively. Locale.ENGLISH keeps the lowercasing
        // independent of the device language.
        String lower = value.toLowerCase(Locale.ENGLISH);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for anything with a scheme that an image loader can open: web, file, content, assets.
     */
    public static boolean isUri(String value) {
        return value != null && (isUrl(value) || isFileUrl(value)
                || value.startsWith("content://") || value.startsWith("assets://") || value.startsWith("drawable://"));
    }

    public static boolean isFileUrl(String value) {
        return value != null && value.startsWith("file://");
    }

    public static boolean isFilePath(String value) {
        return value != null && (value.startsWith("/") || isFileUrl(value));
    }

    public static boolean isLocalFileName(String value) {
        return isFilePath(value) || (value != null && value.startsWith("content://"));
    }

    /**
     * The path part of a URL, e.g. "/android_asset/x.pdf" for "file:///android_asset/x.pdf".
     */
    public static String fileName(String url) {
        String path = Uri.parse(url).getPath();
        // getPath gives null for URIs without a path part, e.g. "mailto:x", and the input is then
        // returned unchanged.
        return path != null ? path : url;
    }

    /**
     * The file of an app image: the id itself when it is a path, else a file of that name in the
     * app's image directory.
     */
    public static File getImageFile(String id) {
        if (isFileUrl(id)) {
            return new File(id.substring("file://".length()));
        }
        if (id != null && id.startsWith("/")) {
            return new File(id);
        }
        // A null id reaches this line, where the File constructor throws NullPointerException.
        return new File(AppDirectories.InternalStorage.getAppImagesDirectory(), id);
    }

    /**
     * The display name of a content or file URI, or null when it cannot be found.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // The cursor is closed even when the name is returned.
                    cursor.close();
                }
            }
        }
        // Used for file URIs and when the provider has no row.
        return uri.getLastPathSegment();
    }
}
