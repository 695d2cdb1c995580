package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import de.mirorix.activities.AToBActivity;
import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.community.ConditionActivity;
import de.mirorix.images.ObjectSetDefinition;
import de.mirorix.media.DownloadMediaActivity;
import de.mirorix.tools.AltitudeCollectorActivity;
import de.mirorix.tools.ContentCollectorActivity;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;

import java.util.ArrayList;

/**
 * The tool entries of the menu: "menu://collector?...", "menu://altitudeCollector?...",
 * "menu://conditions" (new condition report), "menu://downloadAdditionalMedia", the tour planner
 * "menu://tourPlanner" (the activities to plan a tour for) and "menu://tourPlannerAToB/<activity>"
 * (planning a tour of that activity). A collector's "goals" parameter lists the counts at which
 * the user reaches a goal, e.g. "goals=5,10"; the objects to collect are given by "ids=a,b,c" or
 * by "category=1,2" (with "filter=3" for further categories). Building the tour planner intents
 * reads the activity data and blocks.
 */
public class ToolLink extends DeepLink {

    private static final String A_TO_B = "menu://tourPlannerAToB/";

    public ToolLink() {
        // The base url is only nominal. matches is overridden to accept only the listed tool
        // links.
        super("menu://");
    }

    @Override
    public boolean matches(String deepLink) {
        return deepLink != null && (deepLink.startsWith("menu://collector") || deepLink.startsWith("menu://altitudeCollector")
                || deepLink.equals("menu://conditions") || deepLink.equals("menu://downloadAdditionalMedia")
                || deepLink.equals("menu://tourPlanner") || deepLink.startsWith(A_TO_B));
    }

    /**
     * The collector's object set, built through the set's parcel form (ids, category, filter).
     */
    private static ObjectSetDefinition objectSet(String uri) {
        // The order must match what ObjectSetDefinition.CREATOR reads: the ids array, then
        // category, then filter.
        String ids = LinkParams.getParameter(uri, "ids");
        Parcel parcel = Parcel.obtain();
        try {
            // Missing or empty ids write a null array.
            parcel.writeStringArray(ids != null && ids.length() > 0 ? ids.split(",") : null);
            parcel.writeString(LinkParams.getParameter(uri, "category"));
            parcel.writeString(LinkParams.getParameter(uri, "filter"));
            // Rewinds so the CREATOR reads from the start.
            parcel.setDataPosition(0);
            return ObjectSetDefinition.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled even when reading throws.
            parcel.recycle();
        }
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent;
        if (uri.startsWith("menu://collector")) {
            intent = new Intent(context, ContentCollectorActivity.class);
            intent.putExtra("collector_uri", uri);
            intent.putExtra("collector_name", headerText);
            ArrayList<Integer> goals = new ArrayList<>();
            String goalList = LinkParams.getParameter(uri, "goals");
            if (goalList != null) {
                for (String goal : goalList.split(",")) {
                    try {
                        // "goals=5, x,10" gives [5, 10]. A missing parameter gives an empty list.
                        goals.add(Integer.valueOf(goal.trim()));
                    } catch (NumberFormatException e) {
                        // not a count: skipped
                    }
                }
            }
            intent.putIntegerArrayListExtra("collector_goals", goals);
            intent.putExtra("objectSetDefinition", objectSet(uri));
        } else if (uri.startsWith("menu://altitudeCollector")) {
            intent = new Intent(context, AltitudeCollectorActivity.class);
            intent.putExtra("headerKey", headerText);
        } else if (uri.startsWith(A_TO_B)) {
            // The text after the prefix is the key loaded from LocalStore on the calling thread.
            // When nothing is stored, no intent is built.
            ActivityData activityData = new LocalStore(context).load(uri.substring(A_TO_B.length()));
            if (activityData == null) {
                return null;
            }
            intent = new Intent(context, AToBActivity.class);
            intent.putExtra("activity_data", activityData);
        } else if (uri.equals("menu://tourPlanner")) {
            ActivityTree tree = new LocalStore(context).getActivityTree();
            // No stored activity tree means no intent.
            if (tree == null) {
                return null;
            }
            intent = new Intent(context, SubmenuNavigationActivity.class);
            intent.putExtra("navigationMenu", tree.buildMenuItem(headerText));
        } else if (uri.equals("menu://conditions")) {
            intent = new Intent(context, ConditionActivity.class);
        } else {
            intent = new Intent(context, DownloadMediaActivity.class);
        }
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
