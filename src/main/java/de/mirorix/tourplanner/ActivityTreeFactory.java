/*
 * Builds an ActivityTree from a comma-separated string resource of activity names, creating foot,
 * cycle and skiing groups in that fixed order. A group is created only when at least one of its
 * names appears. Its activities are added in a fixed order, with hard-coded ids, tags and speed
 * definitions, plus routing modes for cycling and skiing. If no name matches, the returned tree is
 * empty, and ActivityTreeProvider then substitutes its single-hiking default tree.
 */
package de.mirorix.tourplanner;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.SpeedDefinition;
import de.mirorix.routing.RoutingMode;
import de.mirorix.routing.WayPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the default {@link ActivityTree} for creating/editing tours based on the supported
 * activities configured in the tour planner network selectors.
 */
public abstract class ActivityTreeFactory {

    /**
     * Builds the {@link ActivityTree} from the configured tour planner network selectors.
     * @return the {@link ActivityTree}
     */
    public static ActivityTree buildActivityTree() {
        ActivityTree tree = new ActivityTree();

        String selectableActivities =
                MyApplication.getStringById(R.string.tour_planner_network_selectors);
        // Matching below is exact and case-sensitive, and split does not trim, so "Outdoor,
        // Jogging" yields " Jogging", which matches no name.
        List<String> activities = new ArrayList<>(Arrays.asList(selectableActivities.split(",")));

        // Foot group
        if (activities.contains("Outdoor") || activities.contains("Jogging")
                || activities.contains("NordicWalking")) {
            // The outer condition ensures this group gets at least one activity, so an empty group
            // is never added.
            ActivityGroup footGroup = new ActivityGroup(R.string.Zu_Fuss);

            if (activities.contains("Outdoor")) {
                footGroup.addActivity(new Activity2("5143",
                        R.string.Wandern,
                        "hiking",
                        new SpeedDefinition(1.0f, 10.0f, 4.0f)));
            }

            if (activities.contains("Jogging")) {
                footGroup.addActivity(new Activity2("5170",
                        R.string.Jogging, "running", new SpeedDefinition(1.0f, 25.0f, 9.0f)));
            }

            if (activities.contains("NordicWalking")) {
                footGroup.addActivity(new Activity2("5172",
                        R.string.Nordic_Walking, "nordicwalkingTrail",
                        new SpeedDefinition(1.0f, 15.0f, 6.0f)));
            }

            // The group is added only after it is filled because addGroup copies its activities
            // into the tree's flat list at call time; activities added afterwards would be missing
            // from getActivities and the id lookups.
            tree.addGroup(footGroup);
        }

        // Cycle group
        if (activities.contains("Cycling") || activities.contains("LongDistanceCycling")
                || activities.contains("MTB") || activities.contains("RacingBike")
                || activities.contains("Transalp")) {
            ActivityGroup cycleGroup = new ActivityGroup(R.string.Mit_dem_Rad);

            if (activities.contains("Cycling")) {
                cycleGroup.addActivity(new Activity2("5103",
                        R.string.Radfahren, "cycling",
                        new SpeedDefinition(1.0f, 50.0f, 15.0f), RoutingMode.Cycling));
            }

            if (activities.contains("LongDistanceCycling")) {
                cycleGroup.addActivity(new Activity2("5104",
                        R.string.Fernradwege, "longDistanceCyclingTrack",
                        new SpeedDefinition(1.0f, 50.0f, 15.0f), RoutingMode.LongDistanceCycling));
            }

            if (activities.contains("MTB")) {
                cycleGroup.addActivity(new Activity2("5101",
                        R.string.Mountainbike, "mountainbiking",
                        new SpeedDefinition(1.0f, 50.0f, 11.0f), RoutingMode.MTB));
            }

            if (activities.contains("RacingBike")) {
                cycleGroup.addActivity(new Activity2("5102",
                        R.string.Rennrad, "racingBike",
                        new SpeedDefinition(1.0f, 50.0f, 20.0f), RoutingMode.Racingbike));
            }

            if (activities.contains("Transalp")) {
                cycleGroup.addActivity(new Activity2("5100",
                        R.string.Transalp, "transalpMountainbiking",
                        new SpeedDefinition(1.0f, 50.0f, 11.0f), RoutingMode.Transalp));
            }

            // Group order decides the flat list order: for "Jogging,MTB" the first activity, used
            // by getFirstActivity and as the last-resort default, is 5170 running, ahead of 5101.
            tree.addGroup(cycleGroup);
        }

        // Skiing group
        if (activities.contains("Skiing")) {
            ActivityGroup skiGroup = new ActivityGroup(R.string.Mit_den_Ski);

            // Skiing is the only name for this group, so the group always holds exactly this one
            // activity, using lift-and-piste routing with a short-way preference.
            skiGroup.addActivity(new Activity2("5121",
                    R.string.Skifahren, "skiFreeride",
                    new SpeedDefinition(1.0f, 50.0f, 15.0f), RoutingMode.LiftsAndPists,
                    WayPreference.ShortWay));

            tree.addGroup(skiGroup);
        }

        return tree;
    }

}
