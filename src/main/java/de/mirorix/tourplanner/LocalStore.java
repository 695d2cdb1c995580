/*
 * Loads the planner's JSON trees cache-first: load reads a stored answer by key, otherwise fetches
 * it through the web stream and stores it, then parses it with Gson. Keys carry the project
 * language, and the activity id where one is used, so each language keeps its own copy.
 * getActivityTree joins the activity properties with the routing category tree. load(activityId)
 * joins a category found in the routing tree with that activity's difficulty and property trees.
 */
package de.mirorix.tourplanner;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.Property;
import de.mirorix.saveoffline.OfflineStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Activity, qualification and description trees of the tour planner. Each tree is loaded once
 * from the web API and then read from the app's files (the update on a new app version deletes
 * them, see MyApplication). Blocks, so call it off the main thread.
 */
public class LocalStore {
    private final Context context;
    private final OfflineStore store;

    public LocalStore(Context context) {
        // Only the application context is kept, so the store does not hold on to the calling
        // screen.
        this.context = context.getApplicationContext();
        this.store = new OfflineStore(this.context.getFilesDir());
    }

    private String language() {
        return AppConfig2.getProjectInfo().getLanguage2();
    }

    /**
     * The stored answer for the key, fetched from the API action if not stored yet; null if
     * neither works.
     */
    private <T> T load(String key, String action, Class<T> cls) {
        String json = store.read(key);
        if (json == null) {
            // A fetch that fails stores nothing, so the next call tries the web again.
            json = fetch(action);
            if (json != null) {
                store.write(key, json);
            }
        }
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, cls);
        } catch (JsonParseException e) {
            // A stored answer that no longer parses is deleted, so the following call fetches a
            // fresh copy instead of failing on the same file.
            store.removeFiles(new String[]{key});
            return null;
        }
    }

    private String fetch(String action) {
        InputStream in = null;
        try {
            in = OfflineDataManager.getInstance(context).openWebStream(action);
            // A missing stream counts as a failed fetch, and any read error or runtime error also
            // yields null; the stream is closed in every case.
            if (in == null) {
                return null;
            }
            return new String(ReaderUtils.readAll(in), "UTF-8");
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String key() {
        return "?key=" + AppConfig2.getProjectInfo().getApiKey();
    }

    private CatTree getRoutingTree() {
        // Shared by getActivityTree and load(activityId), so both read the same stored routing
        // tree.
        return load("routingtree-" + language(), "/category/tree/routing" + key(), CatTree.class);
    }

    public ActivityTree getActivityTree() {
        Property activities = load("activitiestree-" + language(), "/properties/activities" + key(), Property.class);
        CatTree routingTree = getRoutingTree();
        if (activities == null || routingTree == null) {
            // without the web trees the provider falls back to the configured activities
            activities = new Property("activities", null);
            routingTree = new CatTree();
        }
        return ActivityTreeProvider.getActivityTree(activities, routingTree);
    }

    public Property getQualifications() {
        return load("qualificationstree-" + language(), "/properties/qualifications" + key(), Property.class);
    }

    /**
     * The planner data of one activity.
     */
    public ActivityData load(String activityId) {
        if (activityId == null) {
            return null;
        }
        CatTree routingTree = getRoutingTree();
        // A missing routing tree, or an id it does not contain, leaves the category null; the
        // result is still built, and each of its trees may likewise be null when neither the store
        // nor the web provides it.
        Category category = routingTree != null ? find(routingTree.getCategory(), activityId) : null;
        Property difficulties = load("community-difficulties-" + activityId + "-" + language(),
                "/properties/difficulties/" + activityId + key(), Property.class);
        Property properties = load("community-properties-" + activityId + "-" + language(),
                "/properties/category/" + activityId + key(), Property.class);
        return new ActivityData(activityId, category, difficulties, properties);
    }

    private static Category find(List<Category> categories, String id) {
        if (categories == null) {
            return null;
        }
        for (Category category : categories) {
            // Depth-first: a category is compared before its children, and the first match in list
            // order wins; for example, an id present both in a child of the first entry and in the
            // second entry returns the child.
            if (id.equals(category.getId())) {
                return category;
            }
            Category found = find(category.getCategory(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
