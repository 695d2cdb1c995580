package de.mirorix.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mirorix.actions.DebugLog;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.sync.TourSyncHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The device's store of detailed objects (tours, POIs, planned tours and recorded tracks), one
 * file per object and language ("ooi-<language>-<id>"), and the hand-over of the user's own
 * tracks to the tour sync. A file keeps the object's class, so a track is read back as a track.
 */
public final class ApiTrackSync {

    private static final Gson GSON = new Gson();

    private ApiTrackSync() {
    }

    private static Context context() {
        return MyApplication.getAppContext();
    }

    private static String language() {
        return AppConfig2.getProjectInfo().getLanguage2();
    }

    private static File file(String id, String language) {
        // E.g. id 123 in language de is stored as the file "ooi-de-123" in the app's files
        // directory.
        return context().getFileStreamPath("ooi-" + language + "-" + id);
    }

    public static void save(DetailedTourOrPoi tour) {
        saveFor(tour, language());
    }

    /**
     * Synchronized on the class, so saves, reads, deletes and listings of the store run one at a
     * time.
     */
    public static synchronized void saveFor(DetailedTourOrPoi tour, String language) {
        if (tour == null || tour.getId() == null) {
            return;
        }
        // The class name is stored next to the data so getFor can rebuild the same subclass.
        // Renaming or moving a class makes its stored files unreadable.
        JsonObject stored = new JsonObject();
        stored.addProperty("class", tour.getClass().getName());
        stored.add("data", GSON.toJsonTree(tour));
        File target = file(tour.getId(), language);
        // The data is written to a temporary file first and then renamed, so a reader never sees a
        // half-written file. On failure the earlier file stays as it was.
        File temp = new File(target.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(stored, writer);
        } catch (IOException e) {
            DebugLog.logError(ApiTrackSync.class, "could not store " + tour.getId() + ": " + e.getMessage());
            temp.delete();
            return;
        }
        if (!temp.renameTo(target)) {
            temp.delete();
        }
    }

    /**
     * Removes the object with this id in every language.
     */
    public static synchronized void delete(String id) {
        // Pattern.quote takes the id literally. The language part must contain no hyphen, and the
        // full match leaves ".tmp" files alone.
        Pattern name = Pattern.compile("ooi-[^-]+-" + Pattern.quote(id));
        File[] files = context().getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (name.matcher(f.getName()).matches()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Ids of all objects stored in the current language.
     */
    public static synchronized List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        String prefix = "ooi-" + language() + "-";
        String[] names = context().fileList();
        if (names != null) {
            for (String name : names) {
                // Temporary files of an unfinished save are skipped.
                if (name.startsWith(prefix) && !name.endsWith(".tmp")) {
                    ids.add(name.substring(prefix.length()));
                }
            }
        }
        return ids;
    }

    public static boolean contains(String id) {
        return file(id, language()).exists();
    }

    /**
     * The stored object in the current language, or null.
     */
    public static TourOrPoi get(String id) {
        return getFor(id, language());
    }

    public static synchronized TourOrPoi getFor(String id, String language) {
        File source = file(id, language);
        if (!source.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
            JsonObject stored = new JsonParser().parse(reader).getAsJsonObject();
            // A read error, a missing "class" entry or a class that no longer exists all end in
            // null and a log entry.
            Class<?> type = Class.forName(stored.get("class").getAsString());
            return (TourOrPoi) GSON.fromJson(stored.get("data"), type);
        } catch (IOException | RuntimeException | ClassNotFoundException e) {
            DebugLog.logError(ApiTrackSync.class, "could not read " + id + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The user's own planned tour or track, from the store.
     */
    public static TourOrPoi fetch(Ooi ooi) {
        return get(ooi.getId());
    }

    public static TourOrPoi loadOoi(Ooi ooi) {
        return fetch(ooi);
    }

    /**
     * A new track that follows the object: a copy of its details with a new local id, typed
     * TRACK. The object comes from the store or else from the web; null when there is none.
     */
    public static TourOrPoi createTrack(Ooi ooi) {
        TourOrPoi source = get(ooi.getId());
        if (source == null) {
            Set<DetailedTourOrPoi> loaded = OfflineDataManager.getInstance(context())
                    .loadAdditionalObjects2(Collections.singleton(ooi.getId()), false);
            source = loaded != null && !loaded.isEmpty() ? loaded.iterator().next() : null;
        }
        if (source == null) {
            return null;
        }
        // The details are copied through JSON into a GPXTrack, so only fields that GPXTrack also
        // has carry over, and the source object is left unchanged.
        JsonElement data = GSON.toJsonTree(source);
        GPXTrack track = GSON.fromJson(data, GPXTrack.class);
        // The new id keeps the copy from overwriting the source in the store.
        track.setId(Ooi.createNewId());
        track.setType(OoiType.TRACK);
        if (source instanceof DetailedTourOrPoi && ((DetailedTourOrPoi) source).hasGeometry()) {
            track.setGeometryTemplate(((DetailedTourOrPoi) source).getGeometry());
        }
        return track;
    }

    /**
     * Stores the track and, when the user syncs with the community, marks it for upload.
     *
     * @return whether the track was stored
     */
    public static boolean syncTrack(GPXTrack track) {
        if (track == null || track.getId() == null) {
            return false;
        }
        save(track);
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isSyncEnabled()) {
            new TourSyncHelper(context()).addOrUpdateTour(track.getId());
        }
        // save reports no failure, so whether the file exists afterwards is the result.
        return contains(track.getId());
    }
}
