package de.mirorix.cache;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The copies of web API answers that ship with the app in the assets folder "apicache", so the
 * app has data before its first download. Icons lie in "apicache/icons". A missing copy throws
 * an IOException like a missing file.
 */
public class ApiCache {

    public static final String DIRECTORY = "apicache";

    private ApiCache() {
    }

    public static InputStream open(Context context, String fileName) throws IOException {
        // Asset paths always use "/".
        return context.getAssets().open(DIRECTORY + "/" + fileName);
    }

    public static InputStream openCachedStream(Context context, String fileName) throws IOException {
        // Reads only the shipped assets.
        return open(context, fileName);
    }

    public static InputStream openIconStream(Context context, String iconName) throws IOException {
        // The ".png" ending is added here, so callers pass the bare icon name.
        return context.getAssets().open(DIRECTORY + "/icons/" + iconName + ".png");
    }
}
