package de.mirorix.tourplanner;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Property;
import de.mirorix.objects.SpeedDefinition;

/**
 * Utility class which is able to fetch the appropriated {@link ActivityTree} for tour
 * management.
 * <p/>
 * Special: AppConfig setting can switch back to the built-in static network
 * configuration in {@link ActivityTreeFactory}.
 */
public class ActivityTreeProvider {

    /**
     * Returns the {@link ActivityTree} object from static context or dynamic taken from
     * the {@link Property} tree.
     * @param propertyTree the property tree or null if none is given
     * @param catTree      the {@link CatTree} of the current account status
     * @return the {@link ActivityTree}
     */
    public static ActivityTree getActivityTree(Property propertyTree, CatTree catTree) {
        // Without tour creation rights the fixed network list is used, and the property tree is
        // ignored.
        if (AppConfig2.canCreateTours()) {
            return getActivityTreeOrDefault(propertyTree, catTree);
        } else {
            return getFallbackTree();
        }
    }

    /**
     * Returns the {@link ActivityTree} object taken from the {@link Property} tree
     * or a default {@link ActivityTree} if none is available.
     * @param propertyTree the property tree or null if none is given
     * @param catTree      the {@link CatTree} of the current account status
     * @return the {@link ActivityTree}
     */
    public static ActivityTree getActivityTreeOrDefault(
            Property propertyTree, CatTree catTree) {
        ActivityTree tree = ActivityTreeParser.parse(propertyTree, catTree);

        // An empty parse result falls back to hiking so callers can always rely on at least one
        // activity.
        if (tree.getActivityCount() <= 0) {
            tree = getDefaultTree();
        }

        return tree;
    }

    /**
     * Returns the static configured {@link ActivityTree} object for the current region.
     * @return the static {@link ActivityTree}
     */
    private static ActivityTree getFallbackTree() {
        ActivityTree tree = ActivityTreeFactory.buildActivityTree();

        // Guards against an empty or non-matching network selector resource.
        if (tree.getActivityCount() <= 0) {
            tree = getDefaultTree();
        }

        return tree;
    }

    /**
     * Returns the default {@link ActivityTree} object which only contains the hike activity.
     * @return the static {@link ActivityTree}
     */
    private static ActivityTree getDefaultTree() {
        // Must match the hiking entry in ActivityTreeFactory so both paths produce the same
        // activity.
        Activity2 activity = new Activity2("5143",
                R.string.Wandern,
                "hiking",
                new SpeedDefinition(1.0f, 10.0f, 4.0f));

        ActivityGroup activityGroup = new ActivityGroup(R.string.Zu_Fuss);
        activityGroup.addActivity(activity);

        ActivityTree activityTree = new ActivityTree();
        activityTree.addGroup(activityGroup);

        return activityTree;
    }

}
