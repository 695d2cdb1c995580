package de.mirorix.application;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.community.CommunityPreferences;
import de.mirorix.objects.TreeType;

import java.util.concurrent.TimeUnit;

/**
 * Shared parts of the app that are created once with the application context.
 */
public class AppComponents {

    private static CommunityPreferences communityPreferences;
    private static CategoryUpdates categoryUpdates;

    private AppComponents() {
    }

    private static Context context() {
        return MyApplication.getAppContext();
    }

    public static synchronized CommunityPreferences getCommunityPreferences() {
        // Created lazily on first use. The class lock keeps this to one instance per process.
        if (communityPreferences == null) {
            communityPreferences = new CommunityPreferences(context());
        }
        return communityPreferences;
    }

    public static synchronized CategoryUpdates getCategoryUpdates() {
        if (categoryUpdates == null) {
            categoryUpdates = new CategoryUpdates(context());
        }
        return categoryUpdates;
    }

    /**
     * Remembers when the full object list of a category was last compared with the server, so the
     * comparison, which also finds deleted objects, runs at most once a day per category.
     */
    public static class CategoryUpdates {

        private static final long INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

        private final SharedPreferences prefs;

        CategoryUpdates(Context context) {
            prefs = context.getSharedPreferences("category_updates", Context.MODE_PRIVATE);
        }

        private static String key(String categoryId, TreeType treeType) {
            // A null tree type gives the key ".<categoryId>", e.g. ".42", which is separate from
            // the keys of each type.
            return (treeType != null ? treeType.name() : "") + "." + categoryId;
        }

        public boolean shouldUpdateCategory(String categoryId, TreeType treeType) {
            long last = prefs.getLong(key(categoryId, treeType), 0L);
            long now = System.currentTimeMillis();
            // A category never marked reads 0 and is due. now < last means the clock went back;
            // the check then runs instead of waiting for the clock to pass the stored time.
            return now - last >= INTERVAL_MILLIS || now < last;
        }

        public void markCategoryUpdated(String categoryId, TreeType treeType) {
            prefs.edit().putLong(key(categoryId, treeType), System.currentTimeMillis()).apply();
        }
    }
}
