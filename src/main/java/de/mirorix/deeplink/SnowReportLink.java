package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryRootsManager;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

public final class SnowReportLink extends DeepLink {

    private boolean snowReportEnabled;
    private int titleResId;

    /**
     * The constructor is private, so the flag and title are set only through the two factories.
     */
    private SnowReportLink(String path) {
        super("menu://" + path);
    }

    public static SnowReportLink snowReportLink() {
        SnowReportLink link = new SnowReportLink("snowreport");
        link.snowReportEnabled = true;
        link.titleResId = R.string.Schneebericht;
        return link;
    }

    public static SnowReportLink skiResortsLink() {
        SnowReportLink link = new SnowReportLink("skiresortsList");
        link.snowReportEnabled = false;
        link.titleResId = R.string.Skigebiete;
        return link;
    }

    @Override
    public boolean matches(String deepLink) {
        // The exact link matches, with or without query parameters.
        return url.equals(deepLink) || (deepLink != null && deepLink.startsWith(url + "?"));
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        DebugLog.logError(SnowReportLink.class, "trying to find positions for snowreport");

        CategoryRootsManager crManager = CategoryRootsManager.getInstance(context);
        CategoryItem skiroot = crManager.getRoot(TreeType.SKIRESORT);

        // A missing ski resort root leaves categoryIds null.
        String categoryIds = skiroot == null ? null : skiroot.getIdOrChildIds();

        Intent intent = new Intent(context, DetailListTabActivity.class);
        // Without category ids, the detail list still opens but gets no category, flag, tree type
        // or title, only the query ids below.
        if (categoryIds != null) {
            intent.putExtra("categoryIds", categoryIds);
            intent.putExtra("snowreport", snowReportEnabled);
            intent.putExtra("treeType", TreeType.SKIRESORT.name());
            ActivityHelper.putHeaderResId(intent, titleResId);
        }
        String[] externalIds = LinkParams.getSourceIds(uri);
        if (externalIds != null) {
            intent.putExtra("source_ids", externalIds);
        }
        String[] regionIds = LinkParams.getRegionIds(uri);
        if (regionIds != null) {
            intent.putExtra("regions", regionIds);
        }

        return intent;
    }
}
