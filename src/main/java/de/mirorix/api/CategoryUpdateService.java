package de.mirorix.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the stored object lists of categories up to date in the background (see
 * OfflineDataManager.updateCategory2) and reports to an UpdateReceiver: the start with all ids,
 * each category's new objects, and the end (the ids that could not be updated).
 */
public class CategoryUpdateService extends IntentService {

    public CategoryUpdateService() {
        super("CategoryUpdateService");
    }

    /**
     * @param suffix       added to the category ids for the stored time stamps, e.g. "-7"
     * @param dayOfInspection the condition period parameter, or null
     * @param isReload     whether the list is being reloaded (the update runs the same way)
     */
    static Intent createIntent(Context context, String[] categoryIds, TreeType treeType, String suffix,
            String dayOfInspection, boolean isReload, UpdateReceiver receiver) {
        // The receiver goes into the intent by its id, and 0 stands for none, which makes the
        // service end without doing anything. The isReload value is not put into the intent.
        Intent intent = new Intent(context, CategoryUpdateService.class);
        intent.putExtra("categoryIds", categoryIds);
        intent.putExtra("treeType", treeType != null ? treeType.name() : null);
        intent.putExtra("suffix", suffix);
        intent.putExtra("dayOfInspection", dayOfInspection);
        intent.putExtra("receiver", receiver != null ? receiver.getId() : 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, and then there is nothing to do.
        if (intent == null) {
            return;
        }
        String[] categoryIds = intent.getStringArrayExtra("categoryIds");
        String treeTypeName = intent.getStringExtra("treeType");
        // valueOf throws for a name that is not a TreeType constant.
        TreeType treeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : null;
        String suffix = intent.getStringExtra("suffix");
        String dayOfInspection = intent.getStringExtra("dayOfInspection");
        UpdateReceiver receiver = UpdateReceiver.find(intent.getIntExtra("receiver", 0));
        // Without ids or a receiver that can still be found, the service ends without reporting.
        if (categoryIds == null || receiver == null) {
            return;
        }
        OfflineDataManager storage = OfflineDataManager.getInstance(this);
        // Reporting order: all ids first, then each category as it finishes, then the failed ids,
        // then release.
        receiver.onCategoriesUpdated(categoryIds);
        List<String> failed = new ArrayList<>();
        for (String categoryId : categoryIds) {
            // A null suffix becomes "", so the time stamps are then stored under the plain
            // category ids.
            if (storage.updateCategory2(categoryId, treeType, false, receiver, suffix != null ? suffix : "", dayOfInspection)) {
                receiver.onCategoryUpdated(categoryId);
            } else {
                failed.add(categoryId);
                // A failed category is reported on its own here and again in the final list.
                receiver.onCategoryDeleted(categoryId);
            }
        }
        receiver.onCategoriesDeleted(failed.toArray(new String[0]));
        receiver.release();
    }
}
