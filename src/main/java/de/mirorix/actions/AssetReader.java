package de.mirorix.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import template.engine.html.HtmlTemplate;

/**
 * Finds and reads files bundled in the app's assets. A name is looked up first in the folder of
 * the device language ("de/name"), then at the top level; a missing asset gives null.
 */
public class AssetReader {

    /**
     * The prefix a web view uses for files in the app's assets.
     */
    private static final String ASSET_URL = "file:///android_asset/";

    private AssetReader() {
    }

    /**
     * The asset path of the name, or null when no such asset exists.
     */
    public static String findAsset(Context context, String name) {
        // The language code alone, e.g. "de", so "de/help.html" is tried before "help.html".
        String localized = Locale.getDefault().getLanguage() + "/" + name;
        if (exists(context, localized)) {
            return localized;
        }
        return exists(context, name) ? name : null;
    }

    public static String findAssetPath(Context context, String name) {
        return findAsset(context, name);
    }

    /**
     * An image asset as a URI for the image loader ("assets://path"), or null.
     */
    public static String findImageAsset(Context context, String name) {
        String path = findAsset(context, name);
        return path != null ? "assets://" + path : null;
    }

    /**
     * The text of the asset, or null when it is missing or cannot be read.
     */
    public static String readAsset(Context context, String name) {
        String path = findAsset(context, name);
        if (path == null) {
            return null;
        }
        try {
            return readStream(context.getAssets().open(path));
        } catch (IOException e) {
            DebugLog.logError(AssetReader.class, "cannot read asset " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static HtmlTemplate readTemplate(Context context, String name) {
        String source = readAsset(context, name);
        return source != null ? new HtmlTemplate(source) : null;
    }

    public static Drawable loadDrawable(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return Drawable.createFromStream(in, path);
        } catch (IOException e) {
            DebugLog.logError(AssetReader.class, "cannot load asset image " + path + ": " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The URL a web view loads for an HTML file: the bundled asset (localized when present), else
     * a downloaded copy in the app's files, else the asset URL as given.
     */
    public static String findHtmlUrl(Context context, String dir, String fileName) {
        // A null or empty dir means the file sits at the top level.
        String relative = (dir == null || dir.length() == 0) ? fileName : dir + "/" + fileName;
        String asset = findAsset(context, relative);
        if (asset != null) {
            return ASSET_URL + asset;
        }
        // A downloaded copy is used only when no bundled asset exists, so the bundled one always
        // wins.
        File file = new File(context.getFilesDir(), relative);
        if (file.exists()) {
            return "file://" + file.getAbsolutePath();
        }
        // Never null: with neither file present the asset URL is returned anyway.
        return ASSET_URL + relative;
    }

    /**
     * The text of an HTML file found as findHtmlUrl finds it, or null when there is none.
     */
    public static String readHtml(Context context, String dir, String fileName) {
        String url = findHtmlUrl(context, dir, fileName);
        try {
            // The fallback URL names no existing asset, so opening it throws and null is returned.
            if (url.startsWith(ASSET_URL)) {
                return readStream(context.getAssets().open(url.substring(ASSET_URL.length())));
            }
            return readStream(new java.io.FileInputStream(url.substring("file://".length())));
        } catch (IOException e) {
            DebugLog.logError(AssetReader.class, "cannot read page " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Tested by opening the asset; any IOException counts as missing, and the stream is closed at
     * once.
     */
    private static boolean exists(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    static String readStream(InputStream in) throws IOException {
        // Assets and downloaded pages are always decoded as UTF-8.
        return new String(ReaderUtils.readAll(in), "UTF-8");
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }
}
