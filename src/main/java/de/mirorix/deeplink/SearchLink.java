package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;

/**
 * "menu://search?q=<text>&tree=<TREETYPE>": a list of the objects found for the text.
 */
public class SearchLink extends MenuLink {

    public SearchLink() {
        super("search");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, DetailListTabActivity.class);
        intent.putExtra("ACTIVITY_MODE", 14);
        // Both parameters are decoded and optional. A missing one leaves its extra unset.
        String query = LinkParams.getParameter(uri, "q");
        if (query != null) {
            intent.putExtra("searchString", query);
        }
        String treeType = LinkParams.getParameter(uri, "tree");
        if (treeType != null) {
            intent.putExtra("treeType", treeType);
        }
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
