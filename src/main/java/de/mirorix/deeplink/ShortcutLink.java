package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryRootsManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TreeType;

import java.util.List;
import java.util.Locale;

public final class ShortcutLink extends DeepLink {

    private TreeType treeType;

    public ShortcutLink(TreeType treeType) {
        super("shortcut://" + treeType.name().toLowerCase(Locale.GERMAN));
        this.treeType = treeType;
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        String[] externalIds = LinkParams.getSourceIds(uri);
        String[] regionIds = LinkParams.getRegionIds(uri);

        Uri parsedUri = Uri.parse(uri);
        List<String> pathSegments = parsedUri.getPathSegments();
        String pathString = null;
        if (pathSegments != null && pathSegments.size() > 0) {
            pathString = pathSegments.get(0);
        }
        String fullPath = parsedUri.getPath();
        String subPath = null;
        if (fullPath != null) {
            // For example, path "/12/Wandern" gives "Wandern", while "/12" has no "/12/" to remove
            // and stays "/12".
            subPath = fullPath.replace("/" + pathString + "/", "");
        }

        CategoryRootsManager crManager = CategoryRootsManager.getInstance(context);
        CategoryItem rootItem = crManager.getRoot(treeType);
        boolean showShortcutAlways = false;

        CategoryItem categoryItem = null;
        // "all" selects the root category and skips the category chooser
        if (pathString != null && pathString.equals("all")) {
            showShortcutAlways = true;
            pathString = "0";
        }
        if (rootItem != null) {
            categoryItem = rootItem.findById(pathString);
        }
        // The name-or-tag lookup on subPath runs only when the id lookup finds nothing.
        if (categoryItem == null && rootItem != null) {
            categoryItem = rootItem.findByNameOrTag(subPath);
        }

        Intent intent;

        if (categoryItem == null) {

            //Objekt nicht gefunden, wir versuchen einfach das X im Link als Object zu verstehen
            intent = new Intent(context, DetailsTabActivity.class);
            // With no matching category, the first segment is treated as an object id of unknown
            // type.
            Ooi ooi = new Ooi(pathString, OoiType.UNKNOWN);
            intent.putExtra("ooi", ooi);
            intent.putExtra("ACTIVITY_MODE", 10);
        } else {
            // "all" bypasses the chooser even when the root has children.
            if (categoryItem.hasChildren() && !showShortcutAlways) {

                if (AppConfig2.isIncludeWhatWhereFilter()) {
                    intent = new Intent(context, WWFilterActivity.class);
                    intent.putExtra("categoryRootId", categoryItem.getId());
                } else {
                    intent = new Intent(context, CategoryChooserActivity.class);
                    intent.putExtra("addAllOption", AppConfig2.isShowAllObjects() ? true : false);
                    intent.putExtra("categoryRootId", categoryItem.getId());
                }
            } else {

                // Root categories and links that already carry region ids skip the region chooser.
                if (regionIds == null && AppConfig2.isIncludeRegionFilter() && !categoryItem.isRoot()) {
                    intent = new Intent(context, RegionChooserActivity.class);
                    intent.putExtra("treeType", treeType.name());
                    intent.putExtra("categoryName", subPath);
                    intent.putExtra("categoryIds", categoryItem.getId());
                    ActivityHelper.putHeaderResId(intent, R.string.Region_waehlen);
                    // This returns early, so the region chooser gets the choose-region title
                    // resource and none of the header text, source ids or regions added below.
                    return intent;
                } else {
                    intent = new Intent(context, DetailListTabActivity.class);
                    intent.putExtra("categoryIds", categoryItem.getId());
                    intent.putExtra("ACTIVITY_MODE", 10);

                }
            }
        }
        // A null headerText is still stored as an extra, which makes readHeaderText return null
        // instead of consulting a resource id.
        ActivityHelper.putHeaderText(intent, headerText);
        intent.putExtra("treeType", treeType.name());
        if (externalIds != null) {
            intent.putExtra("source_ids", externalIds);
        }
        if (regionIds != null) {
            intent.putExtra("regions", regionIds);
        }

        return intent;
    }

}
