/*
 * Serves the category tree of each tree type from one shared instance, backed by a JSON file in
 * the app's private files named per project language and type. Reading a tree whose file is
 * missing fetches it first through OfflineDataManager. updateTree checks that the download parses
 * as a CategoryItem before it overwrites the file. The same stored JSON is parsed either as a
 * CategoryItem or as a CatTree. Only updateTree is synchronized.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.Gson;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.actions.DebugLog;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The category trees of the tree types. A tree is fetched from "/category/tree/<type>" of the
 * project, stored on the device per language and fetched again after a day.
 */
public class CategoryApi {

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    private static CategoryApi instance;

    private final Context context;

    private CategoryApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context of the first call fixes the instance; the contexts of later calls are ignored.
     */
    public static synchronized CategoryApi getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryApi(context);
        }
        return instance;
    }

    public static CategoryApi forContext(Context context) {
        return getInstance(context);
    }

    private File file(TreeType treeType) {
        // For example, language "de" gives "cattree-de-" plus the type's name in lower case, so a
        // language switch reads a different file.
        return context.getFileStreamPath("cattree-" + AppConfig2.getProjectInfo().getLanguage2() + "-"
                + treeType.name().toLowerCase(Locale.ENGLISH));
    }

    public boolean isUpdateRequired(TreeType treeType) {
        File stored = file(treeType);
        // The age comes from the file's modification time. A file written 25 hours ago is
        // 90,000,000 ms old, which is over the limit, so an update is required.
        return !stored.exists() || System.currentTimeMillis() - stored.lastModified() > MAX_AGE_MILLIS;
    }

    /**
     * Fetches the tree and stores it; a failed fetch keeps the stored tree.
     *
     * @return whether a tree was fetched
     */
    public synchronized boolean updateTree(TreeType treeType) {
        String action = "/category/tree/" + treeType.name().toLowerCase(Locale.ENGLISH) + "?key="
                + AppConfig2.getProjectInfo().getApiKey();
        // A null stream leaves the stored file untouched.
        InputStream in = OfflineDataManager.getInstance(context).openWebStream(action);
        if (in == null) {
            return false;
        }
        try {
            byte[] data = ReaderUtils.readAll(in);
            // Parsed only as a check. Invalid JSON throws a runtime exception, caught below,
            // before the file is opened, so the old tree survives.
            new Gson().fromJson(new String(data, StandardCharsets.UTF_8), CategoryItem.class);
            // The raw downloaded bytes are written, not the parsed object.
            FileOutputStream out = new FileOutputStream(file(treeType));
            out.write(data);
            out.close();
            return true;
        } catch (IOException | RuntimeException e) {
            DebugLog.logError(getClass(), "category tree " + treeType + " not stored: " + e.getMessage());
            return false;
        }
    }

    private String readTree(TreeType treeType) {
        if (!file(treeType).exists()) {
            // Only a missing file triggers a fetch; an out-of-date file is read as it is.
            updateTree(treeType);
        }
        File stored = file(treeType);
        if (!stored.exists()) {
            return null;
        }
        try {
            return new String(ReaderUtils.readAll(new FileInputStream(stored)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The root category of the tree type with all categories below it; null when there is none.
     */
    public CategoryItem getCategory(TreeType treeType) {
        String json = readTree(treeType);
        return json != null ? new Gson().fromJson(json, CategoryItem.class) : null;
    }

    public CategoryItem getRootCategory(TreeType treeType) {
        return getCategory(treeType);
    }

    /**
     * The top categories of the tree type.
     */
    public List<CategoryItem> getCategories(TreeType treeType) {
        List<CategoryItem> categories = new ArrayList<>();
        CategoryItem root = getCategory(treeType);
        if (root != null) {
            // Children that findById cannot resolve are skipped, so the list can be shorter than
            // the id list.
            for (String id : root.getChildrenIds(false)) {
                CategoryItem child = root.findById(id);
                if (child != null) {
                    categories.add(child);
                }
            }
        }
        return categories;
    }

    public CatTree getCategoryTree(TreeType treeType) {
        String json = readTree(treeType);
        return json != null ? new Gson().fromJson(json, CatTree.class) : null;
    }

    /**
     * The ids in a basket.
     */
    public Set<String> getBasketEntryIds(String basketId) {
        return BasketHelper.getBasketManager(context).getContentIds(basketId);
    }
}
