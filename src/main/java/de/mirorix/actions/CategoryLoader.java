/*
 * Runs once as an AsyncTask. loadCategories starts it, and doInBackground checks each id against
 * the root category of every TreeType from CategoryApi. Each hit reaches the listener on the UI
 * thread through onProgressUpdate, and the full array arrives through onPostExecute.
 */
package de.mirorix.actions;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import de.mirorix.api.CategoryApi;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up categories by id in the category trees of all tree types, off the UI thread. Each
 * category found is reported at once with its tree type, and all of them at the end; ids found
 * in no tree are left out.
 */
public class CategoryLoader extends AsyncTask<String, Pair<TreeType, CategoryItem>, CategoryItem[]> {

    public interface Listener {
        void onCategoryLoaded(TreeType treeType, CategoryItem category);

        void onCategoriesLoaded(CategoryItem[] categories);
    }

    private final Context context;
    private final Listener listener;

    public CategoryLoader(Context context, Listener listener) {
        // Keeps the application context instead of the one passed in, so the running task holds no
        // reference to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void loadCategories(String[] categoryIds) {
        // A null array becomes an empty one, so onCategoriesLoaded is still called, with an empty
        // array. An AsyncTask can be executed only once, so each loader serves a single call.
        execute(categoryIds != null ? categoryIds : new String[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected CategoryItem[] doInBackground(String... categoryIds) {
        List<CategoryItem> found = new ArrayList<>();
        CategoryApi api = CategoryApi.getInstance(context);
        for (String categoryId : categoryIds) {
            // Cancellation is checked once per id; ids already found stay in the list.
            if (isCancelled()) {
                break;
            }
            for (TreeType treeType : TreeType.values()) {
                CategoryItem root = api.getCategory(treeType);
                // Ids are trimmed before the lookup, so " 42" matches "42". The break below makes
                // the first tree type in enum order that holds the id win.
                CategoryItem category = root != null ? root.findById(categoryId.trim()) : null;
                if (category != null) {
                    found.add(category);
                    publishProgress(new Pair<>(treeType, category));
                    break;
                }
            }
        }
        return found.toArray(new CategoryItem[found.size()]);
    }

    @Override
    @SafeVarargs
    protected final void onProgressUpdate(Pair<TreeType, CategoryItem>... values) {
        for (Pair<TreeType, CategoryItem> value : values) {
            listener.onCategoryLoaded(value.first, value.second);
        }
    }

    @Override
    protected void onPostExecute(CategoryItem[] categories) {
        listener.onCategoriesLoaded(categories);
    }
}
