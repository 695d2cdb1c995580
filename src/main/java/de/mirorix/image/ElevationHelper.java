package de.mirorix.image;

import android.content.Context;
import android.graphics.Bitmap;

import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ElevationProfileFragment;
import de.mirorix.objects.GPXTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept on the device under an identifier, such as elevation profiles drawn for recorded
 * tracks and images saved offline; the image url builder uses such a file instead of the server.
 */
public final class ElevationHelper {
    private static final String PROFILE_PREFIX = "elevation_";

    private ElevationHelper() {
    }

    /**
     * The file of the image with the identifier (which need not exist).
     */
    public static File getLocalFile(Context context, String identifier) {
        // Characters other than letters, digits, "_", "." and "-" become "_". So "a/b" and "a:b"
        // share the file "a_b.png".
        String name = identifier.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(new File(context.getFilesDir(), "images"), name + ".png");
    }

    public static boolean hasLocalFile(String identifier) {
        Context context = MyApplication.getAppContext();
        // A null identifier, or no application context, gives false.
        return identifier != null && context != null && getLocalFile(context, identifier).isFile();
    }

    private static String getProfileId(GPXTrack track) {
        return PROFILE_PREFIX + track.getId();
    }

    /**
     * True if the track has a line with altitudes but no drawn elevation profile yet.
     */
    public static boolean needsElevation(Context context, GPXTrack track) {
        String geometry = track.getGeometry();
        if (geometry == null || track.getId() == null) {
            return false;
        }
        // Points are separated by whitespace and their values by commas. The first point must
        // carry at least three values, and the line at least two points.
        String[] points = geometry.trim().split("\\s+");
        if (points.length < 2 || points[0].split(",").length < 3) {
            return false;
        }
        // A profile that was already drawn is not drawn again.
        return !getLocalFile(context, getProfileId(track)).isFile();
    }

    /**
     * Draws the track's elevation profile and keeps it as an image; returns its identifier, or
     * null if it could not be drawn.
     */
    public static String calculate(GPXTrack track) {
        Context context = MyApplication.getAppContext();
        Bitmap bitmap = ElevationProfileFragment.renderToBitmap(context, track.getGeometry(), track.getLength(), null);
        if (bitmap == null) {
            return null;
        }
        String id = getProfileId(track);
        File file = getLocalFile(context, id);
        // The images folder is created on the first save.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return id;
        } catch (IOException e) {
            // A partly written file is removed, so hasLocalFile does not report it.
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
