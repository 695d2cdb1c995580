package de.mirorix.tourplanner;

import de.mirorix.objects.CatTree;
import de.mirorix.objects.Property;
import de.mirorix.objects.SpeedDefinition;
import de.mirorix.routing.RoutingMode;

/**
 * Builds the activity tree from the server's activity properties: each top property is a group,
 * its children are the activities, identified by tag; an activity is offered only if the routing
 * category tree has a category for its tag.
 */
public final class ActivityTreeParser {

    private ActivityTreeParser() {
    }

    /**
     * Never returns null: missing input gives an empty tree. A group is left out when it has no
     * children or none of its tags maps to a routing category. Order follows the property tree.
     */
    public static ActivityTree parse(Property propertyTree, CatTree catTree) {
        ActivityTree tree = new ActivityTree();
        if (propertyTree == null || catTree == null || propertyTree.getProperties() == null) {
            return tree;
        }
        for (Property groupProperty : propertyTree.getProperties()) {
            if (groupProperty.getProperties() == null) {
                continue;
            }
            ActivityGroup group = new ActivityGroup(groupProperty.getText());
            for (Property activityProperty : groupProperty.getProperties()) {
                String tag = activityProperty.getTag();
                // An activity without a tag, or whose tag the routing tree does not know, is
                // dropped.
                String categoryId = tag != null ? catTree.getCategoryIdByNameOrTag(tag) : null;
                if (categoryId != null) {
                    group.addActivity(new Activity2(categoryId, activityProperty.getText(), tag,
                            speedFor(tag), routingModeFor(tag)));
                }
            }
            if (!group.getActivities().isEmpty()) {
                tree.addGroup(group);
            }
        }
        return tree;
    }

    /**
     * Speed range (km/h: minimum, maximum, default) of the activity, as the default tree uses.
     */
    private static SpeedDefinition speedFor(String tag) {
        // tag is never null here, because parse calls this only after the tag resolved to a
        // category. A switch on a null string would throw.
        switch (tag) {
            case "running":
                return new SpeedDefinition(1.0f, 25.0f, 9.0f);
            case "nordicwalkingTrail":
                return new SpeedDefinition(1.0f, 15.0f, 6.0f);
            case "cycling":
            case "longDistanceCyclingTrack":
            case "skiFreeride":
                return new SpeedDefinition(1.0f, 50.0f, 15.0f);
            case "mountainbiking":
            case "transalpMountainbiking":
                return new SpeedDefinition(1.0f, 50.0f, 11.0f);
            case "racingBike":
                return new SpeedDefinition(1.0f, 50.0f, 20.0f);
            // Any other tag gets 1 to 10 km/h, with 4 as the default.
            default:
                return new SpeedDefinition(1.0f, 10.0f, 4.0f);
        }
    }

    /**
     * Null for activities on foot.
     */
    private static RoutingMode routingModeFor(String tag) {
        switch (tag) {
            case "cycling":
                return RoutingMode.Cycling;
            case "longDistanceCyclingTrack":
                return RoutingMode.LongDistanceCycling;
            case "mountainbiking":
                return RoutingMode.MTB;
            case "racingBike":
                return RoutingMode.Racingbike;
            case "transalpMountainbiking":
                return RoutingMode.Transalp;
            case "skiFreeride":
                return RoutingMode.LiftsAndPists;
            // Also reached by tags such as running or nordicwalkingTrail, which have a speed entry
            // but no routing mode.
            default:
                return null;
        }
    }
}
